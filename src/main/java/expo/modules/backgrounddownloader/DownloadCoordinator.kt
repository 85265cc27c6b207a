package expo.modules.backgrounddownloader

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Process-wide coordinator for downloads. One instance per process ([getInstance]).
 *
 * <p>Owns the IO scope, active jobs, and foreground-service sync.
 *
 * <ul>
 *   <li>TaskState is JSON on disk under {@code cacheDir/runtime/downloads/{id}/state.json}. Every
 *       persistent mutation goes through {@link TaskState#save}.
 *   <li>Partial bytes live in a per-stream {@code .part} file; it is renamed to the final
 *       filename once the stream finishes.
 *   <li>Multi-stream downloads run inside one {@code coroutineScope}: one failing child cancels
 *       the others, and each in-flight OkHttp call is cancelled together with its coroutine.
 *   <li>Large range-capable streams are split into segments that a fixed pool of workers pulls
 *       from; per-segment progress lets resume skip finished ranges.
 *   <li>A bytes-based watchdog reissues a stalled request with a Range resume.
 * </ul>
 */
internal class DownloadCoordinator(
    private val appContext: Context,
    private val preparationTimeoutMs: Long = DOWNLOAD_PREPARATION_TIMEOUT_MS
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the other downloads in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private data class ActiveDownload(
        val job: Job,
        val preparation: DownloadPreparation
    )

    /** Active download jobs keyed by download id. */
    private val activeJobs       = LinkedHashMap<String, ActiveDownload>()

    /**
     * Dispatcher for chunked-download workers: a limitedParallelism view over [Dispatchers.IO]
     * capped at [CHUNKED_PARALLELISM]. One view per coordinator caps chunked concurrency.
     */
    private val chunkedDispatcher = Dispatchers.IO.limitedParallelism(CHUNKED_PARALLELISM)

    /** Ids that a caller asked to keep the foreground service alive for. */
    private val keepAliveSet = LinkedHashSet<String>()

    /** Guards all foreground-service accounting; held only for quick map/set mutations. */
    private val foregroundLock = Any()

    /**
     * In OkHttp this pool keeps up to HLS_DOWNLOAD_PARALLELISM + 2 idle connections for 5 minutes.
     * It does not cap the number of active connections.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        // 响应体流读取的单次 read 超时;JS 可通过 applyTimeout 覆盖(见 effectiveClient)。
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .connectionPool(ConnectionPool(HLS_DOWNLOAD_PARALLELISM + 2, 5, TimeUnit.MINUTES))
        .build()

    /**
     * JS-provided per-read stall timeout:同一个 effectiveClient 被 chunked/non-chunked/probe
     * 共用,所以 readTimeout 一次性改变。
     *
     * <p>@Volatile:运行中允许切换(下一次 call 生效)。
     *
     * <p>Default 60s 与 [httpClient] 起始 readTimeout 对齐。JS 传了 timeoutMs 时,用
     * [OkHttpClient.newBuilder] 重建一份(共用同一 connection pool),只改 readTimeout ——
     * 不去改 [httpClient] 自身。
     */
    @Volatile
    internal var effectiveClient: OkHttpClient = httpClient

    @Volatile
    private var effectiveTimeoutMs: Int = 60_000

    /**
     * 应用 JS 侧传入的 timeoutMs 到 [effectiveClient]。
     *
     * - timeoutMs == null / <=0 → no-op(保持当前 client)
     * - timeoutMs == effectiveTimeoutMs → no-op(避免无意义重建)
     * - 否则重建 client,仅 readTimeout 改变
     */
    fun applyTimeout(timeoutMs: Int?) {
        if (timeoutMs == null || timeoutMs <= 0) return
        if (timeoutMs == effectiveTimeoutMs) return
        effectiveTimeoutMs = timeoutMs
        // Clients built with newBuilder share the pool and dispatcher of httpClient. Calls already
        // running keep the timeout they started with.
        effectiveClient = httpClient.newBuilder()
            .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * 单段(seg / stream)在网络抖动 / 5xx / 429 上的自动重试。
     *
     * <p>策略:
     *  - [InsufficientSpaceException] 不重试(fail-fast)
     *  - 取消异常直接透传
     *  - maxAttempts=3(共三次尝试,第三次失败直接抛出)
     *  - backoff = 1s · 2^attempt → [1s, 2s]
     *  - 仅对 [IOException] 重试;message 带 "HTTP NNN" 且 NNN < 500(非 429)视为永久错,不再重试
     */
    private suspend fun <T> withSegmentRetry(tag: String, block: suspend () -> T): T {
        val maxAttempts = 3
        var lastError: IOException? = null
        for (attempt in 0 until maxAttempts) {
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: InsufficientSpaceException) {
                // fail-fast(磁盘爆):重试必然继续爆
                throw e
            } catch (e: IOException) {
                // 识别永久错误(message 带 "HTTP NNN"),非 429 一律放弃
                val httpCode = Regex("""HTTP (\d{3})""").find(e.message ?: "")
                    ?.groupValues?.get(1)?.toIntOrNull()
                // 4xx answers other than 429 fail at once. 5xx, 429 and errors without an "HTTP
                // NNN" message are retried.
                val isPermanent = httpCode != null && httpCode < 500 && httpCode != 429
                if (isPermanent) throw e
                // The third failure is rethrown as it is, with no backoff after it.
                if (attempt == maxAttempts - 1) throw e
                lastError = e
                // attempt 0 waits 1000 ms and attempt 1 waits 2000 ms, so at most 3 s of backoff
                // per call.
                val backoffMs = 1000L shl attempt    // 1s · 2^attempt: 1s, 2s
                Log.w(TAG, "[retry] $tag attempt=${attempt + 1} failed (${e.message}), backoff ${backoffMs}ms")
                delay(backoffMs)
            }
        }
        throw lastError ?: IOException("retry exhausted: $tag")
    }

    /**
     * Start (or resume) a non-stream download. Calling start for an id that is already running is
     * a no-op, unless that run's preparation timed out, which throws
     * [DownloadPreparationTimeoutException].
     *
     * @param id stable download id reused by callbacks, cancel, and keep-alive markers
     * @param url resolved media URL to download
     * @param headers transport headers forwarded by the caller
     * @param apiExt optional extension hint from the caller
     * @param proxyUrl optional fallback URL used when the primary URL answers 403 on probe
     * @param onProgress `(downloadedBytes, totalBytes, speedBytesPerSec)` — totalBytes 为 -1 表示未知
     * @param onComplete `(filePath, extension, httpStatus, contentType)`
     * @param onError `(message, code)`
     */
    fun start(
        id: String,
        url: String,
        headers: Map<String, String>,
        apiExt: String?,
        proxyUrl: String?,
        onProgress: (Long, Long, Long) -> Unit,
        onComplete: (String, String?, Int, String?) -> Unit,
        onError: (String, String) -> Unit
    ) {
        launchDownload(id, strategy = "start", onError = onError) { preparation ->
            val taskDir = taskDirFor(id)
            taskDir.mkdirs()
            val stateFile = File(taskDir, "state.json")
            val state = TaskState.loadOrInit(
                stateFile,
                "single",
                listOf(StreamConfig(STREAM_KEY_MAIN, url, proxyUrl, apiExt, "download.part"))
            )

            val result = runStreamWithChunkedFallback(
                taskDir,
                stateFile,
                state,
                streamIndex = 0,
                headers,
                onProgressLocal = onProgress
            )
            // Progress callbacks are deferred until the first response byte. Mark the lifecycle
            // ready here for a response that never wrote one.
            preparation.markPrepared()

            val path = result.finalFile.absolutePath
            saveResult(id, CachedResult(path, result.inferredExt, null, null, result.contentType))
            onComplete(path, result.inferredExt, result.httpStatus, result.contentType)
            // The result is persisted; the resume state is no longer needed.
            stateFile.delete()
        }
    }

    /**
     * Start (or resume) a multi-stream download (video + audio).
     *
     * <p>Each stream runs independently (its own request + part file). On any failure the
     * surrounding scope cancels the other stream and its in-flight HTTP call; partial bytes stay on
     * disk so the next run resumes from them.
     *
     * @param videoUrl video stream URL
     * @param audioUrl audio stream URL
     * @param headers transport headers forwarded to both streams
     * @param videoApiExt optional extension hint for the video stream
     * @param audioApiExt optional extension hint for the audio stream
     * @param videoProxyUrl optional fallback URL for the video stream
     * @param audioProxyUrl optional fallback URL for the audio stream
     * @param onProgress `(downloadedBytes, totalBytes, speedBytesPerSec)` aggregated across both
     *   streams
     * @param onComplete `(videoPath, videoExt, audioPath, audioExt, httpStatus, contentType)`
     * @param onError `(message, code)`
     */
    fun startMulti(
        id: String,
        videoUrl: String,
        audioUrl: String,
        headers: Map<String, String>,
        videoApiExt: String?,
        audioApiExt: String?,
        videoProxyUrl: String?,
        audioProxyUrl: String?,
        onProgress: (Long, Long, Long) -> Unit,
        onComplete: (String, String?, String?, String?, Int, String?) -> Unit,
        onError: (String, String) -> Unit
    ) {
        launchDownload(id, strategy = "startMulti", onError = onError) { preparation ->
            val taskDir = taskDirFor(id)
            taskDir.mkdirs()
            val stateFile = File(taskDir, "state.json")
            val state = TaskState.loadOrInit(
                stateFile,
                "multi",
                listOf(
                    StreamConfig(STREAM_KEY_VIDEO, videoUrl, videoProxyUrl, videoApiExt, "video.part"),
                    StreamConfig(STREAM_KEY_AUDIO, audioUrl, audioProxyUrl, audioApiExt, "audio.part")
                )
            )

            // 持锁读写 tasksProgress,callback 在锁外执行。
            val progressLock = Any()
            // Each stream has three slots in order: downloaded, total and speed. With two streams
            // there are 6 longs, and stream 1 uses slots 3 to 5.
            val tasksProgress = LongArray(state.streams.size * 3)
            // Shared throttle: only one aggregate tuple reaches JS every PROGRESS_EMIT_INTERVAL_MS.
            val lastEmitMs = Ref.LongRef()

            // Preflight: probe streams without segments one after another; the aggregate of the
            // known sizes drives the disk decision.
            var totalExpected = 0L
            for (s in state.streams) {
                val known = if (s.segments.isNullOrEmpty()) {
                    // Probing here may already switch a stream to its proxy URL on a 403 and
                    // persist that switch.
                    probeStream(s, headers, stateFile, state)?.totalBytes ?: 0L
                } else s.contentLength
                if (known > 0) totalExpected += known
            }
            if (totalExpected > 0) {
                var alreadyHave = 0L
                for (s in state.streams) {
                    val segs = s.segments.orEmpty()
                    for (seg in segs) {
                        val f = File(taskDir, segmentFileName(s.streamKey, seg.index))
                        if (f.exists()) alreadyHave += f.length()
                    }
                }
                preflightDiskCheck(taskDir, totalExpected, alreadyHave)
            }

            // coroutineScope fails fast when one child fails so the surviving stream is cancelled.
            val results: List<StreamResult> = coroutineScope {
                // awaitAll returns results in the order of state.streams. The indices below assume
                // video first, then audio, as configured above.
                state.streams.mapIndexed { index, _ ->
                    async(Dispatchers.IO) {
                        // 每个流写自己的切片,避免互相覆盖。
                        val perStreamSlot = index * 3
                        runStreamWithChunkedFallback(
                            taskDir,
                            stateFile,
                            state,
                            streamIndex = index,
                            headers,
                            onProgressLocal = { downloaded, total, speed ->
                                synchronized(progressLock) {
                                    tasksProgress[perStreamSlot] = downloaded
                                    tasksProgress[perStreamSlot + 1] = total
                                    tasksProgress[perStreamSlot + 2] = speed
                                }
                                emitAggregate(preparation, progressLock, onProgress, lastEmitMs, state, tasksProgress)
                            }
                        )
                    }
                }.awaitAll()
            }
            preparation.markPrepared()
            // 兜底 emit:最后一帧必须送达(throttle 可能把它吞掉)。
            emitAggregate(preparation, progressLock, onProgress, lastEmitMs, state, tasksProgress, force = true)

            val video = results[0]
            val audio = results[1]
            val videoPath = video.finalFile.absolutePath
            val audioPath = audio.finalFile.absolutePath
            saveResult(id, CachedResult(videoPath, video.inferredExt, audioPath, audio.inferredExt, video.contentType))
            onComplete(videoPath, video.inferredExt, audioPath, audio.inferredExt, video.httpStatus, video.contentType)
            // The result is persisted; the resume state is no longer needed.
            stateFile.delete()
        }
    }

    /**
     * Throttled aggregate-progress emit, shared by startMulti's per-stream callbacks and the
     * terminal force=true frame. The sum is taken inside progressLock so the tuple is
     * internally consistent; the callback runs outside the lock.
     */
    private fun emitAggregate(
        preparation: DownloadPreparation,
        progressLock: Any,
        onProgress: (Long, Long, Long) -> Unit,
        lastEmitMs: Ref.LongRef,
        state: TaskState,
        tasksProgress: LongArray,
        force: Boolean = false
    ) {
        // Nothing is emitted before the first byte arrives, not even a forced frame.
        if (!preparation.isPrepared) return
        val now = System.currentTimeMillis()
        var snapDownloaded = 0L
        var snapTotal = 0L
        var snapSpeed = 0L
        var emitNow = false
        synchronized(progressLock) {
            // This return leaves emitAggregate from inside the lock, because synchronized is
            // inline. force skips only the time throttle.
            if (!force && now - lastEmitMs.element < PROGRESS_EMIT_INTERVAL_MS) return
            lastEmitMs.element = now
            for (i in 0 until state.streams.size) {
                val slot = i * 3
                snapDownloaded += tasksProgress[slot]
                snapTotal += tasksProgress[slot + 1]
                snapSpeed += tasksProgress[slot + 2]
            }
            emitNow = true
        }
        if (emitNow) {
            onProgress(snapDownloaded, snapTotal, snapSpeed)
        }
    }

    /**
     * Start (or resume) an HLS download (playlist → segments → combined .m4s files). Uses a
     * single-stream TaskState with {@code streamKey="playlist"}; per-segment bookkeeping lives
     * inside that one stream.
     */
    fun startHls(
        id: String,
        playlistUrl: String,
        headers: Map<String, String>,
        proxyUrl: String?,
        onProgress: (Long, Long, Long) -> Unit,
        onComplete: (String, String?, Int) -> Unit,
        onError: (String, String) -> Unit
    ) {
        launchDownload(id, strategy = "startHls", onError = onError) { preparation ->
            val taskDir = taskDirFor(id)
            taskDir.mkdirs()
            val stateFile = File(taskDir, "state.json")
            val state = TaskState.loadOrInit(
                stateFile,
                "hls",
                listOf(StreamConfig(STREAM_KEY_PLAYLIST, playlistUrl, proxyUrl, "m4s", "playlist.part"))
            )

            val result = runHlsStream(taskDir, stateFile, state, headers, onProgressLocal = onProgress)
            preparation.markPrepared()

            saveResult(id, CachedResult(
                result.videoFile.absolutePath,
                "m4s",
                result.audioFile?.absolutePath,
                if (result.audioFile != null) "m4s" else null,
                null
            ))
            // httpStatus=200: HLS downloads fetch the playlist + many segments; there's no single
            // meaningful HTTP code.
            onComplete(result.videoFile.absolutePath, result.audioFile?.absolutePath, 200)
            // The result is persisted; the resume state is no longer needed.
            stateFile.delete()
        }
    }

    // ---------------------------------------------------------------------------------------
    // Shared single-stream runner (non-HLS).
    // ---------------------------------------------------------------------------------------

    private data class ProbeAttempt(
        val result: ProbeResult?,
        val statusCode: Int?
    )

    /**
     * Single-request runner with the stall watchdog. A stall reissues the request (Range resume)
     * until [MAX_STALL_REISSUES] is reached; after that the watchdog is disabled.
     */
    private suspend fun runStream(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (Long, Long, Long) -> Unit
    ): StreamResult {
        var stallCount = 0
        while (true) {
            try {
                // After MAX_STALL_REISSUES stalls, the watchdog is off for every later attempt.
                // From then on the loop ends only on success or on an exception that is not a
                // stall.
                return runStreamOnce(
                    taskDir, statePath, state, streamIndex, headers, onProgressLocal,
                    watchdogEnabled = stallCount < MAX_STALL_REISSUES
                )
            } catch (e: SegmentStalledException) {
                // Stalls are caught here, inside withSegmentRetry, so a reissue does not use up
                // one of its three attempts.
                stallCount++
                Log.w(TAG, "[stall] ${e.message}, reissue #$stallCount" +
                    if (stallCount >= MAX_STALL_REISSUES) "(达上限,看门狗停用)" else "")
            }
        }
    }

    /**
     * One request for a whole stream, resuming from the existing part file. The part file is
     * renamed to the final name once the body is complete.
     */
    private suspend fun runStreamOnce(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (Long, Long, Long) -> Unit,
        watchdogEnabled: Boolean
    ): StreamResult {
        val stream = state.streams[streamIndex]
        val partFile = File(taskDir, stream.partFileName)
        val resumeFrom = if (partFile.exists()) partFile.length() else 0L
        stream.writtenBytes = resumeFrom
        // launchDownload passes the preparation as a context element of the job. Every coroutine
        // below it can read it here, but this lookup throws outside launchDownload.
        val preparation = coroutineContext[DownloadPreparation.Key]!!
        val request = buildDownloadRequest(stream, headers, resumeFrom)
        val (totalBytes, contentType, httpStatus) = withDownloadResponse(effectiveClient, request) { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val isPartial = response.code == 206
            val type = response.header("Content-Type")
            var total = response.header("Content-Length")?.toLongOrNull() ?: -1L
            // On a 206, the total is the one given by Content-Range. If that header is missing,
            // the total is Content-Length plus the resumed bytes, for example 6 MiB sent after 4
            // MiB already on disk gives 10 MiB.
            if (isPartial) {
                // 206:Content-Range 给出整体大小;缺失时按 已有 + 本次 推算
                total = parseContentRangeTotal(response.header("Content-Range")) ?: (total + resumeFrom)
            }
            stream.contentLength = total
            stream.inferredExt = stream.inferredExt ?: inferExt(type, stream.url, stream.apiExt)
            state.save(statePath)
            val body = response.body ?: throw IOException("Empty response body")
            RandomAccessFile(partFile, "rw").use { raf ->
                if (!isPartial) {
                    // 服务端没有按 Range 返回 → 从头写
                    raf.setLength(0)
                    // With a 200 the server ignored the Range header. The bytes counted from
                    // resumeFrom are thrown away together with the truncated file.
                    stream.writtenBytes = 0
                } else {
                    raf.seek(resumeFrom)
                }
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var lastEmitMs = System.currentTimeMillis()
                    var lastEmitBytes = stream.writtenBytes
                    // 只有能 Range 续传时,stall 才值得重发请求
                    val rangeCapable = isPartial ||
                        response.header("Accept-Ranges")?.equals("bytes", ignoreCase = true) == true
                    // A stall is worth reissuing only if the request can resume with Range.
                    // Otherwise a reissue would restart the download from byte 0.
                    val watchdog = watchdogEnabled && rangeCapable
                    var windowStart = SystemClock.elapsedRealtime()
                    var windowBytes = 0L
                    while (true) {
                        // Cancellation is checked before each blocking read and again before each
                        // write, so no bytes reach the part file after the job is cancelled.
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        if (n == 0) continue
                        coroutineContext.ensureActive()
                        raf.write(buffer, 0, n)
                        val justPrepared = preparation.markPrepared()
                        stream.writtenBytes = stream.writtenBytes + n
                        if (watchdog) {
                            windowBytes += n
                            val nowRt = SystemClock.elapsedRealtime()
                            val elapsed = nowRt - windowStart
                            // The window is checked only when a read returns. At 10 s and 1 MiB a
                            // window averaging under about 100 KiB/s counts as a stall, for
                            // example 600 KiB in 10 s. A read that returns nothing at all is ended
                            // by the client's read timeout instead.
                            if (elapsed >= STALL_WINDOW_MS) {
                                if (windowBytes < STALL_MIN_BYTES_PER_WINDOW) {
                                    throw SegmentStalledException("stream $streamIndex", windowBytes, elapsed)
                                }
                                windowStart = nowRt
                                windowBytes = 0L
                            }
                        }
                        val now = System.currentTimeMillis()
                        // A true result from markPrepared bypasses the throttle, so the first
                        // progress frame goes out on the first byte. After that, frames are sent
                        // at most every PROGRESS_EMIT_INTERVAL_MS and each one saves the state.
                        if (!justPrepared && now - lastEmitMs < PROGRESS_EMIT_INTERVAL_MS) continue
                        val elapsedMs = now - lastEmitMs
                        val delta = stream.writtenBytes - lastEmitBytes
                        // Speed is measured over the bytes since the last frame. For example,
                        // 4,000,000 bytes in 800 ms gives 5,000,000 B/s.
                        val speed = if (elapsedMs > 0) delta * 1000 / elapsedMs else 0L
                        onProgressLocal(stream.writtenBytes, total, speed)
                        lastEmitBytes = stream.writtenBytes
                        state.save(statePath)
                        lastEmitMs = now
                    }
                }
            }
            Triple(total, type, response.code)
        }
        // A body with no bytes is an IOException without an HTTP code, so withSegmentRetry retries
        // it like a network error.
        if (stream.writtenBytes == 0L) throw IOException("Empty download body")
        if (preparation.isPrepared) {
            onProgressLocal(stream.writtenBytes, totalBytes, 0L)
        }
        val finalName = buildFinalName(state.isMulti, stream.streamKey, stream.inferredExt)
        val finalFile = File(taskDir, finalName)
        // renameTo does not replace an existing target on every platform, so any leftover final
        // file is removed first.
        if (finalFile.exists()) finalFile.delete()
        if (!partFile.renameTo(finalFile)) {
            throw IOException("Failed to rename ${partFile.name} → $finalName")
        }
        return StreamResult(finalFile, stream.inferredExt, httpStatus, contentType)
    }

    /**
     * Picks the chunked path for streams that already have segments, or that probe as
     * range-capable and at least [CHUNKED_THRESHOLD_BYTES]; otherwise downloads the stream in a
     * single request with [withSegmentRetry].
     */
    private suspend fun runStreamWithChunkedFallback(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (Long, Long, Long) -> Unit
    ): StreamResult {
        val stream = state.streams[streamIndex]
        // A stream that already has segments resumes on the same segment plan without probing
        // again. Their files and offsets must match that plan.
        if (!stream.segments.isNullOrEmpty()) {
            return runChunkedStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }
        val probe = probeStream(stream, headers, statePath, state)
        // Only a range-capable stream of at least 10 MiB is split. The segment plan is saved
        // before any bytes are fetched, so a crash after this point resumes chunked.
        if (probe != null && probe.supportsRange && probe.totalBytes >= CHUNKED_THRESHOLD_BYTES) {
            stream.contentLength = probe.totalBytes
            stream.inferredExt = stream.inferredExt ?: inferExt(probe.contentType, stream.url, stream.apiExt)
            stream.segments = buildSegments(probe.totalBytes)
            state.save(statePath)
            return runChunkedStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }
        return withSegmentRetry("stream $streamIndex") {
            runStream(taskDir, statePath, state, streamIndex, headers, onProgressLocal)
        }
    }

    /** HEAD probe; null when the request fails or no positive Content-Length comes back. */
    private suspend fun headProbe(targetUrl: String, headers: Map<String, String>): ProbeResult? {
        val builder = Request.Builder().url(targetUrl).head()
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.build()
        return try {
            withDownloadResponse(effectiveClient, request) { response ->
                val length = response.header("Content-Length")?.toLongOrNull()
                if (response.isSuccessful && length != null && length > 0) {
                    val acceptRanges = response.header("Accept-Ranges")?.lowercase(Locale.ROOT)
                    ProbeResult(length, acceptRanges == "bytes", response.header("Content-Type"))
                } else null
            }
        } catch (e: IOException) { null }
    }

    /**
     * Probes the stream URL; on a 403 with a usable proxyUrl the stream is switched to the proxy
     * (and persisted) and probed once more.
     */
    private suspend fun probeStream(
        stream: StreamState,
        headers: Map<String, String>,
        statePath: File,
        state: TaskState
    ): ProbeResult? = withContext(Dispatchers.IO) {
        val attempt = probeUrlOnce(stream.url, headers)
        attempt.result?.let { return@withContext it }
        // The proxy is tried only when the primary probe got an explicit 403. A probe that failed
        // on the network, or had no usable length, returns null.
        if (attempt.statusCode != 403 || stream.proxyUrl.isNullOrBlank()) return@withContext null
        Log.w(TAG, "[probe] ${stream.streamKey} primary 403 → fallback to proxyUrl")
        // The switch is persisted, so all later requests and resumed runs of this stream use the
        // proxy URL.
        stream.url = stream.proxyUrl!!
        state.save(statePath)
        probeUrlOnce(stream.url, headers).result
    }

    /** HEAD first, then a `bytes=0-0` Range GET; keeps the status code for the 403 fallback. */
    private suspend fun probeUrlOnce(targetUrl: String, headers: Map<String, String>): ProbeAttempt {
        // A successful HEAD reports no status code. The 403 fallback can only trigger from the
        // Range GET below.
        headProbe(targetUrl, headers)?.let { return ProbeAttempt(it, null) }
        val builder = Request.Builder().url(targetUrl)
        // A one-byte Range GET tells range support apart. A 206 with Content-Range means ranges
        // work; a 200 gives only Content-Length and supportsRange=false. The response is closed
        // without reading its body.
        builder.header("Range", "bytes=0-0")
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.build()
        return try {
            withDownloadResponse(effectiveClient, request) { response ->
                if (!response.isSuccessful) {
                    ProbeAttempt(null, response.code)
                } else {
                    val isPartial = response.code == 206
                    val contentType = response.header("Content-Type")
                    var totalBytes = -1L
                    if (isPartial) {
                        parseContentRangeTotal(response.header("Content-Range"))?.let { totalBytes = it }
                    } else {
                        response.header("Content-Length")?.toLongOrNull()?.let { totalBytes = it }
                    }
                    // A missing, unknown ("*") or zero total counts as no result. The status code
                    // is kept for the 403 fallback.
                    if (totalBytes <= 0) ProbeAttempt(null, response.code)
                    else ProbeAttempt(ProbeResult(totalBytes, isPartial, contentType), response.code)
                }
            }
        } catch (e: IOException) { ProbeAttempt(null, null) }
    }

    /**
     * Chunked download: [CHUNKED_PARALLELISM] workers pull segments from a shared pool, each
     * segment into its own file; the segment files are then concatenated into the part file and
     * renamed to the final name.
     */
    private suspend fun runChunkedStream(
        taskDir: File,
        statePath: File,
        state: TaskState,
        streamIndex: Int,
        headers: Map<String, String>,
        onProgressLocal: (Long, Long, Long) -> Unit
    ): StreamResult {
        val stream = state.streams[streamIndex]
        // A chunked stream requires both a segment plan and a positive contentLength.
        // runStreamWithChunkedFallback sets both before calling here.
        val segments = checkNotNull(stream.segments) { "runChunkedStream called without segments" }
        val totalBytes = stream.contentLength
        require(totalBytes > 0) { "Chunked stream needs known contentLength, got $totalBytes" }
        var alreadyHave = 0L
        for (seg in segments) {
            val f = File(taskDir, segmentFileName(stream.streamKey, seg.index))
            alreadyHave += if (f.exists()) f.length() else 0L
        }
        // Segment files already on disk count as resumable, so only the missing part has to fit.
        preflightDiskCheck(taskDir, totalBytes, alreadyHave)
        val preparation = coroutineContext[DownloadPreparation.Key]!!
        val progressLock = Any()
        var lastDiskCheckBytes = 0L
        var lastEmitMs = 0L
        var lastEmitBytes = 0L

        fun emitAggregate() {
            if (!preparation.isPrepared) return
            val now = System.currentTimeMillis()
            val written = synchronized(progressLock) { segments.sumOf { it.writtenBytes } }
            // The floor check runs once per 100 MiB written. Its InsufficientSpaceException
            // bypasses withSegmentRetry and cancels every worker of this stream.
            if (written - lastDiskCheckBytes >= DISK_CHECK_INTERVAL_BYTES) {
                lastDiskCheckBytes = written
                diskFloorCheck(taskDir)
            }
            if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS) {
                val elapsed = now - lastEmitMs
                // The written sum can shrink when an oversized segment file is reset to 0, so
                // negative speeds are clamped to 0.
                val speed = if (elapsed > 0) maxOf(0L, (written - lastEmitBytes) * 1000 / elapsed) else 0L
                onProgressLocal(written, totalBytes, speed)
                lastEmitMs = now
                lastEmitBytes = written
                state.save(statePath)
            }
        }

        coroutineScope {
            val pending = segments.iterator()
            repeat(CHUNKED_PARALLELISM) {
                // chunkedDispatcher is shared by every chunked stream of this coordinator. In a
                // multi download, the twelve workers of both streams run at most
                // CHUNKED_PARALLELISM at a time.
                launch(chunkedDispatcher) {
                    while (true) {
                        // All workers share one iterator, guarded by progressLock. Each segment is
                        // handed out exactly once, in list order.
                        val seg = synchronized(progressLock) {
                            if (pending.hasNext()) pending.next() else null
                        } ?: break
                        downloadSegment(taskDir, stream, seg, headers) { delta ->
                            synchronized(progressLock) { seg.writtenBytes = seg.writtenBytes + delta }
                            emitAggregate()
                        }
                    }
                }
            }
        }

        // For multi tasks, startMulti marks preparation only after every stream has finished.
        if (!state.isMulti) preparation.markPrepared()
        if (preparation.isPrepared) {
            // A final full-size frame is sent because the throttle may have swallowed the last
            // one.
            onProgressLocal(totalBytes, totalBytes, 0L)
        }
        val partFile = File(taskDir, stream.partFileName)
        catSegments(taskDir, stream.streamKey, segments, partFile)
        for (seg in segments) {
            File(taskDir, segmentFileName(stream.streamKey, seg.index)).delete()
        }
        val finalName = buildFinalName(state.isMulti, stream.streamKey, stream.inferredExt)
        val finalFile = File(taskDir, finalName)
        if (finalFile.exists()) finalFile.delete()
        if (!partFile.renameTo(finalFile)) {
            throw IOException("Failed to rename ${partFile.name} → $finalName")
        }
        // The chunked path always reports status 200 and no content type, whatever the ranged
        // responses carried.
        return StreamResult(finalFile, stream.inferredExt, 200, null)
    }

    /**
     * One chunked segment. A segment file of exactly the expected size counts as done; a larger
     * one is discarded and redone. Network failures go through [withSegmentRetry]; stalls reissue
     * the range request.
     */
    private suspend fun downloadSegment(
        taskDir: File,
        stream: StreamState,
        seg: SegmentState,
        headers: Map<String, String>,
        onWriteDelta: (Long) -> Unit
    ) {
        val preparation = coroutineContext[DownloadPreparation.Key]!!
        val segFile = File(taskDir, segmentFileName(stream.streamKey, seg.index))
        val existing = if (segFile.exists()) segFile.length() else 0L
        val expected = seg.expectedBytes
        // A segment file of exactly the expected size is already done. Only its uncounted bytes
        // are added to progress, so resumed runs start from the right aggregate.
        if (existing == expected) {
            val delta = expected - seg.writtenBytes
            if (delta > 0) onWriteDelta(delta)
            return
        }
        if (existing > expected) {
            Log.w(TAG, "[chunked] seg ${seg.index} size $existing > expected $expected, redoing")
            segFile.delete()
            seg.writtenBytes = 0
        } else {
            seg.writtenBytes = existing
        }
        var stallCount = 0
        while (true) {
            try {
                withSegmentRetry("chunked seg ${seg.index}") {
                    // The file length is read again on each retry, so an attempt continues where
                    // the failed one stopped.
                    val have = if (segFile.exists()) segFile.length() else 0L
                    if (have >= seg.expectedBytes) return@withSegmentRetry
                    val builder = Request.Builder().url(stream.url)
                    // The range ends at endByte, inclusive. For example, with 5 MiB segments,
                    // segment 2 covers 10485760–15728639; with 1048576 bytes on disk the request
                    // is bytes=11534336-15728639.
                    builder.header("Range", "bytes=${seg.startByte + have}-${seg.endByte}")
                    headers.forEach { (k, v) -> builder.header(k, v) }
                    // Only a 206 is accepted, because a 200 would carry the whole file. A 200
                    // fails as "HTTP 200", which withSegmentRetry treats as permanent.
                    withDownloadResponse(effectiveClient, builder.build()) { response ->
                        if (response.code != 206) throw IOException("HTTP ${response.code}")
                        val body = response.body ?: throw IOException("Empty response body")
                        RandomAccessFile(segFile, "rw").use { raf ->
                            raf.seek(have)
                            body.byteStream().use { input ->
                                val buffer = ByteArray(64 * 1024)
                                // No Accept-Ranges check is needed here, because reaching this
                                // point already required a 206.
                                val watchdog = stallCount < MAX_STALL_REISSUES
                                var windowStart = SystemClock.elapsedRealtime()
                                var windowBytes = 0L
                                while (true) {
                                    coroutineContext.ensureActive()
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    if (n == 0) continue
                                    raf.write(buffer, 0, n)
                                    preparation.markPrepared()
                                    onWriteDelta(n.toLong())
                                    if (watchdog) {
                                        windowBytes += n
                                        val nowRt = SystemClock.elapsedRealtime()
                                        val elapsed = nowRt - windowStart
                                        if (elapsed >= STALL_WINDOW_MS) {
                                            if (windowBytes < STALL_MIN_BYTES_PER_WINDOW) {
                                                throw SegmentStalledException("chunked seg ${seg.index}", windowBytes, elapsed)
                                            }
                                            windowStart = nowRt
                                            windowBytes = 0L
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return
            } catch (e: SegmentStalledException) {
                // stallCount survives reissues, so after MAX_STALL_REISSUES the next request runs
                // without the watchdog.
                stallCount++
                Log.w(TAG, "[stall] ${e.message}, reissue #$stallCount" +
                    if (stallCount >= MAX_STALL_REISSUES) "(达上限,看门狗停用)" else "")
            }
        }
    }

    companion object {
        private const val TAG = "BgDownloader"

        const val STREAM_KEY_MAIN = "main"
        const val STREAM_KEY_VIDEO = "video"
        const val STREAM_KEY_AUDIO = "audio"
        const val STREAM_KEY_PLAYLIST = "playlist"

        /** At most one throttled progress emit per 800 ms. */
        private const val PROGRESS_EMIT_INTERVAL_MS = 800L

        /** HLS 段下载并发数。 */
        internal const val HLS_DOWNLOAD_PARALLELISM = 4

        /** HLS 段探测并发上限。 */
        internal const val HLS_PROBE_PARALLELISM = 8

        /** 只有支持 Range 且不小于此大小的流才走分段下载。 */
        private const val CHUNKED_THRESHOLD_BYTES = 10L * 1024 * 1024

        /** How many bytes to write between throttled free-space checks. */
        private const val DISK_CHECK_INTERVAL_BYTES = 100L * 1024 * 1024

        /**
         * 预检磁盘空间时的安全余量:剩余字节 + 余量 > freeSpace → 拒绝。
         * 避免「刚好塞满」导致合并中间文件写到一半 ENOSPC。
         */
        private const val DISK_SPACE_SAFETY_MARGIN = 500L * 1024 * 1024

        /**
         * Stall 检测参数(bytes-based watchdog):每 [STALL_WINDOW_MS] 检查一次窗口内收到的字节,
         * 低于 [STALL_MIN_BYTES_PER_WINDOW] 视为 stall,抛 SegmentStalledException,由调用方重发请求,
         * 最多 [MAX_STALL_REISSUES] 次后停用看门狗。
         */
        internal const val STALL_WINDOW_MS = 10_000L
        internal const val STALL_MIN_BYTES_PER_WINDOW = 1L * 1024 * 1024

        /** Cap on stall reissues per stream/segment before the watchdog is disabled. */
        internal const val MAX_STALL_REISSUES = 8

        /** Reject (throw) when free space drops below this floor during a download. */
        private const val LOW_DISK_FLOOR = 300L * 1024 * 1024  // 300 MB

        /** 单个分段下载的并发 worker 数。 */
        private const val CHUNKED_PARALLELISM = 6

        // ── 单例 ──
        @Volatile private var instance: DownloadCoordinator? = null

        /** Segment size by total size: small files get ~6 segments, larger ones fixed sizes. */
        private fun calculateSegmentSize(totalBytes: Long): Long {
            val mb = 1024L * 1024
            // For example, 12 MiB gives 2 MiB segments (6 of them), and 10 MiB gives 2 MiB as the
            // minimum (5 of them). 50 MiB gives 5 MiB (10 segments), 150 MiB gives 10 MiB (15),
            // and 1 GiB gives 20 MiB (52, the last one shorter).
            if (totalBytes < 20 * mb) return maxOf(totalBytes / 6, 2 * mb)
            if (totalBytes < 100 * mb) return 5 * mb
            if (totalBytes < 200 * mb) return 10 * mb
            return 20 * mb
        }

        internal fun buildSegments(totalBytes: Long): List<SegmentState> {
            val segmentSize = calculateSegmentSize(totalBytes)
            val out = ArrayList<SegmentState>()
            var start = 0L
            var index = 0
            // endByte is inclusive, and the last segment takes the remainder. For example, 23 MiB
            // with 5 MiB segments gives four of 5 MiB and one of 3 MiB. A total of 0 or less gives
            // an empty list.
            while (start < totalBytes) {
                val end = minOf(start + segmentSize, totalBytes)
                out.add(SegmentState(index, start, end - 1, 0L))
                start = end
                index++
            }
            return out
        }

        internal fun segmentFileName(streamKey: String, index: Int): String = "$streamKey-seg-$index.part"

        fun getInstance(context: Context): DownloadCoordinator {
            // Double-checked locking: instance is @Volatile, so a second thread sees a fully built
            // coordinator.
            return instance ?: synchronized(this) {
                // 用 applicationContext 防泄漏。
                instance ?: DownloadCoordinator(context.applicationContext).also { instance = it }
            }
        }

        /** Total size from a `Content-Range` header (`bytes a-b/total`); null when unknown. */
        private fun parseContentRangeTotal(header: String?): Long? {
            if (header.isNullOrBlank()) return null
            val slash = header.lastIndexOf('/')
            if (slash < 0) return null
            val total = header.substring(slash + 1).trim()
            if (total == "*") return null
            return total.toLongOrNull()
        }

        /** Extension from the caller's hint, then the Content-Type, then the URL path. */
        private fun inferExt(contentType: String?, url: String, apiExt: String?): String? {
            // A non-blank caller hint always wins over the Content-Type and the URL.
            if (!apiExt.isNullOrBlank()) return apiExt.lowercase(Locale.ROOT)
            if (contentType != null) {
                // startsWith also matches types that carry parameters, such as "video/mp4;
                // codecs=...".
                when {
                    contentType.startsWith("video/mp4") -> return "mp4"
                    contentType.startsWith("video/quicktime") -> return "mov"
                    contentType.startsWith("video/webm") -> return "webm"
                    contentType.startsWith("video/x-m4v") -> return "m4v"
                    contentType.startsWith("image/jpeg") -> return "jpg"
                    contentType.startsWith("image/png") -> return "png"
                    contentType.startsWith("image/webp") -> return "webp"
                    contentType.startsWith("image/gif") -> return "gif"
                    contentType.startsWith("audio/mpeg") -> return "mp3"
                    contentType.startsWith("audio/aac") -> return "aac"
                    contentType.startsWith("audio/mp4") -> return "m4a"
                    contentType.startsWith("audio/x-m4a") -> return "m4a"
                    contentType.startsWith("audio/m4a") -> return "m4a"
                    contentType.startsWith("video/x-matroska") -> return "mkv"
                    contentType.startsWith("video/3gpp") -> return "3gp"
                    contentType.startsWith("audio/ogg") -> return "ogg"
                    contentType.startsWith("application/ogg") -> return "ogg"
                    contentType.startsWith("audio/opus") -> return "opus"
                    contentType.startsWith("audio/wav") -> return "wav"
                    contentType.startsWith("audio/x-wav") -> return "wav"
                    contentType.startsWith("audio/wave") -> return "wav"
                    contentType.startsWith("audio/flac") -> return "flac"
                    contentType.startsWith("audio/x-flac") -> return "flac"
                    contentType.startsWith("audio/webm") -> return "weba"
                }
            }
            // Only the URL path is examined, so query strings and fragments never become the
            // extension. If the URL cannot be parsed, the raw string is used.
            val path = try { URL(url).path } catch (e: Throwable) { url }
            val dot = path.lastIndexOf('.')
            if (dot >= 0 && dot < path.length - 1) {
                val ext = path.substring(dot + 1).lowercase(Locale.ROOT)
                if (ext.length <= 6) return ext
            }
            return null
        }

        private fun buildFinalName(isMulti: Boolean, streamKey: String, ext: String?): String {
            // Single tasks are named "download.<ext>", multi tasks "<streamKey>.<ext>" such as
            // "video.mp4". Without an extension there is no dot.
            val base = if (isMulti) streamKey else "download"
            return if (ext != null) "$base.$ext" else base
        }

        /** The throwable and up to 9 of its causes. */
        private fun causeChain(t: Throwable): List<Throwable> {
            val out = ArrayList<Throwable>()
            var current: Throwable? = t
            var depth = 0
            // The depth limit of 10 also ends a cause chain that loops back on itself.
            while (current != null && depth < 10) {
                out.add(current)
                current = current.cause
                depth++
            }
            return out
        }

        /** Stable error code for a failure, or null when it doesn't match a known class. */
        private fun classifyError(t: Throwable): String? {
            val message = t.message?.lowercase(Locale.ROOT) ?: ""
            // The message is lowercased first, so this matches "HTTP 404" and "Playlist HTTP 404"
            // alike. An HTTP code decides before any cause-chain check below.
            val match = Regex("""http (\d{3})""").find(message)
            if (match != null) {
                val code = match.groupValues[1].toIntOrNull() ?: -1
                return when {
                    code in 500..599 -> "ERR_SERVER"
                    code == 403 || code == 401 -> "ERR_AUTH"
                    code == 404 || code == 410 -> "ERR_GONE"
                    code == 429 -> "ERR_RATE_LIMIT"
                    else -> null
                }
            }
            val chain = causeChain(t)
            if (chain.any { it is InsufficientSpaceException }) return "ERR_DISK_FULL"
            if (chain.any { it is ErrnoException && it.errno == OsConstants.ENOSPC }) return "ERR_DISK_FULL"
            if (message.contains("enospc") || message.contains("no space")) return "ERR_DISK_FULL"
            if (chain.any {
                    it is InterruptedIOException || it is UnknownHostException ||
                        it is SocketException || it is SSLException
                }) return "ERR_NETWORK"
            return null
        }
    }

    /**
     * Merge segment .part files into the stream part file, sequentially and in index order, via a
     * .catpart temp file that is renamed at the end. Any failure while writing deletes the
     * .catpart so the next run starts the merge over.
     */
    private fun catSegments(
        taskDir: File,
        streamKey: String,
        segments: List<SegmentState>,
        streamPartFile: File
    ) {
        streamPartFile.parentFile?.mkdirs()
        val catPart = File(streamPartFile.parentFile, "${streamPartFile.name}.catpart")
        // A .catpart left by an interrupted merge is discarded, and the merge always starts from
        // the first segment.
        if (catPart.exists()) catPart.delete()
        catPart.createNewFile()
        // 1 MB scratch buffer.
        val chunkBuffer = ByteArray(1024 * 1024)
        try {
            // Segments are appended in index order, which is their byte order in the final file,
            // whatever order they finished in.
            RandomAccessFile(catPart, "rw").use { out ->
                // index 顺序 = 文件偏移顺序(seg 0 在最前),与完成顺序无关。
                segments.sortedBy { it.index }.forEach { seg ->
                    val segFile = File(taskDir, segmentFileName(streamKey, seg.index))
                    if (!segFile.exists()) {
                        // 缺段说明外部删文件 / 磁盘异常,直接抛出。
                        throw IOException("Missing seg ${seg.index}")
                    }
                    segFile.inputStream().use { input ->
                        while (true) {
                            val n = input.read(chunkBuffer)
                            if (n < 0) break
                            out.write(chunkBuffer, 0, n)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // The partial .catpart is removed on any failure, including cancellation. The segment
            // files stay, so the next run can merge again.
            catPart.delete()
            throw t
        }
        // Any older stream part file is removed before the merged file takes its name.
        if (streamPartFile.exists()) {
            streamPartFile.delete()
        }
        val ok = catPart.renameTo(streamPartFile)
        if (!ok) {
            throw IOException("cat rename failed: ${catPart.name} → ${streamPartFile.name}")
        }
    }

    // ---------------------------------------------------------------------------------------
    // HLS path.
    // ---------------------------------------------------------------------------------------

    /**
     * HLS 下载主流程:
     *  1. 如果 state.segments 非空(resume)→ 跳过 fetchAndParse,直接用已保存的 segments
     *  2. 否则 fetchAndParse → 写 state.segments → 持久化
     *  3. 并发下载全部 segment(跳过已完成的)
     *  4. video / audio 段分别 cat 成 combined.m4s / combined_audio.m4s
     *  5. 删除分段 .part
     */
    private suspend fun runHlsStream(
        taskDir: File,
        stateFile: File,
        state: TaskState,
        headers: Map<String, String>,
        onProgressLocal: (Long, Long, Long) -> Unit
    ): HlsResult {
        val preparation = coroutineContext[DownloadPreparation.Key]!!
        val playlistState = state.streams[0]

        // Step 1+2:已有 segments → 复用;没有就 fetchAndParse 一次,结果持久化。
        if (playlistState.segments.isNullOrEmpty()) {
            val playlistUrl = try { URL(playlistState.url) } catch (e: Throwable) {
                throw IOException("Invalid playlist URL: ${playlistState.url}")
            }
            // The playlist is fetched with the base httpClient, so applyTimeout does not change
            // its read timeout.
            val result = M3U8Parser.fetchAndParse(playlistUrl, headers, { request ->
                withDownloadResponse(httpClient, request) { resp ->
                    if (!resp.isSuccessful) throw IOException("Playlist HTTP ${resp.code}")
                    resp.body?.string() ?: throw IOException("Empty playlist body")
                }
            })
            playlistState.segments = buildHlsSegments(result)
            // HLS fragments are saved with the .m4s extension.
            playlistState.inferredExt = "m4s"
            // The parsed segment list is saved before any download starts, so a resume reuses it
            // and skips fetching the playlist again.
            state.save(stateFile)
        }

        val hlsSegments = checkNotNull(playlistState.segments) { "HLS segments missing after parse" }

        val segmentsLock = Any()
        var lastDiskCheckBytes = 0L
        var lastEmitMs = 0L
        var lastEmitBytes = 0L

        // 节流的总进度上报;任一段大小未知时 total 报 -1。
        fun emitAggregate() {
            if (!preparation.isPrepared) return
            val (written, total) = synchronized(segmentsLock) {
                val w = hlsSegments.sumOf { it.writtenBytes }
                // One segment of unknown size makes the total unknown (-1). An init segment, when
                // present, always causes this.
                val t = if (hlsSegments.any { it.endByte < 0 }) -1L else hlsSegments.sumOf { it.expectedBytes }
                w to t
            }
            if (written - lastDiskCheckBytes >= DISK_CHECK_INTERVAL_BYTES) {
                lastDiskCheckBytes = written
                diskFloorCheck(taskDir)
            }
            val now = System.currentTimeMillis()
            if (now - lastEmitMs >= PROGRESS_EMIT_INTERVAL_MS) {
                val elapsed = now - lastEmitMs
                val speed = if (elapsed > 0) maxOf(0L, (written - lastEmitBytes) * 1000 / elapsed) else 0L
                onProgressLocal(written, total, speed)
                lastEmitMs = now
                lastEmitBytes = written
                state.save(stateFile)
            }
        }

        // 只按大小已知的段(endByte >= 0)估算总字节。
        val diskCheckTotal = synchronized(segmentsLock) {
            // The preflight covers only estimated video sizes, so init and audio segments are not
            // counted.
            hlsSegments.filter { it.endByte >= 0 }.sumOf { it.expectedBytes }
        }
        // 已存在的 segment .part 算进 alreadyHave,resume 时不重复要求空间。
        val diskCheckHave = run {
            var have = 0L
            for (seg in hlsSegments) {
                val f = File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index))
                if (f.exists()) have += f.length()
            }
            have
        }
        preflightDiskCheck(taskDir, diskCheckTotal, diskCheckHave)
        coroutineScope {
            // One coroutine is launched per segment, but the semaphore lets only 4 download at
            // once. One segment failing cancels all the others through coroutineScope.
            val permits = Semaphore(HLS_DOWNLOAD_PARALLELISM)
            hlsSegments.forEach { seg ->
                launch(Dispatchers.IO) {
                    permits.withPermit {
                        downloadHlsSegment(taskDir, seg, headers, segmentsLock) { emitAggregate() }
                    }
                }
            }
        }

        val combinedBytes = synchronized(segmentsLock) { hlsSegments.sumOf { it.writtenBytes } }
        if (combinedBytes == 0L) throw IOException("Empty HLS download")

        // Emit the final totals in case the last bytes arrived within the throttle interval.
        preparation.markPrepared()
        // This frame is sent without the throttle and reports the bytes actually received as the
        // total, replacing any estimate.
        onProgressLocal(combinedBytes, combinedBytes, 0L)

        // video 与 audio 分开 cat(用 isAudio 区分,不靠 index 范围假设)。
        val videoSegments = hlsSegments.filter { !it.isAudio }
        val audioSegments = hlsSegments.filter { it.isAudio }
        val videoFile = File(taskDir, "combined.m4s")
        catHlsSegments(taskDir, videoSegments, videoFile)
        val audioFile = if (audioSegments.isNotEmpty()) {
            val af = File(taskDir, "combined_audio.m4s")
            catHlsSegments(taskDir, audioSegments, af)
            af
        } else null

        // 删除分段 .part,只留合并产物。
        hlsSegments.forEach { seg ->
            File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index)).delete()
        }

        return HlsResult(videoFile, audioFile)
    }

    /**
     * 从 fetchAndParse 的结果拼出 SegmentState 列表。顺序固定为「video 先 / audio 后」,
     * index 在 video+audio 间连续递增,isAudio 区分归属。video 段按 bandwidth × duration 估算大小
     * (供 HLS preflight 累加);估算不出(bandwidth ≤ 0 或 duration ≤ 0)时 endByte 留 -1。
     */
    private fun buildHlsSegments(result: M3U8Parser.FetchResult): List<SegmentState> {
        fun estimate(bytesPerSec: Long, durationSec: Double): Long {
            if (bytesPerSec <= 0 || durationSec <= 0.0) return -1L
            return (bytesPerSec * durationSec).toLong()
        }

        val out = ArrayList<SegmentState>()
        // BANDWIDTH is in bits per second, so it is divided by 8. For example, 4,000,000 bit/s is
        // 500,000 B/s; a 6 s segment is then estimated at 3,000,000 bytes, giving endByte
        // 2,999,999.
        val bitrate = if (result.bandwidth > 0) (result.bandwidth.toLong() / 8) else 0L
        result.initSegmentUrl?.let { init ->
            out.add(SegmentState(out.size, 0L, -1L, 0L, init.toString(), false))
        }
        for (seg in result.segments) {
            val estimated = estimate(bitrate, seg.durationSec)
            // Indices run on across video and audio, so every segment has its own file name under
            // the "playlist" key. Init and audio segments always have an unknown size (-1).
            out.add(SegmentState(out.size, 0L, if (estimated > 0) estimated - 1 else -1L, 0L, seg.url.toString(), false))
        }
        result.audioInitSegmentUrl?.let { init ->
            out.add(SegmentState(out.size, 0L, -1L, 0L, init.toString(), true))
        }
        for (seg in result.audioSegments.orEmpty()) {
            out.add(SegmentState(out.size, 0L, -1L, 0L, seg.url.toString(), true))
        }
        return out
    }

    /**
     * HLS 单段下载。已完成的段跳过,直接 fire 一次 onProgress:
     *
     *  * 有 endByte:本地文件字节数 ≥ expectedBytes 视为完成。
     *  * endByte=-1(大小未知):本地文件存在且非空视为完成。
     *
     * 网络失败按 [withSegmentRetry] 整段重试。
     */
    private suspend fun downloadHlsSegment(
        taskDir: File,
        seg: SegmentState,
        headers: Map<String, String>,
        segmentsLock: Any,
        onProgressLocal: () -> Unit
    ) {
        val segFile = File(taskDir, segmentFileName(STREAM_KEY_PLAYLIST, seg.index))
        // Bytes go to a .tmp file that takes the segment's name only once its body is complete, so
        // an interrupted segment never counts as done below.
        val tmpFile = File(taskDir, segFile.name + ".tmp")
        val urlStr = seg.url ?: throw IllegalStateException("HLS segment ${seg.index} missing url")
        val alreadyComplete = synchronized(segmentsLock) {
            // A segment of known size counts as done once its file reaches the estimate. A segment
            // of unknown size counts as done once its file is non-empty.
            segFile.exists() && if (seg.endByte >= 0) segFile.length() >= seg.expectedBytes else segFile.length() > 0
        }
        if (alreadyComplete) {
            synchronized(segmentsLock) { seg.writtenBytes = if (seg.endByte >= 0) seg.expectedBytes else segFile.length() }
            onProgressLocal()
            return
        }

        val preparation = coroutineContext[DownloadPreparation.Key]!!
        withSegmentRetry("hls seg ${seg.index}") {
            val builder = Request.Builder().url(urlStr)
            headers.forEach { (k, v) -> builder.header(k, v) }
            withDownloadResponse(effectiveClient, builder.build()) { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty response body")
                synchronized(segmentsLock) { seg.writtenBytes = 0 }
                // HLS segments are never resumed with Range. Each attempt truncates the file and
                // resets writtenBytes, so a retry counts from zero. These segments have no stall
                // watchdog; a stuck read ends only through the read timeout.
                RandomAccessFile(tmpFile, "rw").use { raf ->
                    raf.setLength(0)
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            if (n == 0) continue
                            raf.write(buffer, 0, n)
                            preparation.markPrepared()
                            synchronized(segmentsLock) { seg.writtenBytes = seg.writtenBytes + n }
                            onProgressLocal()
                        }
                    }
                }
                if (!tmpFile.renameTo(segFile)) throw IOException("Failed to rename ${tmpFile.name} → ${segFile.name}")
            }
        }
    }

    /**
     * 单段大小探测:先 HEAD,拿不到再发一次 bytes=0-0 Range GET:
     *  * 206 Partial → Content-Range 总字节 + supportsRange=true
     *  * 200 Full → Content-Length 字节 + supportsRange=false
     *
     * URL 无效或请求失败时返回 null。
     */
    private suspend fun probeHlsSegmentSize(url: String, headers: Map<String, String>): ProbeResult? {
        // A URL that cannot be parsed returns null before any request is made.
        val parsedUrl = try { URL(url) } catch (e: Throwable) { return null }
        headProbe(url, headers)?.let { return it }
        val builder = Request.Builder().url(parsedUrl)
        builder.header("Range", "bytes=0-0")
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.build()
        return try {
            withDownloadResponse(effectiveClient, request) { resp ->
                if (!resp.isSuccessful) null
                else {
                    val isPartial = resp.code == 206
                    var totalBytes = -1L
                    if (isPartial) {
                        parseContentRangeTotal(resp.header("Content-Range"))?.let { totalBytes = it }
                    } else {
                        resp.header("Content-Length")?.toLongOrNull()?.let { totalBytes = it }
                    }
                    if (totalBytes <= 0) null
                    else ProbeResult(totalBytes, isPartial, resp.header("Content-Type"))
                }
            }
        } catch (e: IOException) { null }
    }

    private fun catHlsSegments(taskDir: File, segments: List<SegmentState>, streamPartFile: File) {
        // 共用 catSegments 实现,key="playlist" 匹配 segmentFileName。
        catSegments(taskDir, STREAM_KEY_PLAYLIST, segments, streamPartFile)
    }

    // ---------------------------------------------------------------------------------------
    // Request building + response handling.
    // ---------------------------------------------------------------------------------------

    private fun buildDownloadRequest(
        stream: StreamState,
        headers: Map<String, String>,
        resumeFromBytes: Long
    ): Request {
        val builder = Request.Builder().url(stream.url)
        // With 0 bytes on disk no Range header is sent. The caller decides between resuming and
        // restarting from whether the answer is a 206.
        if (resumeFromBytes > 0) {
            builder.header("Range", "bytes=${resumeFromBytes}-")
        }
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder.build()
    }

    /**
     * Executes [request] and hands the open response to [consume]. The call is cancelled as soon
     * as the surrounding job starts cancelling, so a blocked read is released; an IOException
     * caused by that cancellation surfaces as the coroutine's cancellation instead.
     */
    @OptIn(InternalCoroutinesApi::class)
    private suspend inline fun <T> withDownloadResponse(
        client: OkHttpClient,
        request: Request,
        consume: (Response) -> T
    ): T {
        val context = coroutineContext
        context.ensureActive()
        val call = client.newCall(request)
        val cancellation: (Throwable?) -> Unit = { call.cancel() }
        // Registered with onCancelling = true, so the OkHttp call is cancelled as soon as the job
        // starts cancelling, not when it finishes. That releases a read that is blocked inside
        // consume; without it, a cancel would wait until the next read returned or the read
        // timeout fired.
        val handle = context[Job]!!.invokeOnCompletion(onCancelling = true, handler = cancellation)
        try {
            return call.execute().use { response ->
                context.ensureActive()
                val result = consume(response)
                context.ensureActive()
                result
            }
        } catch (e: IOException) {
            // A call cancelled by the handler above fails with an IOException. ensureActive turns
            // that into a CancellationException, so withSegmentRetry rethrows it at once instead
            // of logging it and backing off. Genuine network errors on a live job still surface as
            // IOException.
            context.ensureActive()
            throw e
        } finally {
            // Every request adds a handler to a job that may live for the whole download.
            // Disposing it here keeps finished calls from piling up as handlers and from being
            // cancelled again later.
            handle.dispose()
        }
    }

    // ---------------------------------------------------------------------------------------
    // Per-id progress + job lifecycle.
    // ---------------------------------------------------------------------------------------

    private fun launchDownload(
        id: String,
        strategy: String,
        onError: (String, String) -> Unit,
        block: suspend (DownloadPreparation) -> Unit
    ) {
        val preparation = DownloadPreparation(preparationTimeoutMs)
        val active = synchronized(foregroundLock) {
            // Inside the inline synchronized block, return exits launchDownload itself. A second
            // start for a running id launches nothing and still holds the lock when it returns. A
            // run that cancel() stopped may still be writing the task's files: the new run waits
            // for it to end before it starts.
            val previous = activeJobs[id]?.also {
                if (it.preparation.timedOut) throw DownloadPreparationTimeoutException()
                if (!it.job.isCancelled) {
                    Log.d(TAG, "[$strategy] id=$id already active, ignoring")
                    return
                }
            }
            // The job starts LAZY so that it is in activeJobs, has its completion handler and has
            // been counted by the foreground service before any download code runs. A job that
            // failed instantly would otherwise complete before it was registered.
            val job = scope.launch(preparation, start = CoroutineStart.LAZY) {
                val failure = try {
                    previous?.job?.join()
                    block(preparation)
                    null
                } catch (error: Throwable) {
                    // A failure raised while the job is active is reported, as ERR_UNKNOWN when
                    // classifyError gives it no code. Only failures raised after the job began
                    // cancelling are dropped, and the cancellation that markPrepared throws once
                    // the timer has claimed the timeout. A cancel() or a preparation timeout,
                    // which already sent ERR_PREPARATION_TIMEOUT, therefore produces no second
                    // error report.
                    if (coroutineContext.isActive && error !is CancellationException) error else null
                }
                if (failure != null) {
                    try {
                        onError(failure.message ?: failure.javaClass.simpleName, classifyError(failure) ?: "ERR_UNKNOWN")
                    } catch (callbackError: Throwable) {
                        Log.w(TAG, "unable to report [$strategy] id=$id", callbackError)
                    }
                }
            }
            ActiveDownload(job, preparation).also { activeJobs[id] = it }
        }

        // Preparation timer: reports a timeout if the download hasn't become prepared in time.
        val timeoutJob = scope.launch(Dispatchers.Default) {
            try {
                delay(preparationTimeoutMs)
            } catch (e: CancellationException) {
                return@launch
            }
            expirePreparation(id, preparation, onError)
        }

        active.job.invokeOnCompletion {
            preparation.finish()
            timeoutJob.cancel()
            synchronized(foregroundLock) {
                // The entry is compared by identity so that an old job finishing late never
                // removes a newer run registered under the same id.
                if (activeJobs[id] === active) activeJobs.remove(id)
            }
            syncForegroundService()
        }
        // Publish the task to the foreground service before the LAZY job starts.
        syncForegroundService()
        active.job.start()
    }

    internal fun expirePreparation(
        id: String,
        preparation: DownloadPreparation,
        onError: (String, String) -> Unit
    ) {
        val active = synchronized(foregroundLock) {
            val current = activeJobs[id] ?: return
            // A timer from an earlier run of this id is ignored because its preparation is no
            // longer the current one. claimTimeout decides between the timeout and a normal
            // finish, and only the winner reports.
            if (current.preparation !== preparation || !preparation.claimTimeout()) return
            Log.w(TAG, "[preparation] id=$id timed out")
            try {
                onError(
                    "media download preparation timed out",
                    DOWNLOAD_PREPARATION_TIMEOUT_CODE
                )
            } catch (reportError: Throwable) {
                Log.w(TAG, "unable to report preparation timeout", reportError)
            }
            current
        }
        // The job is cancelled outside foregroundLock. Its catch block then sees an inactive
        // context and does not call onError a second time.
        active.job.cancel()
    }

    /**
     * Cancel a download: its job is cancelled, which also cancels any in-flight OkHttp call, and
     * leaves the active table when it ends. If deleteCache==true the whole task directory is removed
     * and the id's keep-alive mark is dropped.
     */
    fun cancel(id: String, deleteCache: Boolean) {
        // The entry stays until the job's completion handler removes it, so a start for the same
        // id that comes meanwhile waits for this job instead of running beside it.
        val active = synchronized(foregroundLock) { activeJobs[id] }
        active?.job?.cancel()
        if (deleteCache) {
            taskDirFor(id).deleteRecursively()
            synchronized(foregroundLock) { keepAliveSet.remove(id) }
        }
        syncForegroundService()
    }

    /**
     * Mark an id as keep-alive. Marked ids count toward the foreground service's task count
     * alongside active downloads.
     */
    fun keepAlive(id: String) {
        synchronized(foregroundLock) { keepAliveSet.add(id) }
        syncForegroundService()
    }

    /** Remove a keep-alive registration. Safe to call for ids that were never marked. */
    fun releaseKeepAlive(id: String) {
        synchronized(foregroundLock) { keepAliveSet.remove(id) }
        syncForegroundService()
    }

    private fun syncForegroundService() {
        DownloadForegroundService.sync(appContext) {
            // The union counts an id that is both downloading and kept alive only once.
            synchronized(foregroundLock) { (activeJobs.keys union keepAliveSet).size }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Disk-space checks.
    // ---------------------------------------------------------------------------------------

    /** Free bytes on the volume hosting [dir], or -1 when StatFs cannot read stats. */
    private fun availableSpace(dir: File): Long = try {
        StatFs(dir.path).availableBytes
    } catch (t: Throwable) { -1L }

    /**
     * Refuse to start if the download exceeds available space + safety margin. Already-written
     * part bytes count as resumable, not as new space required.
     */
    private fun preflightDiskCheck(taskDir: File, totalExpected: Long, alreadyDownloaded: Long) {
        if (totalExpected <= 0) return
        val free = availableSpace(taskDir)
        if (free < 0) return
        // For example, with 2 GiB expected and 0.5 GiB already on disk, 1.5 GiB remains. With the
        // 500 MiB margin, the download needs at least 2 GiB free. Unknown free space (-1) skips
        // the check.
        val remaining = (totalExpected - alreadyDownloaded).coerceAtLeast(0)
        if (remaining + DISK_SPACE_SAFETY_MARGIN > free) {
            val needGb = String.format(Locale.US, "%.1f", remaining / 1_073_741_824.0)
            val freeGb = String.format(Locale.US, "%.1f", free / 1_073_741_824.0)
            Log.w(TAG, "[preflight] REJECT dir=${taskDir.name} remaining=$remaining free=$free")
            throw InsufficientSpaceException(
                "存储空间不足，需约 $needGb GB，当前可用 $freeGb GB"
            )
        }
    }

    /**
     * Runtime floor re-check during a download: throws once free space drops below
     * [LOW_DISK_FLOOR]. Unknown free space (-1) is ignored.
     */
    private fun diskFloorCheck(taskDir: File) {
        val free = availableSpace(taskDir)
        // Only known free space below 300 MiB rejects the download; -1 passes.
        if (free in 0 until LOW_DISK_FLOOR) {
            Log.w(TAG, "[diskFloor] REJECT dir=${taskDir.name} free=$free")
            throw InsufficientSpaceException("存储空间不足")
        }
    }

    // ---------------------------------------------------------------------------------------
    // Task directory + cached result.
    // ---------------------------------------------------------------------------------------

    /** Task directory: {@code cacheDir/runtime/downloads/{id}/}. */
    private fun taskDirFor(id: String): File =
        File(File(File(appContext.cacheDir, "runtime"), "downloads"), id)

    private fun resultFileFor(id: String): File = File(taskDirFor(id), "result.json")

    private fun saveResult(id: String, result: CachedResult) {
        try {
            val json = JSONObject().apply {
                put("videoPath", result.videoPath)
                put("videoExt", result.videoExt ?: JSONObject.NULL)
                put("audioPath", result.audioPath ?: JSONObject.NULL)
                put("audioExt", result.audioExt ?: JSONObject.NULL)
                put("contentType", result.contentType ?: JSONObject.NULL)
            }
            // result.json is written before onComplete, and state.json is deleted only after
            // onComplete.
            resultFileFor(id).writeText(json.toString())
        } catch (t: Throwable) {
            // Persistence is best-effort; the live callback already saw the result.
            Log.w(TAG, "[result] save failed id=$id: ${t.message}")
        }
    }

    /**
     * 检查 result.json 是否存在 AND 指向的文件还在磁盘上;缺一则返回 null。
     */
    internal fun loadResultIfValid(id: String): CachedResult? {
        val file = resultFileFor(id)
        if (!file.exists()) return null
        return try {
            val json = JSONObject(file.readText())
            // optString gives "" for a missing key, which is treated the same as no path. A value
            // saved as JSON null is JSONObject.NULL, not a String (optString would give "null"), so
            // it reads back as null.
            val videoPath = json.optString("videoPath").takeIf { it.isNotBlank() } ?: return null
            if (!File(videoPath).exists()) return null
            val audioPath = (json.opt("audioPath") as? String)?.takeIf { it.isNotBlank() }
            if (audioPath != null && !File(audioPath).exists()) return null
            CachedResult(
                videoPath,
                (json.opt("videoExt") as? String)?.takeIf { it.isNotBlank() },
                audioPath,
                (json.opt("audioExt") as? String)?.takeIf { it.isNotBlank() },
                (json.opt("contentType") as? String)?.takeIf { it.isNotBlank() }
            )
        } catch (t: Throwable) {
            Log.w(TAG, "[result] load failed id=$id: ${t.message}")
            null
        }
    }

}
