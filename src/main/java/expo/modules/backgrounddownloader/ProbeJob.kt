/*
 * Probes the segments that still need it in parallel and waits for every probe to finish. While
 * the task's total size is unknown, each finished probe recomputes a size estimate from all
 * segments, then stores it, saves the state and pushes a progress update. After its probe, an
 * evicted segment with no bytes written is put back into range mode.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

// Probes every segment that has no range support and whose size is
// still unknown (`endByte < 0`) or not yet fully written. At most 8
// probes run at once on the IO pool; the segment list is filtered
// under `segmentsLock`.
internal suspend fun probeJob(
  scope: CoroutineScope,
  segmentsLock: Any,
  segments: MutableList<SegmentState>,
  coordinator: DownloadCoordinator,
  headers: Map<String, String>,
  preparation: DownloadPreparation,
  lastDiskCheckBytes: Ref.LongRef,
  taskDir: File,
  lastEmitAt: Ref.LongRef,
  lastWrittenSum: Ref.LongRef,
  onProgressLocal: (Long, Long, Long) -> Unit,
  state: TaskState,
  statePath: File
) {
    val probeContext = Dispatchers.IO.limitedParallelism(DownloadCoordinator.HLS_PROBE_PARALLELISM)
    // The filter copies the matching segments into a new list, so segments added or changed after
    // this point are not probed in this run.
    val needsProbe = synchronized(segmentsLock) {
        segments.filter { seg ->
            !seg.supportsRange && (seg.endByte < 0L || seg.writtenBytes < seg.expectedBytes)
        }
    }

    needsProbe.map { seg ->
        scope.async(probeContext) {
            // The probe's progress callback is ignored; only the fields it sets on `seg` are used
            // below.
            coordinator.probeSegment(seg, headers) { _, _ -> }
            // Once a positive total has been stored, later probes skip this block.
            if (state.knownTotalBytes <= 0L) {
                val aggregate = synchronized(segmentsLock) {
                    // Segments with a known end count their expected size, and the others count
                    // what has been written so far. For example, expected 100 plus 40 written
                    // gives 140.
                    segments.sumOf { if (it.endByte >= 0L) it.expectedBytes else it.writtenBytes }
                }
                // A zero sum leaves the total unknown, so the next finished probe tries again.
                if (aggregate > 0L) {
                    state.knownTotalBytes = aggregate
                    markStateDirty(lastEmitAt, 0L, taskDir, state, statePath)
                    // `force = true` sends the new total to the listener at once.
                    maybeEmit(preparation, lastDiskCheckBytes, statePath, lastEmitAt, segmentsLock, lastWrittenSum, onProgressLocal, segments, state, aggregate, force = true)
                }
            }
            if (seg.evicted && seg.writtenBytes == 0L) {
                seg.supportsRange = true
                seg.evicted = false
            }
        }
    }.awaitAll()
}
