/*
 * Downloads one HLS segment through the coordinator, handing it the shared segments lock and a
 * callback that emits aggregate progress over all segments with the task's shared counters.
 */
package expo.modules.backgrounddownloader

import kotlin.jvm.internal.Ref

internal class RunHlsSegment(
  private val coordinator: DownloadCoordinator,
  private val taskDir: java.io.File,
  private val seg: SegmentState,
  private val headers: Map<String, String>,
  private val segmentsLock: Any,
  private val preparation: DownloadPreparation,
  private val lastDiskCheckBytes: Ref.LongRef,
  private val lastEmitAt: Ref.LongRef,
  private val lastWrittenSum: Ref.LongRef,
  private val onProgressLocal: (Long, Long, Long) -> Unit,
  private val state: TaskState,
  private val statePath: java.io.File,
  private val segments: List<SegmentState>
) {
  suspend fun run() {
    coordinator.downloadHlsSegment(
      taskDir,
      seg,
      headers,
      segmentsLock,
      {
        // Unlike the chunked path, no byte counting happens here; the callback only triggers the
        // aggregate emission.
        DownloadCoordinator.emitHlsAggregate(
          preparation, segmentsLock, lastDiskCheckBytes, coordinator, taskDir, lastEmitAt, lastWrittenSum,
          onProgressLocal, state, statePath, segments
        )
      }
    )
  }
}
