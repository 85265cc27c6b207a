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
    fun toFile(context: Context, media: LocalMedia): File {
        if (media.uri.scheme == null || media.uri.scheme == "file") return File(media.uri.path!!)
        val copy = File(context.cacheDir, "input-" + media.name.ifEmpty { "media" }.replace('/', '_'))
        context.contentResolver.openInputStream(media.uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy
    }
}
