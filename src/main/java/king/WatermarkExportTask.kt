package king

import android.graphics.Bitmap
import com.bravilin.king.downloader.ui.activity.VideoWatermarkActivity
import kotlin.jvm.internal.DefaultConstructorMarker
import java.io.File
import java.io.FileOutputStream

/**
 * Exports the watermarked video (on a background thread): writes the rendered watermark as a PNG,
 * then FFmpeg scales it to the video's frame and lays it over every frame into the mp4.
 */
class WatermarkExportTask(
    private val bitmap: Bitmap,
    private val imagePath: String,
    private val activity: VideoWatermarkActivity,
    private val dialog: LoadingDialog,
    private val outputPath: String,
) : Runnable {
    override fun run() {
        FileOutputStream(imagePath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val input = LocalMediaUtils.toFile(activity, activity.localMedia!!)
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
