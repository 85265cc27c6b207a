/*
 * Gathers the preview screen's helpers for saving, sharing, the source dialog and download
 * progress, plus the pool they use for work off the main thread. A video save is handed to the
 * activity's download. An image save is fetched on BackgroundExecutor into a cache file and then
 * sent back to the main looper for the gallery save. SaveMediaTask copies a file into the gallery
 * and posts the outcome to SaveMediaCallback, which closes the saving dialog and shows a toast.
 * Every step that touches the activity's views is first posted back to the main looper.
 */
package king

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import java.net.URLConnection
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ResourcePreviewActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The pool for file work off the main thread. */
object BackgroundExecutor {
    /**
     * A cached pool creates threads on demand and reuses idle ones, so overlapping saves each get
     * a thread with no fixed limit.
     */
    private val pool = Executors.newCachedThreadPool()

    @JvmStatic
    fun executor(): Executor = pool
}

object StringUtils {
    @JvmStatic
    fun format(format: String, value: String): String = String.format(Locale.ROOT, format, value)

    /** [date] as a file-name stamp, e.g. 20250101_120000. */
    @JvmStatic
    fun timestamp(date: Date): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(date)
}

/** The preview's download tips. */
object DownloadTips {
    @JvmStatic
    fun showAlreadyDownloading(context: Context) = BitmapViewUtils.showToast(context, context.getString(R.string.rp_already_downloading))

    @JvmStatic
    fun showAddedToQueue(context: Context) = BitmapViewUtils.showToast(context, context.getString(R.string.rp_added_to_queue))
}

/** A dialog with one text (binding.messageView), closed by cancel or by its action, which tells [listener]. */
class SourceInfoDialog(activity: Activity) {
    class Binding(@JvmField val messageView: TextView)

    @JvmField
    val binding = Binding(LayoutInflater.from(activity).inflate(R.layout.dialog_message, null, false) as TextView)

    @JvmField
    var listener: DialogListener? = null

    /**
     * The positive button reads listener at click time, so a listener set after construction still
     * takes effect. With none set, the click only closes the dialog.
     */
    @JvmField
    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.rp_info_title)
        .setView(binding.messageView)
        .setNegativeButton(R.string.common_cancel, null)
        .setPositiveButton(R.string.rp_copy_link) { _, _ -> listener?.onConfirm() }
        .create()
}

/** The source dialog's action: copies the source page's link. */
class CopySourceLinkListener(private val activity: ResourcePreviewActivity) : DialogListener {
    override fun onConfirm() {
        // When there is no detail, or the detail has no url, nothing is copied and no toast shows.
        val url = activity.media.detail?.url ?: return
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("url", url))
        activity.showToast(activity.getString(R.string.re_copied))
    }
}

/** Share: hands the item's link to the app that the user picks. */
class ShareLinkCallback(private val activity: ResourcePreviewActivity) : Runnable {
    override fun run() {
        // Shares the media's own url, not the source page link that the info dialog copies.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, activity.media.url)
        // The chooser makes the user pick an app each time, even when a default plain-text handler
        // exists.
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.rp_share)))
    }
}

/**
 * Save: a video goes to the download service (the downloads list shows it); an image is fetched
 * (with its headers) and saved to the gallery.
 */
class SaveResourceCallback(private val activity: ResourcePreviewActivity) : Runnable {
    override fun run() {
        val media = activity.media
        val url = media.url ?: return
        // The source falls back to the media url when there is no detail page.
        val source = media.detail?.url ?: url
        if (media.type == "video") {
            // Everything after the last dot is dropped: "clip.mov" becomes "clip" and is saved as
            // "clip.mp4". A name with no dot stays whole, and no file name gives "video".
            val name = (BitmapViewUtils.getFileName(url) ?: "video").substringBeforeLast('.')
            // The url array holds only this item. Videos return here and never reach the image
            // path below.
            activity.downloadMedia(arrayOf(url), "$name.mp4", name, false, media.headers ?: emptyMap<String, String>(), source, arrayListOf(media))
            return
        }
        // The fetch runs on the pool because OkHttp's execute blocks the calling thread until the
        // response arrives.
        BackgroundExecutor.executor().execute {
            val file = try {
                // Every image save writes the same cache file, so each save overwrites the one
                // before it.
                download(url, media.headers.orEmpty(), File(activity.cacheDir, "preview_image"))
            } catch (e: Exception) {
                    // Any failure, including a non-success HTTP status thrown by download's check,
                    // becomes null and is shown as a failed save.
                    null
            }
            // The toast and the gallery save start from the main looper, never from the pool
            // thread.
            Handler(Looper.getMainLooper()).post {
                if (file == null) activity.showToast(activity.getString(R.string.rp_save_failed))
                else ResourcePreviewActivity.saveMediaToAlbum(activity, file.path)
            }
        }
    }

