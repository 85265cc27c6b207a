package king

import androidx.lifecycle.Lifecycle

/** The media download engine: a persistent queue of download tasks. */
interface MediaDownloadService {
    /** Stops the task if it runs, and removes it with its downloaded data (a finished task: its file too). */
    suspend fun cancelDownload(task: DownloadTask)

    /** Runs a failed or stopped task again, resuming what is already on disk. */
    suspend fun retryDownload(task: DownloadTask)

    /** Tells [callback] about every task until [lifecycle] is destroyed. */
    fun addGlobalCallback(callback: MediaDownloadCallback, lifecycle: Lifecycle)
}

/** What a screen hears about download tasks, on the main thread. */
interface MediaDownloadCallback {
    /** [totalBytes] is -1 while unknown. */
    fun onProgress(task: DownloadTask, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long)

    /** The task's status (or uri) changed, or it was removed. */
    fun onStatusChanged(task: DownloadTask)

    /** The download failed; [code] is the engine's error class (ERR_GONE, ERR_NETWORK, ...). */
    fun onError(task: DownloadTask, message: String, code: String)
}
