package king

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravilin.king.downloader.ui.activity.ImageWatermarkActivity
import com.bravilin.king.downloader.ui.activity.MediaPreviewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.DefaultConstructorMarker

// The image watermark screen's tasks (ImageWatermarkActivity).

class ImageWatermarkCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(ImageWatermarkActivity::class.java)

/** Reads the picked image (at most 4096 px a side) and shows it; an unreadable one closes the screen. */
class LoadWatermarkTask(
    private val activity: ImageWatermarkActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val uri = activity.uri!!
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 4096) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = runCatching { activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } }.getOrNull()
        withContext(Dispatchers.Main) {
            if (bitmap == null) {
                activity.finish()
                return@withContext
            }
            activity.watermarkBitmap = bitmap
            activity.mediaView.setImageBitmap(bitmap)
        }
    }
}

/**
 * Once the image is known, the watermark editor takes the image's shape, so that it lies exactly
 * over the image (both are fitted into the same space) and a watermark lands where it was placed.
 */
class WatermarkLayoutListener(private val activity: ImageWatermarkActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val bitmap = activity.watermarkBitmap ?: return
        activity.getMediaView().viewTreeObserver.removeOnGlobalLayoutListener(this)
        val view = activity.binding.watermarkView
        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams).apply { dimensionRatio = "${bitmap.width}:${bitmap.height}" }
    }
}

/** Draws the watermark onto the image, writes it to a PNG file and opens the result screen on it. */
class ProcessWatermarkTask(
    private val activity: ImageWatermarkActivity,
    private val bitmap: Bitmap,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawBitmap(activity.binding.watermarkView.renderBitmap(activity.getMediaSize()), 0f, 0f, null)
        val file = VideoToolTask.outputFile(activity, "png")
        withContext(Dispatchers.IO) { file.outputStream().use { result.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        activity.pickImageLauncher.launch(
            Intent(activity, MediaPreviewActivity::class.java)
                .putExtra(VideoToolTask.FILE_PATH_EXTRA, file.absolutePath)
                .putExtra(VideoToolTask.MEDIA_TYPE_EXTRA, "image")
        )
    }
}
