/*
 * Fetches one HLS segment from scratch into its file with a plain GET and streams the body in 64
 * KiB chunks. The segment's writtenBytes counter is shared under segmentsLock. It is zeroed first
 * and grows after each disk write. The preparation is marked and onProgressLocal runs after each
 * chunk. A handler on the coroutine's Job cancels the OkHttp call once cancellation begins. I/O
 * errors raised by that cancellation are turned back into cancellation.
 */
package expo.modules.backgrounddownloader

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/**
 * Downloads one HLS segment into [segFile], resetting its written byte count first and
 * reporting progress through [onProgressLocal] after each chunk written to disk.
 */
@OptIn(InternalCoroutinesApi::class)
internal suspend fun downloadHlsSegmentBody(
    segFile: File,
    segmentsLock: Any,
    segUrl: String,
    coordinator: DownloadCoordinator,
    seg: SegmentState,
    headers: Map<String, String>,
    preparation: DownloadPreparation,
    onProgressLocal: () -> Unit
) {
    // No Range header is sent, so any earlier partial file is discarded rather than resumed.
    if (segFile.exists()) segFile.delete()
    synchronized(segmentsLock) { seg.writtenBytes = 0 }
    val builder = Request.Builder().url(segUrl)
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
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} on HLS seg ${seg.index}")
            val body = resp.body ?: throw IOException("Empty body on HLS seg ${seg.index}")
            RandomAccessFile(segFile, "rw").use { raf ->
                raf.setLength(0)
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) {
                            coroutineContext.ensureActive()
                            raf.write(buf, 0, n)
                            preparation.markPrepared()
                            // The count grows only after the bytes are in the file, so progress
                            // reflects data already written.
                            synchronized(segmentsLock) { seg.writtenBytes += n.toLong() }
                            onProgressLocal()
                        }
                    }
                }
            }
            // A cancellation that arrives during the last read still fails the call instead of
            // letting it return normally.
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
