package king

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MediaPreviewActivity
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.io.File
import java.io.IOException

/**
 * Runs a video tool's FFmpeg command: the loading dialog shows its progress (cancelling it stops
 * FFmpeg), then the produced file opens in the result screen (MediaPreviewActivity) through the
 * tool's launcher; a failure is toasted.
 */
object VideoToolTask {
    const val FILE_PATH_EXTRA = "VIDEO_FILE_PATH_EXTRA"
    const val MEDIA_TYPE_EXTRA = "MEDIA_TYPE_EXTRA"

    /** A new file for a tool's output in the cache: King-<timestamp>.<extension>. */
    @JvmStatic
    fun outputFile(activity: Activity, extension: String) =
        File(activity.cacheDir, "King-${System.currentTimeMillis()}.$extension")

    /**
     * Reads [media] as a file (off the main thread), builds the command for it with [command], and
     * runs it into a new [extension] file.
     */
    @JvmStatic
    fun run(
        activity: Activity, media: LocalMedia, extension: String, mediaType: String,
        launcher: ActivityResultLauncher<Intent>, command: (input: File, output: File) -> Array<String>,
    ) {
        val dialog = LoadingDialog(activity)
        dialog.message = activity.getString(R.string.ve_in_progress)
        dialog.listener = ExportDialogListener()
        dialog.show()
        val output = outputFile(activity, extension)
        AppExecutors.background().execute {
            val input = try {
                LocalMediaUtils.toFile(activity, media)
            } catch (e: IOException) {
                activity.runOnUiThread { fail(activity, dialog, e.message) }
                return@execute
            }
            execute(activity, command(input, output), output, mediaType, launcher, dialog)
        }
    }

    /** Runs [command], which writes [output], under [dialog]; then the result screen or the error. */
    @JvmStatic
    fun execute(
        activity: Activity, command: Array<String>, output: File, mediaType: String,
        launcher: ActivityResultLauncher<Intent>, dialog: LoadingDialog,
    ) {
        val message = activity.getString(R.string.ve_in_progress)
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(object : RxFFmpegSubscriber() {
            override fun onProgress(progress: Int, progressTime: Long) {
                dialog.message = "$message $progress%"
            }

            override fun onFinish() {
                dialog.dismiss()
                launcher.launch(
                    Intent(activity, MediaPreviewActivity::class.java)
                        .putExtra(FILE_PATH_EXTRA, output.absolutePath)
                        .putExtra(MEDIA_TYPE_EXTRA, mediaType)
                )
            }

            override fun onCancel() {
                dialog.dismiss()
                output.delete()
            }

            override fun onError(message: String) {
                fail(activity, dialog, message)
                output.delete()
            }
        })
    }

    private fun fail(activity: Activity, dialog: LoadingDialog, message: String?) {
        dialog.dismiss()
        BitmapViewUtils.showToast(activity, activity.getString(R.string.tool_failed, message.orEmpty()))
    }

    /** The width and height of the video in [file] (0 when unknown), read with FFmpeg's probe. */
    @JvmStatic
    fun videoSize(file: File): FloatPoint {
        val info = mediaInfo(file)
        return FloatPoint(info["videostream_codecpar_width"]?.toIntOrNull() ?: 0, info["videostream_codecpar_height"]?.toIntOrNull() ?: 0)
    }

    /** The file's properties as RxFFmpegInvoke.getMediaInfo gives them (key to value). */
    @JvmStatic
    fun mediaInfo(file: File): Map<String, String> =
        RxFFmpegInvoke.getInstance().getMediaInfo(file.absolutePath).split(';')
            .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
}

/** An FFmpeg argument list as RxFFmpegCommandList builds it ("ffmpeg", "-y", then [arguments]). */
fun ffmpegCommand(vararg arguments: String): Array<String> =
    RxFFmpegCommandList().apply { arguments.forEach { append(it) } }.build()

/** Cancelling the export dialog stops the running FFmpeg command. */
class ExportDialogListener : ExtractCallback {
    override fun onCancel() = RxFFmpegInvoke.getInstance().exit()
}
