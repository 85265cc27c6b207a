package king

import androidx.lifecycle.lifecycleScope
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.ui.activity.SplashActivity

/**
 * Agreeing stores the flag, starts the SDKs that wait for consent and goes on with the start;
 * disagreeing closes the app.
 */
class ProtocolAcceptListener(private val activity: SplashActivity) : ProtocolDialog.Listener {
    override fun onAccept() {
        AppPreferences.getInstance().putBoolean("AGREED_USER_PROTOCOL", true)
        (activity.application as KingApp).initSdks()
        BitmapViewUtils.launch(activity.lifecycleScope, null, SplashLaunchCoroutine(activity, null), 3)
    }

    override fun onReject() {
        activity.finish()
    }
}
