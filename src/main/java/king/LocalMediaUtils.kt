package king

import android.content.Context
import android.net.Uri
import java.io.File

/** The picked media's Uri, and a file of it that FFmpeg can read. */
object LocalMediaUtils {
    @JvmStatic
    fun getUri(media: LocalMedia): Uri = media.uri

    /**
     * The media as a file: a file Uri's own file, else a copy of the content in the cache
     * (FFmpeg cannot open content Uris).
     */
    @JvmStatic
    @Synchronized
    fun toFile(context: Context, media: LocalMedia): File {
        if (media.uri.scheme == null || media.uri.scheme == "file") return File(media.uri.path!!)
        // One copy per item: the screen's tasks (which may run at once) share it.
        val copy = File(context.cacheDir, "input-" + media.uri.toString().hashCode() + "-" + media.name.replace('/', '_'))
        if (copy.exists()) return copy
        val partial = File(copy.path + ".part")
        context.contentResolver.openInputStream(media.uri)!!.use { input -> partial.outputStream().use { input.copyTo(it) } }
        partial.renameTo(copy)
        return copy
    }
}