    private fun download(url: String, headers: Map<String, String>, file: File): File {
        // Each stored header is set on the request; header() replaces any earlier value with the
        // same name.
        val request = Request.Builder().url(url).apply { headers.forEach { (name, value) -> header(name, value) } }.build()
        // use closes the response even when the status check throws.
        OkHttpClient().newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            // After a successful status the body is read as a stream and copied whole into the
            // file, replacing its old contents.
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        return file
    }
}

/** Copies the image at [path] into the gallery (Pictures) under the callback's name; [kind] 6 is an image. */
class SaveMediaTask(private val path: String, @Suppress("unused") private val kind: Int, private val callback: SaveMediaCallback) : Runnable {
    override fun run() {
        val saved = try {
            val resolver = callback.activity.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, callback.name)
                // The MIME type is guessed from the media url's file name, not from path. An
                // unrecognised extension gives image/jpeg.
                put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(callback.activity.media.url) ?: "image/jpeg")
                // RELATIVE_PATH exists only from API 29; on older versions the system picks the
                // folder.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            // A null insert result is turned into an exception, so the save counts as failed.
            val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
            // Both streams are closed by use, and the file's bytes are copied into the new gallery
            // entry.
            checkNotNull(resolver.openOutputStream(uri)).use { out -> FileInputStream(path).use { it.copyTo(out) } }
            true
        } catch (e: Exception) {
            false
        }
        // The outcome is posted to the main looper on both success and failure, so the callback
        // may touch views.
        Handler(Looper.getMainLooper()).post { callback.onSaved(saved) }
    }
}

/** The end of a gallery save: closes the saving dialog and tells how it went. */
class SaveMediaCallback(@JvmField val activity: ResourcePreviewActivity, @JvmField val name: String) {
    fun onSaved(saved: Boolean) {
        activity.onBackRequested()
        activity.showToast(activity.getString(if (saved) R.string.rp_saved else R.string.rp_save_failed))
    }
}

/** The preview's download progress dialog, shown while the screen follows its download. */
class ProgressDialogHelper(activity: Activity) {
    private val view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_progress, null, false)
    private val bar: ProgressBar = view.findViewById(R.id.pb_download)
    private val percent: TextView = view.findViewById(R.id.tv_download_progress)

    @JvmField
    val dialog: AlertDialog = AlertDialog.Builder(activity).setTitle(R.string.rp_downloading).setView(view).show()

    fun setProgress(progress: Int) {
        bar.progress = progress
        // The value is shown as a percent; for example, 42 shows "42%".
        percent.text = "$progress%"
    }
}

/** Follows the preview's download in its [dialog]: the progress, then closes it with the outcome. */
class DownloadProgressListener(private val dialog: ProgressDialogHelper, private val activity: ResourcePreviewActivity) : MediaDownloadCallback {
    override fun onProgress(task: DownloadTask, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long) {
        // A zero or unknown total skips the update, which avoids dividing by zero. For example, 3
        // MB of 12 MB gives 3*100/12 = 25. Multiplying before dividing keeps small ratios from
        // truncating to 0.
        if (totalBytes > 0) dialog.setProgress((downloadedBytes * 100 / totalBytes).toInt())
    }

    override fun onStatusChanged(task: DownloadTask) {
        // Only FINISHED closes the dialog; any other status change leaves it open.
        if (task.status == MediaDownloadServiceImpl.FINISHED) {
            dialog.dialog.dismiss()
            activity.showToast(activity.getString(R.string.rp_downloaded))
        }
    }

    override fun onError(task: DownloadTask, message: String, code: String) {
        // Any error closes the dialog and shows the message it came with; code is not used.
        dialog.dialog.dismiss()
        activity.showToast(message)
    }
}
