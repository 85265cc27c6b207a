package king

/** A start-up job of the media download service: 0 loads the stored tasks, 1 resumes the unfinished ones. */
class MediaDownloadServiceTask(private val service: MediaDownloadServiceImpl, private val which: Int) : Runnable {
    override fun run() {
        if (which == 0) service.loadDownloads() else service.resumeDownloads()
    }
}
