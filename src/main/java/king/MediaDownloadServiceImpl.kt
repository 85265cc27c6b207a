package king

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import com.bravilin.king.downloader.db.AppDatabase
import com.bravilin.king.downloader.service.impl.MediaCallbackRemover
import com.bravilin.king.downloader.service.impl.GlobalMediaCallbackRemover
import expo.modules.backgrounddownloader.DownloadCoordinator
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The media download engine, its tasks kept in the app's database. Each task runs through the
 * project's DownloadCoordinator (resume, parallel segments, separate video and audio streams, HLS,
 * the foreground notification); the finished file is saved under the app's Download folder and its
 * row ends with status [FINISHED].
 */
class MediaDownloadServiceImpl(private val context: Context) : MediaDownloadService {
    /** Runs the service's database work, one job at a time, off the main thread. */
    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor()

    private val dao by lazy { AppDatabase.Companion.getInstance(context).mediaTaskDao() }

    private val coordinator by lazy { DownloadCoordinator.getInstance(context) }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The stored tasks, newest first, as last loaded. */
    @Volatile
    var downloadTasks: List<DownloadTask> = emptyList()
        private set

    /** The unfinished tasks queued to run, oldest first. */
    @JvmField
    val tasks: MutableList<DownloadTask> = CopyOnWriteArrayList()

    /** Callbacks of one download, by (first URL, file name). */
    @JvmField
    val callbacks = ConcurrentHashMap<Pair<String, String>, CopyOnWriteArrayList<MediaDownloadCallback>>()

    /** Callbacks of every download. */
    @JvmField
    val globalCallbacks = CopyOnWriteArrayList<MediaDownloadCallback>()

    /** The last progress of each running task by id: downloaded bytes, total bytes (-1 unknown), bytes per second. */
    val progress = ConcurrentHashMap<Long, LongArray>()

    /** The error code of each task that failed in this run, by id. */
    val errors = ConcurrentHashMap<Long, String>()

    fun loadDownloads() {
        downloadTasks = dao.getAll()
    }

    /** Empties the run queue, before the unfinished tasks are queued again. */
    fun prepareTasks() {
        tasks.clear()
    }

    /**
     * Queues again the tasks that an earlier run of the app left unfinished (status 10 is finished),
     * from those that loadDownloads read just before on the same executor, and runs those that had
     * not failed: they resume from what is on disk.
     */
    fun resumeDownloads() {
        val left = downloadTasks.filter { it.status != FINISHED }.reversed()
        tasks += left
        left.filter { it.status != FAILED }.forEach(::start)
    }

    /** True while a task for these URLs is queued or running. */
    fun isDownloading(urls: Array<String>): Boolean {
        val json = JSONArray(urls.toList()).toString()
        return tasks.any { it.urls == json && it.status != FAILED }
    }

    /** Stores a new task and starts it (not on the main thread). */
    fun download(urls: Array<String>, fileName: String, title: String, headers: Map<*, *>?, source: String?): DownloadTask {
        val task = DownloadTask(
            urls = JSONArray(urls.toList()).toString(), fileName = fileName, title = title,
            headers = JSONObject(headers.orEmpty()).toString(), source = source.orEmpty(), status = WAITING,
        )
        task.id = dao.insert(task)
        tasks += task
        start(task)
        return task
    }

    /** Tells [callback] about the download of ([url], [filePath]) until [lifecycle] is destroyed. */
    fun addCallback(url: String, filePath: String, callback: MediaDownloadCallback, lifecycle: Lifecycle) {
        callbacks.getOrPut(Pair(url, filePath)) { CopyOnWriteArrayList() }.add(callback)
        lifecycle.addObserver(MediaCallbackRemover(this, url, filePath, callback))
    }

    override fun addGlobalCallback(callback: MediaDownloadCallback, lifecycle: Lifecycle) {
        globalCallbacks.add(callback)
        lifecycle.addObserver(GlobalMediaCallbackRemover(this, callback))
    }

    override suspend fun cancelDownload(task: DownloadTask) = withContext(Dispatchers.IO) {
        coordinator.cancel(engineId(task), true)
        tasks.removeAll { it.id == task.id }
        progress.remove(task.id)
        errors.remove(task.id)
        dao.delete(task)
        if (task.status == FINISHED) Uri.parse(task.uri).path?.let { File(it).delete() }
        notify(task) { it.onStatusChanged(task) }
    }

    override suspend fun retryDownload(task: DownloadTask) = withContext(Dispatchers.IO) {
        val queued = tasks.firstOrNull { it.id == task.id } ?: task.also { tasks += it }
        errors.remove(queued.id)
        start(queued)
    }

    private fun engineId(task: DownloadTask) = "media-${task.id}"

