/*
 * Tracks the deadline of one download preparation as a coroutine context element. Under a lock it
 * decides which outcome wins: prepared, finished or timed out. A timeout can be claimed only
 * before either of the others. Once it is claimed, markPrepared throws and finish returns false,
 * so the preparing code and the timeout path never both take over the same attempt.
 */
package expo.modules.backgrounddownloader

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

const val DOWNLOAD_PREPARATION_TIMEOUT_MS = 90_000L
const val DOWNLOAD_PREPARATION_TIMEOUT_CODE = "ERR_PREPARATION_TIMEOUT"

class DownloadPreparation(timeoutMs: Long) : AbstractCoroutineContextElement(Key) {
  /**
   * Measured on the monotonic clock, so wall-clock changes do not move it.
   */
  private val deadline = SystemClock.elapsedRealtime() + timeoutMs
  private val lock = Any()
  private var finished = false

  @Volatile
  var isPrepared = false
    private set

  @Volatile
  var timedOut = false
    private set

  fun remainingMs(): Long = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)

  fun markPrepared(): Boolean {
    // Unlocked fast path; the value is checked again inside the lock.
    if (isPrepared) return false
    synchronized(lock) {
      if (timedOut) throw CancellationException("download preparation timed out")
      if (isPrepared) return false
      if (remainingMs() == 0L) throw DownloadPreparationTimeoutException()
      isPrepared = true
      return true
    }
  }

  fun claimTimeout(): Boolean = synchronized(lock) {
    if (finished || isPrepared || timedOut) return false
    timedOut = true
    true
  }

  fun finish(): Boolean = synchronized(lock) {
    if (finished || timedOut) return false
    finished = true
    true
  }

  companion object Key : CoroutineContext.Key<DownloadPreparation>
}
