/*
 * Fans a chunked stream out into one RunChunkedStreamSegment per segment, runs them concurrently
 * on the coordinator's chunked dispatcher, and returns once all have finished. Every segment job
 * gets the same lock, counters, progress callback and full segment list, so progress is aggregated
 * across all of them.
 */
package expo.modules.backgrounddownloader

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal class RunChunkedStreamSegments(
  private val segments: List<SegmentState>,
  private val coordinator: DownloadCoordinator,
  private val taskDir: java.io.File,
  private val stream: StreamState,
  private val headers: Map<String, String>,
  private val progressLock: Any,
  private val preparation: DownloadPreparation,
  private val lastDiskCheckBytes: Ref.LongRef,
  private val lastEmitAt: Ref.LongRef,
  private val lastWrittenSum: Ref.LongRef,
  private val onProgressLocal: (Long, Long, Long) -> Unit,
  private val total: Long,
  private val state: TaskState,
  private val statePath: java.io.File
) {
  // Downloads all segments concurrently on the chunked dispatcher and waits for every one.
  suspend fun run(): List<Unit> = coroutineScope {
    // Inside coroutineScope, a failure in any segment cancels the others and is rethrown from run;
    // an empty list returns an empty result at once.
    segments.map { seg ->
      async(coordinator.chunkedDispatcher) {
        RunChunkedStreamSegment(
          coordinator,
          taskDir,
          stream,
          seg,
          headers,
          progressLock,
          preparation,
          lastDiskCheckBytes,
          lastEmitAt,
          lastWrittenSum,
          onProgressLocal,
          total,
          state,
          statePath,
          segments
        ).run()
      }
    }.awaitAll()
  }
}
