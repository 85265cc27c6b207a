package king

import android.graphics.Bitmap
import com.bravilin.king.downloader.ui.activity.VideoWatermarkActivity
import kotlin.jvm.internal.DefaultConstructorMarker
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask

/**
 * Exports the watermarked video (on a background thread): draws the watermark (on the main thread)
 * at the video's size read from the file, so that it is not stretched even before the player knows
 * that size, writes it as a PNG, then FFmpeg lays it over every frame into the mp4.
 */
class WatermarkExportTask(
    private val imagePath: String,
    private val activity: VideoWatermarkActivity,
    private val dialog: LoadingDialog,
    private val outputPath: String,
) : Runnable {
    override fun run() {
        val input = LocalMediaUtils.toFile(activity, activity.localMedia!!)
        val size = VideoToolTask.videoSize(input)
        val bitmap = FutureTask { activity.binding.watermarkView.renderBitmap(size) }.also { activity.runOnUiThread(it) }.get()
        FileOutputStream(imagePath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val command = ffmpegCommand(
            "-i", input.absolutePath, "-i", imagePath,
            "-filter_complex", "[1:v][0:v]scale2ref[wm][video];[video][wm]overlay=0:0",
            "-c:a", "copy", outputPath,
        )
        VideoToolTask.execute(activity, command, File(outputPath), "video", activity.launcher, dialog)
    }
}

class VideoWatermarkActivityCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoWatermarkActivity::class.java)
