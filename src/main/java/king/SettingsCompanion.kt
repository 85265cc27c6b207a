/*
 * Opens the settings screen from any context; the constructor argument is ignored.
 */
package king

import android.content.Context
import android.content.Intent
import com.bravilin.king.downloader.ui.activity.SettingsActivity

class SettingsCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?) {
    fun start(context: Context) = context.startActivity(Intent(context, SettingsActivity::class.java))
}
