package king

import com.bravilin.king.downloader.ui.activity.BindPhoneActivity

/**
 * The bind-phone screen's timed work; [id] 12 is the once-a-second tick of the SMS countdown. It
 * runs on the timer thread: at 0 the countdown starts over at 60, sending is allowed again and the
 * tick cancels itself; the buttons are refreshed on the UI thread.
 */
class SmsCountdownTask(private val activity: BindPhoneActivity, private val id: Int) : Runnable {
    override fun run() {
        if (id != 12) return
        activity.countdownSeconds--
        if (activity.countdownSeconds <= 0) {
            activity.countdownSeconds = 60
            activity.canRequestCode = true
            activity.countdownTask?.cancel(true)
            activity.countdownTask = null
        }
        activity.runOnUiThread { activity.updateButtonStates() }
    }
}
