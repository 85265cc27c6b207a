package king

import android.app.Activity
import java.util.concurrent.Executors

/**
 * Queues extracted items in the media download service (the downloads list shows them), one after
 * the other, each URL once: a file is named [download]'s name plus the extension of its URL (or of
 * its type), and its request sends the item's headers.
 */
class DownloadHelper(private val service: MediaDownloadService) {
    private val queue = Executors.newSingleThreadExecutor()

    fun download(activity: Activity, item: ResourceItem, name: String) {
        val url = item.url ?: return
        val ext = BitmapViewUtils.getFileName(url)?.substringAfterLast('.', "")?.takeIf { it.length in 2..4 }
            ?: when (item.type) {
                "video" -> "mp4"
                "audio" -> "mp3"
                else -> "jpg"
            }
        val impl = service as MediaDownloadServiceImpl
        queue.execute {
            if (impl.isDownloading(arrayOf(url))) {
                DownloadTips.showAlreadyDownloading(activity)
            } else {
                impl.download(arrayOf(url), "$name.$ext", name, item.headers, item.detail?.url ?: url)
                DownloadTips.showAddedToQueue(activity)
            }
        }
    }
}
