/*
 * Runs one stream through the coordinator's chunked-fallback runner and returns its result. Every
 * chunk callback from that stream updates the shared per-stream snapshot and then triggers a
 * combined progress emit.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * `perStreamSnapshot` needs at least three entries per stream, and `idx` chooses this stream's
 * three.
 */
internal suspend fun CoroutineScope.startMultiStream(
  coordinator: DownloadCoordinator,
  taskDir: File,
  statePath: File,
  state: TaskState,
  idx: Int,
  headers: Map<String, String>,
  aggregateLock: Any,
  perStreamSnapshot: LongArray,
  preparation: DownloadPreparation,
  onProgress: (Long, Long, Long) -> Unit,
  lastAggEmitAt: Ref.LongRef
): StreamResult {
    // Each stream owns three slots in the shared snapshot; store its
    // latest progress values there, then emit the combined progress.
    val onChunk: (Long, Long, Long) -> Unit = { downloaded, total, speed ->
        synchronized(aggregateLock) {
            // For example, stream 2 writes slots 6, 7 and 8. Holding `aggregateLock` means any
            // reader that takes the same lock sees all three values from one update together.
            perStreamSnapshot[idx * 3] = downloaded
            perStreamSnapshot[idx * 3 + 1] = total
            perStreamSnapshot[idx * 3 + 2] = speed
        }
        emitAggregate(
            preparation = preparation,
            aggregateLock = aggregateLock,
            onProgress = onProgress,
            lastAggEmitAt = lastAggEmitAt,
            state = state,
            perStreamSnapshot = perStreamSnapshot
        )
    }
    // The result comes straight from the coordinator; this function only adds the progress wiring.
    return coordinator.runStreamWithChunkedFallback(
        taskDir = taskDir,
        statePath = statePath,
        state = state,
        streamIndex = idx,
        headers = headers,
        onChunk = onChunk
    )
}
