package king

import android.content.Context
import com.bravilin.king.downloader.db.AppDatabase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The media download engine, its tasks kept in the app's database. */
class MediaDownloadServiceImpl(private val context: Context) : MediaDownloadService {
    /** Runs the service's database work, one job at a time, off the main thread. */
    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor()

    private val dao by lazy { AppDatabase.Companion.getInstance(context).mediaTaskDao() }

    /** The stored tasks, newest first, as last loaded. */
    @Volatile
    var downloadTasks: List<DownloadTask> = emptyList()
        private set

    /** The unfinished tasks queued to run, oldest first. */
    @JvmField
    val tasks: MutableList<DownloadTask> = CopyOnWriteArrayList()

    fun loadDownloads() {
        downloadTasks = dao.getAll()
    }

    /** Empties the run queue, before the unfinished tasks are queued again. */
    fun prepareTasks() {
        tasks.clear()
    }

    /**
     * Queues again the tasks that an earlier run of the app left unfinished (status 10 is finished),
     * from those that loadDownloads read just before on the same executor.
     */
    fun resumeDownloads() {
        tasks += downloadTasks.filter { it.status != 10 }.reversed()
    }
}
