/*
 * Probes one HLS segment's size over the network, records the result on that segment under the
 * shared segments lock, and then asks the coordinator to emit aggregate progress using the shared
 * counters passed in.
 */
package expo.modules.backgrounddownloader

import kotlin.jvm.internal.Ref

internal class HlsProbeJob(
  private val seg: SegmentState,
  private val coordinator: DownloadCoordinator,
  private val headers: Map<String, String>,
  private val segmentsLock: Any,
  private val preparation: DownloadPreparation,
  private val lastDiskCheckBytes: Ref.LongRef,
  private val taskDir: java.io.File,
  private val lastEmitAt: Ref.LongRef,
  private val lastWrittenSum: Ref.LongRef,
  private val onProgressLocal: (Long, Long, Long) -> Unit,
  private val state: TaskState,
  private val statePath: java.io.File,
  private val segments: List<SegmentState>
) {
  suspend fun run() {
    // A segment without a URL, or a probe that returns null, leaves the segment unchanged and
    // emits nothing.
    val segUrl = seg.url ?: return
    val probe = coordinator.probeHlsSegmentSize(segUrl, headers) ?: return
    synchronized(segmentsLock) {
      // endByte is inclusive, so startByte 0 and totalBytes 1000 give endByte 999.
      seg.endByte = seg.startByte + probe.totalBytes - 1
      seg.supportsRange = probe.supportsRange
    }
    DownloadCoordinator.emitHlsAggregate(
      preparation, segmentsLock, lastDiskCheckBytes, coordinator, taskDir, lastEmitAt, lastWrittenSum,
      onProgressLocal, state, statePath, segments
    )
  }
}
