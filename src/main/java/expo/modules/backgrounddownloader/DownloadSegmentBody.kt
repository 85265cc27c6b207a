/*
 * Resumes one byte range of a ranged download by appending to whatever part of the segment file is
 * already on disk. It requests only the missing bytes and writes them in 64 KiB chunks, marking
 * the preparation and passing each chunk's size to onWriteDelta. While stallReissues is below
 * MAX_STALL_REISSUES, throughput is measured in time windows, and a window that is too slow aborts
 * with SegmentStalledException. Cancellation is tied to the OkHttp call, and I/O errors caused by
 * it surface as cancellation.
 */
package expo.modules.backgrounddownloader

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Resumes a ranged segment download into [segFile], appending from the file's current length.
 *
 * While [stallReissues] is below 8, throws [SegmentStalledException] when a 10 s window
 * delivers less than 1 MiB. Each written chunk is reported through [onWriteDelta].
 */
@OptIn(InternalCoroutinesApi::class)
internal suspend fun downloadSegmentBody(
    segFile: File,
    seg: SegmentState,
    streamState: StreamState,
    coordinator: DownloadCoordinator,
    headers: Map<String, String>,
    stallReissues: Int,
    preparation: DownloadPreparation,
    onWriteDelta: (Long) -> Unit
) {
    RandomAccessFile(segFile, "rw").use { raf ->
        val already = raf.length()
        // Example: with startByte 1000 and 500 bytes already on disk, start is 1500, so the
        // request asks for bytes=1500-endByte and writing resumes at file offset 500.
        val start = seg.startByte + already

        raf.seek(already)

        val builder = Request.Builder()
            .url(streamState.url)
            .header("Range", "bytes=$start-${seg.endByte}")
        headers.forEach { (k, v) -> builder.header(k, v) }
        val request = builder.build()

        val context = coroutineContext
        context.ensureActive()
        val call = coordinator.effectiveClient.newCall(request)
        // Cancel the in-flight call as soon as the job is cancelled
        val handle = context[Job]!!.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            call.execute().use { resp ->
                context.ensureActive()
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} on seg ${seg.index}")
                val body = resp.body ?: throw IOException("Empty body on seg ${seg.index}")
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var bytesSinceCheck = 0L
                    var windowStart = SystemClock.elapsedRealtime()
                    // Once the reissue count reaches the limit, stall checks are skipped and the
                    // segment is read to completion however slowly.
                    val stallDetectionEnabled = stallReissues < DownloadCoordinator.MAX_STALL_REISSUES

                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) {
                            coroutineContext.ensureActive()
                            raf.write(buf, 0, n)
                            preparation.markPrepared()
                            onWriteDelta(n.toLong())
                            if (stallDetectionEnabled) {
                                bytesSinceCheck += n
                                val now = SystemClock.elapsedRealtime()
                                val elapsedMs = now - windowStart
                                // A window is evaluated only when a chunk arrives, and its byte
                                // total includes the chunk that closed it.
                                if (elapsedMs >= DownloadCoordinator.STALL_WINDOW_MS) {
                                    if (bytesSinceCheck < DownloadCoordinator.STALL_MIN_BYTES_PER_WINDOW) {
                                        throw SegmentStalledException("seg ${seg.index}", bytesSinceCheck, elapsedMs)
                                    }
                                    bytesSinceCheck = 0
                                    windowStart = now
                                }
                            }
                        }
                    }
                }
                context.ensureActive()
            }
        } catch (e: IOException) {
            // An I/O error caused by cancellation surfaces as cancellation
            context.ensureActive()
            throw e
        } finally {
            handle.dispose()
        }
    }
}
