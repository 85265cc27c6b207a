package expo.modules.backgrounddownloader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// HLS segment fan-out. A probe job is launched alongside the segment
// runners; every segment is then run in parallel (at most 4 at once on
// the IO pool). Once all segment runners have finished, the probe job
// is cancelled.
internal suspend fun runHlsStream(
  scope: CoroutineScope,
  segments: MutableList<SegmentState>,
  segmentsLock: Any,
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
    // Probe job runs alongside the segment fan-out; its probes are
    // children of the launched job so cancelling it stops them too.
    // Launched, not awaited: probes overlap the segment downloads instead of delaying them.
    val probeJobHandle = scope.launch {
        probeJob(this, segmentsLock, segments, coordinator, headers, preparation, lastDiskCheckBytes, taskDir, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath)
    }

    // At most 4 segments download at once on the IO pool.
    val hlsContext = Dispatchers.IO.limitedParallelism(DownloadCoordinator.HLS_DOWNLOAD_PARALLELISM)
    segments.map { seg ->
        scope.async(hlsContext) {
            runHlsSegment(coordinator, taskDir, seg, headers, segmentsLock, preparation, lastDiskCheckBytes, lastEmitAt, lastWrittenSum, onProgressLocal, state, statePath, segments)
        }
    }.awaitAll()

    // Reached only after every segment runner returns; any probes still pending are then cancelled
    // as children of this job.
    probeJobHandle.cancel()
}
