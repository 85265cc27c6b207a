/*
 * Backs the screen that rewrites a local media file so that its MD5 changes while its audio and
 * video streams stay the same. LoadMediaInfoTask hashes the picked file and shows its MD5 on the
 * main thread. ModifyMd5Task has FFmpeg remux the file into a new output with a random comment,
 * then stores that file in activity.outputFile and shows its MD5. ModifyClickListener's save and
 * share buttons do nothing until outputFile is set.
 */
package king

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ModifyMD5Activity
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_modify_md5. */
class ModifyMd5Binding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val pickButton: View = root.findViewById(R.id.pick_button)
    @JvmField val playButton: View = root.findViewById(R.id.play_button)
    @JvmField val saveButton: View = root.findViewById(R.id.save_button)
    @JvmField val shareButton: View = root.findViewById(R.id.share_button)
    @JvmField val tvAction: TextView = root.findViewById(R.id.tv_action)
    @JvmField val tvMd5: TextView = root.findViewById(R.id.tv_md5)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ModifyMd5Binding(inflater.inflate(R.layout.activity_modify_md5, null, false))
    }
}

/**
 * The companion starts ModifyMD5Activity through LocalMediaStarter.
 */
class ModifyMd5Companion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(ModifyMD5Activity::class.java)

/** The file's MD5 in hex. */
fun md5Of(file: File): String {
    /**
     * The file is read in 64 KiB chunks, so memory use does not grow with file size, and an empty
     * file gives the MD5 of no bytes.
     */
    val digest = MessageDigest.getInstance("MD5")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0 before then.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    /**
     * Each of the 16 digest bytes becomes two lowercase hex digits, so the result is always 32
     * characters; for example 0x0A gives 0a and -1 gives ff.
     */
    return digest.digest().joinToString("") { "%02x".format(it) }
}

/** The picked file's MD5, shown struck through (the one being replaced). */
class LoadMediaInfoTask(private val activity: ModifyMD5Activity, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * The hashing runs on the coroutine's own dispatcher, and only setting the text switches to
     * Main.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val md5 = md5Of(LocalMediaUtils.toFile(activity, activity.localMedia))
        withContext(Dispatchers.Main) { activity.binding.tvAction.text = activity.getString(R.string.mm_old_md5, md5) }
    }
}

/**
 * Writes a copy of the media whose bytes, and so its MD5, differ while its streams stay the same:
 * FFmpeg copies every stream and sets a new random comment in the container. Then the copy is
 * shown with its MD5 and the loading dialog closes.
 */
class ModifyMd5Task(private val activity: ModifyMD5Activity, @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val input = LocalMediaUtils.toFile(activity, activity.localMedia)
        // The output keeps the input's extension so FFmpeg writes the same container, and a file
        // with no extension gets mp4.
        val output = VideoToolTask.outputFile(activity, input.extension.ifEmpty { "mp4" })
        // -map 0 keeps every stream of the input, and -c copy copies them without re-encoding. The
        // new UUID comment changes the bytes on each run, so two runs on the same file give two
        // different MD5s.
        val command = ffmpegCommand("-i", input.absolutePath, "-map", "0", "-c", "copy", "-metadata", "comment=" + UUID.randomUUID(), output.absolutePath)
        // subscribe returns at once and the callbacks arrive later, so invoke ends before the
        // output exists.
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).subscribe(object : RxFFmpegSubscriber() {
            // The output is hashed only here, after FFmpeg has finished writing it.
            override fun onFinish() {
                BitmapViewUtils.hideLoading(activity)
                activity.outputFile = output
                activity.binding.tvMd5.text = activity.getString(R.string.mm_new_md5, md5Of(output))
            }

            override fun onProgress(progress: Int, progressTime: Long) {}

            // Cancelling only closes the dialog, and outputFile keeps any earlier result.
            override fun onCancel() = BitmapViewUtils.hideLoading(activity)

            // On an error outputFile is left as it was, and FFmpeg's message is shown in the
            // toast.
            override fun onError(message: String) {
                BitmapViewUtils.hideLoading(activity)
                activity.showToast(activity.getString(R.string.tool_failed, message))
            }
        })
    }
}

/** The MD5 screen's clicks: 0 pick another file, 1 play or pause, 2 save the new file to the gallery, 3 share it. */
class ModifyClickListener(private val activity: ModifyMD5Activity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val output = activity.outputFile
        when (index) {
            0 -> activity.filePickerLauncher.launch(activity.localMedia.mediaType)
            1 -> togglePlay(activity.getMediaPlayService())
            // The gallery collection is chosen by the current localMedia's type, not by the output
            // file.
            2 -> if (output != null) {
                val saved = saveToGallery(activity, output, activity.localMedia.mediaType)
                activity.showToast(activity.getString(if (saved) R.string.mp_saved else R.string.mp_save_failed))
            }
            3 -> if (output != null) share(activity, output)
        }
    }

    private fun share(context: Context, file: File) {
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // shares a path that contains the file.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType(context.contentResolver.getType(uri) ?: "video/*")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, null))
    }
}
