package king

import android.content.Context
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class MediaDownloadServiceImpl(private val context: Context) : MediaDownloadService {
    /** Runs the service's work, one job at a time, off the main thread. */
    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor()

    fun prepareTasks() {
    }
}
