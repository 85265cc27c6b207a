package king

import androidx.core.splashscreen.SplashScreen
import com.bravilin.king.downloader.ui.activity.SplashActivity

/** Keeps the splash screen up while the start-up data loads. */
class SplashKeepCondition(private val activity: SplashActivity) : SplashScreen.KeepOnScreenCondition {
    override fun shouldKeepOnScreen() = activity.mainViewModel.loading
}
