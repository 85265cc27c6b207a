package king

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Observer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity
import com.bravilin.king.downloader.ui.activity.LoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// The erase screen's listeners and tasks (ImageEraseActivity).

/** Starts the erase screen on an image. */
class ImageEraseCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?) {
    fun start(context: Context, uri: Uri) {
        context.startActivity(Intent(context, ImageEraseActivity::class.java).putExtra("URI_EXTRA", uri))
    }
}

/**
 * Once the editor has its size: decodes the image, scaled down to about the editor's size, as the
 * editor's base image. An image that cannot be read closes the screen.
 */
class EraseImageLayoutListener(private val activity: ImageEraseActivity, private val uri: Uri) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val editor = activity.binding.imageEraseEditor
        if (editor.width == 0 || editor.height == 0) return
        editor.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= editor.width && bounds.outHeight / (sampleSize * 2) >= editor.height) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = runCatching { activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }.getOrNull()
        if (bitmap == null) {
            activity.showToast(activity.getString(R.string.ie_image_unreadable))
            activity.finish()
            return
        }
        editor.baseBitmap = bitmap
        editor.refreshImage()
    }
}

/** The area under the tools takes the touches that land on it, so that they reach nothing below. */
class ConsumeTouchListener(@Suppress("UNUSED_PARAMETER") activity: ImageEraseActivity, @Suppress("UNUSED_PARAMETER") index: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent) = true
}

/** Sends the image and the mask to the app server; the answer comes to the view model's imageOpResult. */
class ProcessImageTask(
    private val image: android.graphics.Bitmap,
    private val mask: android.graphics.Bitmap,
    private val activity: ImageEraseActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.imageOpViewModel.erase(image, mask)
}

/** Hands the erase answers to the handler. */
class EraseResultObserver(private val handler: ImageOpHandler) : Observer<BaseResponse<EraseResult>> {
    override fun onChanged(value: BaseResponse<EraseResult>) = handler.handle(value)
}

/**
 * An erase answer: success keeps the image as the result of the last applied step and shows it;
 * a failure goes to onRequestFailed.
 */
class ImageOpHandler(private val activity: ImageEraseActivity) {
    fun handle(response: BaseResponse<EraseResult>) {
        val result = response.data as EraseResult?
        val editor = activity.binding.imageEraseEditor
        if (!response.isSuccess || result == null || editor.curStepIndex == 0) {
            activity.onRequestFailed(response)
            return
        }
        BitmapViewUtils.hideLoading(activity)
        editor.steps[editor.curStepIndex - 1].image = result
        editor.refreshImage()
        editor.eraseView.invalidate()
        activity.updateStepControls(editor.curStepIndex, editor.steps)
    }
}

/**
 * Saves the image of the last applied step that has one to the gallery (Pictures/King), and marks
 * the work saved.
 */
class SaveImageTask(private val activity: ImageEraseActivity) : Runnable {
    override fun run() {
        val editor = activity.binding.imageEraseEditor
        val image = editor.steps.subList(0, editor.curStepIndex).lastOrNull { it.image != null }?.image ?: return
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "King-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/King")
        }
        val saved = runCatching {
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            activity.contentResolver.openOutputStream(uri)!!.use { image.file.inputStream().copyTo(it) }
        }.isSuccess
        activity.isSaved = saved
        activity.showToast(activity.getString(if (saved) R.string.ie_saved else R.string.ie_save_failed))
    }
}

/** Reset: all steps go and the original image shows again. */
class ResetConfirmListener(private val activity: ImageEraseActivity) : DialogListener {
    override fun onConfirm() {
        val editor = activity.binding.imageEraseEditor
        editor.steps.clear()
        editor.curStepIndex = 0
        editor.refreshImage()
        editor.eraseView.invalidate()
        activity.updateStepControls(0, editor.steps)
    }
}

/** Leaving with an unsaved result: discard closes the screen, save saves it. */
class DiscardSaveListener(private val activity: ImageEraseActivity) : DialogListener {
    override fun onConfirm() = activity.saveImage()

    override fun onCancel() = activity.finish()
}

/** Leaving with unprocessed strokes: confirming closes the screen. */
class DiscardResetListener(private val activity: ImageEraseActivity) : DialogListener {
    override fun onConfirm() = activity.finish()
}

/** The token-expired dialog (BitmapViewUtils.showTokenExpiredDialog): sign out and open the login screen. */
class TokenExpiredListener(private val activity: Activity, private val userViewModel: UserViewModel) : DialogListener {
    override fun onConfirm() {
        userViewModel.logOut()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}

/** Saving needs a signed-in user: open the login screen. */
class LoginHintListener(private val activity: ImageEraseActivity) : DialogListener {
    override fun onConfirm() = activity.startActivity(Intent(activity, LoginActivity::class.java))
}
