/*
 * Keeps a foreground service with an ongoing download-count notification alive while a
 * caller-supplied counter reports active downloads. Callers use sync, which moves onto the main
 * looper. There it stops the running instance when the count is zero, refreshes that instance's
 * notification when one exists, or otherwise requests a start. sync and the running instance share
 * the companion fields. startPending blocks duplicate start requests until onStartCommand runs,
 * and timedOut stops restarts from the background after a timeout or a failed promotion.
 */
package expo.modules.backgrounddownloader

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class DownloadForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Last count shown; refreshNotification compares against it to skip identical updates.
   */
  private var notifiedCount: Int? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Turned off for good once notify throws SecurityException, so later refreshes do nothing.
   */
  private var notificationUpdatesAllowed = true

  @SuppressLint("WakelockTimeout")
  private fun retainCpu() {
    if (wakeLock != null) return
    try {
      wakeLock = getSystemService(PowerManager::class.java)?.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "dashen:download",
      )?.apply {
        // Not reference counted, so the single release in onDestroy frees it, and the timeout
        // frees it if the service lingers.
        setReferenceCounted(false)
        acquire(WAKE_LOCK_TIMEOUT_MS)
      }
    } catch (e: SecurityException) {
      Log.w(TAG, "unable to acquire download wake lock", e)
    }
  }

  override fun onDestroy() {
    if (currentService === this) currentService = null
    wakeLock?.takeIf { it.isHeld }?.release()
    wakeLock = null
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The requested start has arrived, so sync may request another once this instance is gone.
    startPending = false
    val count = activeCount?.invoke() ?: 0
    try {
      // Promotes before checking the count, because a start through startForegroundService must
      // reach startForeground even when the service is about to stop.
      startForeground(NOTIFICATION_ID, buildNotification(this, count))
      notifiedCount = count
    } catch (e: Exception) {
      Log.w(TAG, "unable to promote download foreground service", e)
      // Treated like a timeout so startIfNeeded does not retry from the background.
      timedOut = true
      stopDownloadService()
      return START_NOT_STICKY
    }

    // If downloads ended between sync and this call, count is 0 and the service stops right after
    // promotion.
    return if (count == 0 || timedOut) {
      stopDownloadService()
      START_NOT_STICKY
    } else {
      currentService = this
      retainCpu()
      START_STICKY
    }
  }

  override fun onTimeout(startId: Int) {
    handleForegroundTimeout()
  }

  override fun onTimeout(startId: Int, fgsType: Int) {
    handleForegroundTimeout()
  }

  private fun handleForegroundTimeout() {
    timedOut = true
    stopDownloadService()
  }

  private fun stopDownloadService() {
    if (currentService === this) currentService = null
    stopSelf()
  }

  private fun refreshNotification(count: Int) {
    // Example: shown 2, sync reports 2 again, nothing is posted; it reports 3, the notification is
    // rebuilt and notifiedCount becomes 3.
    if (!notificationUpdatesAllowed || notifiedCount == count) {
      return
    }
    try {
      // Without a notification manager the shown count stays unchanged.
      getSystemService(NotificationManager::class.java)
        ?.notify(NOTIFICATION_ID, buildNotification(this, count))
        ?: return
      notifiedCount = count
    } catch (e: SecurityException) {
      notificationUpdatesAllowed = false
      Log.w(TAG, "unable to refresh download notification", e)
    }
  }

  companion object {
    private const val TAG = "BgDownloader"
    private const val CHANNEL_ID = "dashen.downloader"
    private const val NOTIFICATION_ID = 1001
    private const val WAKE_LOCK_TIMEOUT_MS = 10_800_000L

    @Volatile
    var notificationDeepLink: String? = null
    private var activeCount: (() -> Int)? = null
    private var currentService: DownloadForegroundService? = null
    private var startPending = false
    private var timedOut = false
    private val mainHandler = Handler(Looper.getMainLooper())

    internal fun sync(context: Context, count: () -> Int) {
      // Posting to the main looper orders this with the service callbacks, which also run there,
      // so the shared companion fields are touched from one thread.
      mainHandler.post {
        activeCount = count
        val nextCount = count()
        val service = currentService
        when {
          nextCount == 0 -> service?.stopDownloadService()
          service != null -> service.refreshNotification(nextCount)
          // A start that was requested but not yet delivered is skipped; onStartCommand reads
          // activeCount itself when it runs.
          !startPending -> startIfNeeded(context)
        }
      }
    }

    private fun startIfNeeded(context: Context) {
      val intent = Intent(context, DownloadForegroundService::class.java)
      try {
        val process = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(process)
        // Importance at or below IMPORTANCE_FOREGROUND counts as foreground, which allows a plain
        // startService.
        val foreground = process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        if (timedOut && !foreground) return
        // startPending stays true only when the system returned a component, and only such a
        // request clears an earlier timeout.
        startPending = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foreground) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }) != null
        if (startPending) timedOut = false
      } catch (e: Exception) {
        Log.w(TAG, "unable to start download foreground service", e)
      }
    }

    private fun buildNotification(context: Context, count: Int): Notification {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel with an existing id does not duplicate it, so this runs on every
        // build.
        manager.createNotificationChannel(
          NotificationChannel(
            CHANNEL_ID,
            "下载",
            NotificationManager.IMPORTANCE_LOW,
          ).apply {
            description = "下载任务进度提示"
            setShowBadge(false)
          },
        )
      }

      val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setContentTitle("正在下载")
        .setContentText(if (count >= 1) "$count 个视频下载中" else "视频下载中")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setSilent(true)

      // Without a deep link the notification has no tap action; with one, the intent is limited to
      // this app's package.
      notificationDeepLink?.let { deepLink ->
        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
          `package` = context.packageName
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        builder.setContentIntent(
          PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
          ),
        )
      }

      return builder.build()
    }
  }
}
