package expo.modules.backgrounddownloader

import kotlinx.coroutines.delay

// Waits out the preparation's remaining time, then lets the coordinator expire it.
internal class LaunchDownloadTimer(
  private val preparation: DownloadPreparation,
  private val coordinator: DownloadCoordinator,
  private val id: String,
  private val onError: (String, String) -> Unit
) {
  /**
   * delay returns at once when remainingMs is zero or negative, so expiry then runs immediately.
   */
  suspend fun run() {
    delay(preparation.remainingMs())
    coordinator.expirePreparation(id, preparation, onError)
  }
}
