/*
 * Downloads every stream of the task at the same time, one child coroutine per index of
 * `state.streams`, and returns the results in stream order once all have finished.
 */
package expo.modules.backgrounddownloader

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.startMultiResults(
  coordinator: DownloadCoordinator,
  taskDir: File,
  statePath: File,
  state: TaskState,
  headers: Map<String, String>,
  aggregateLock: Any,
  perStreamSnapshot: LongArray,
  preparation: DownloadPreparation,
  onProgress: (Long, Long, Long) -> Unit,
  lastAggEmitAt: Ref.LongRef
): List<StreamResult> = state.streams
        .withIndex()
        .map { (idx, _) ->
            async {
                // Only the index is passed; `awaitAll` rethrows the first failure from any stream.
                startMultiStream(coordinator, taskDir, statePath, state, idx, headers, aggregateLock, perStreamSnapshot, preparation, onProgress, lastAggEmitAt)
            }
        }
        .awaitAll()
