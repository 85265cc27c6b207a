package king

import android.content.Context
import android.content.Intent
import com.bravilin.king.downloader.ui.activity.WebActivity

/** Starts WebActivity: the page at URL_EXTRA, and a first title at TITLE_EXTRA (the page's own replaces it). */
class WebActivityCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?) {
    fun createIntent(context: Context, title: String?, url: String): Intent =
        Intent(context, WebActivity::class.java).putExtra("URL_EXTRA", url).putExtra("TITLE_EXTRA", title)

    fun start(context: Context, url: String) = context.startActivity(createIntent(context, null, url))

    companion object {
        /** The address of a page that the app server serves, such as "king/page/agreement". */
        @JvmStatic
        fun serverPage(path: String) = AppPreferences.getInstance().getString(AppModule.BASE_URL_KEY, AppModule.DEFAULT_BASE_URL) + path
    }
}
