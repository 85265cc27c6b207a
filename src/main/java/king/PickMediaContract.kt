package king

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import expo.modules.photospicker.grid.GridPickerActivity

/**
 * Picks one local item of the given type ("video" or "image") in GridPickerActivity and returns
 * it as a LocalMedia, or null when the user cancels.
 */
class PickMediaContract : ActivityResultContract<String, LocalMedia?>() {
    private var mediaType = "video"

    override fun createIntent(context: Context, input: String): Intent {
        mediaType = input
        return Intent(context, GridPickerActivity::class.java)
            .putExtra(GridPickerActivity.EXTRA_MEDIA_TYPE, input)
            .putExtra(GridPickerActivity.EXTRA_SELECTION_LIMIT, 1)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): LocalMedia? {
        val uris = intent?.getStringArrayListExtra(GridPickerActivity.RESULT_URIS)
        if (resultCode != Activity.RESULT_OK || uris.isNullOrEmpty()) return null
        val name = intent.getStringArrayListExtra(GridPickerActivity.RESULT_NAMES)?.firstOrNull().orEmpty()
        return LocalMedia(Uri.parse(uris[0]), name, mediaType)
    }
}
