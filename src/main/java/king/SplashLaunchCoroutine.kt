package king

import android.content.Intent
import com.bravilin.king.downloader.ui.activity.MainActivity
import com.bravilin.king.downloader.ui.activity.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The start: loads the start-up data from the app server, then opens MainActivity in place of the
 * splash screen. [continuation] is unused (the Java callers pass null).
 */
class SplashLaunchCoroutine(
    private val activity: SplashActivity,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.mainViewModel.loadStartupData()
        activity.startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }
}
