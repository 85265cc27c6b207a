/*
 * Downloads one segment of a chunked stream, adding each reported byte count to that segment's
 * writtenBytes under the progress lock, then requesting an aggregate progress emission over all
 * segments.
 */
package expo.modules.backgrounddownloader

import kotlin.jvm.internal.Ref

internal class RunChunkedStreamSegment(
  private val coordinator: DownloadCoordinator,
  private val taskDir: java.io.File,
  private val stream: StreamState,
  private val seg: SegmentState,
  private val headers: Map<String, String>,
  private val progressLock: Any,
  private val preparation: DownloadPreparation,
  private val lastDiskCheckBytes: Ref.LongRef,
  private val lastEmitAt: Ref.LongRef,
  private val lastWrittenSum: Ref.LongRef,
  private val onProgressLocal: (Long, Long, Long) -> Unit,
  private val total: Long,
  private val state: TaskState,
  private val statePath: java.io.File,
  private val segments: List<SegmentState>
) {
  suspend fun run() {
    // The increment is guarded by progressLock because sibling segments run in parallel and share
    // this lock and the counters passed to the emitter.
    coordinator.downloadSegment(taskDir, stream, seg, headers) { written ->
      synchronized(progressLock) { seg.writtenBytes += written }
      DownloadCoordinator.emitChunkedAggregate(
        preparation, progressLock, lastDiskCheckBytes, coordinator, taskDir, lastEmitAt, lastWrittenSum,
        onProgressLocal, total, state, statePath, segments
      )
    }
  }
}
