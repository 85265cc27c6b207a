package expo.modules.backgrounddownloader

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Runs [block] for one download. A preparation timeout expires the preparation, a cancellation
 * is only logged, and any other failure is reported through [onError] if [DownloadPreparation.finish]
 * allows it.
 */
internal suspend fun DownloadCoordinator.runDownloadJob(
    id: String,
    preparation: DownloadPreparation,
    strategy: String,
    onError: (message: String, errorType: String) -> Unit,
    block: suspend (DownloadPreparation) -> Unit
) {
    try {
        block(preparation)
    } catch (e: DownloadPreparationTimeoutException) {
        expirePreparation(id, preparation, onError)
    } catch (e: CancellationException) {
        Log.d("BgDownloader", "[$strategy] id=$id cancelled")
    } catch (e: Throwable) {
        // onError runs only when finish() returns true.
        if (preparation.finish()) {
            val label = "[$strategy] id=$id failed: ${e.message}"
            Log.w("BgDownloader", label, e)
            onError(e.message ?: e.javaClass.simpleName, DownloadCoordinator.classifyError(e))
        }
    }
}