    private fun start(task: DownloadTask) {
        val urls: List<String>
        val headers: Map<String, String>
        try {
            urls = JSONArray(task.urls).let { array -> (0 until array.length()).map { array.getString(it) } }
            require(urls.isNotEmpty()) { "no URL" }
            headers = if (task.headers.isBlank()) emptyMap() else JSONObject(task.headers).let { json ->
                json.keys().asSequence().associateWith { json.getString(it) }
            }
        } catch (e: Exception) {
            fail(task, "invalid task: ${e.message}", "ERR_INVALID_TASK")
            return
        }
        setStatus(task, DOWNLOADING)
        val id = engineId(task)
        val onProgress = { down: Long, total: Long, speed: Long ->
            progress[task.id] = longArrayOf(down, total, speed)
            notify(task) { it.onProgress(task, down, total, speed) }
        }
        val onError = { message: String, code: String -> fail(task, message, code) }
        when {
            urls.size > 1 -> coordinator.startMulti(id, urls[0], urls[1], headers, null, null, null, null, onProgress,
                { video, _, audio, _, _, _ -> complete(task, listOf(File(video), File(audio))) }, onError)
            isPlaylist(urls[0]) -> coordinator.startHls(id, urls[0], headers, null, onProgress,
                { video, audio, _ -> complete(task, listOfNotNull(File(video), audio?.let(::File))) }, onError)
            else -> coordinator.start(id, urls[0], headers, null, null, onProgress,
                { path, _, _, _ -> complete(task, listOf(File(path))) }, onError)
        }
    }

    private fun isPlaylist(url: String) = try {
        URL(url).path.lowercase().endsWith(".m3u8")
    } catch (e: Exception) {
        false
    }

    /** Saves the downloaded file(s) of [task] as one file in the Download folder; runs on the engine's thread. */
    private fun complete(task: DownloadTask, files: List<File>) {
        try {
            val file = if (files.size > 1) merge(task, files) else files.first()
            setStatus(task, SAVING)
            val ext = if (file.extension == "m4s") hlsExtension(file) else file.extension
            val saved = saveFile(task, file, ext)
            (files + file).forEach { it.delete() }
            task.uri = Uri.fromFile(saved).toString()
            task.mediaType = mediaTypeOf(ext)
            tasks.removeAll { it.id == task.id }
            progress.remove(task.id)
            setStatus(task, FINISHED)
        } catch (e: Exception) {
            fail(task, "unable to save: ${e.message}", "ERR_SAVE")
        }
    }

    /** Joins separate video and audio streams into one MP4 with the app's FFmpeg (streams copied as they are). */
    private fun merge(task: DownloadTask, files: List<File>): File {
        setStatus(task, MERGING)
        val out = File(files.first().parentFile, "merged.mp4")
        val command = arrayOf("ffmpeg", "-y", "-i", files[0].path, "-i", files[1].path, "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", out.path)
        RxFFmpegInvoke.getInstance().runCommandRxJava(command).ignoreElements().blockingAwait()
        if (!out.exists()) throw IOException("merge failed")
        return out
    }

    /** Joined HLS segments are an MPEG-TS stream (sync byte 0x47) or fragmented MP4. */
    private fun hlsExtension(file: File) = if (file.inputStream().use { it.read() } == 0x47) "ts" else "mp4"

    private fun saveFile(task: DownloadTask, file: File, ext: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val base = task.fileName.removeSuffix(".$ext").replace(Regex("""[\\/:*?"<>|]"""), "_").ifBlank { "download" }
        val dot = if (ext.isEmpty()) "" else ".$ext"
        var target = File(dir, base + dot)
        var n = 1
        while (target.exists()) target = File(dir, "$base(${n++})$dot")
        if (!file.renameTo(target)) {
            file.copyTo(target)
        }
        return target
    }

    private fun mediaTypeOf(ext: String) = when (ext.lowercase()) {
        "mp3", "aac", "m4a", "ogg", "opus", "wav", "flac", "weba" -> "audio"
        "jpg", "jpeg", "png", "webp", "gif" -> "image"
        else -> "video"
    }

    private fun fail(task: DownloadTask, message: String, code: String) {
        errors[task.id] = code
        setStatus(task, FAILED)
        notify(task) { it.onError(task, message, code) }
    }

    private fun setStatus(task: DownloadTask, status: Int) {
        task.status = status
        dao.update(task)
        notify(task) { it.onStatusChanged(task) }
    }

    private fun notify(task: DownloadTask, call: (MediaDownloadCallback) -> Unit) {
        val key = Pair(firstUrl(task), task.fileName)
        mainHandler.post { (globalCallbacks + callbacks[key].orEmpty()).forEach(call) }
    }

    private fun firstUrl(task: DownloadTask) = try {
        JSONArray(task.urls).getString(0)
    } catch (e: Exception) {
        ""
    }

    companion object {
        /** Task statuses: queued, downloading, joining video and audio, saving the file, failed, finished. */
        const val WAITING = 0
        const val DOWNLOADING = 1
        const val MERGING = 4
        const val SAVING = 5
        const val FAILED = 9
        const val FINISHED = 10
    }
}
