package example

import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appserver.AppServer
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.ui.activity.MainActivity
import com.bravilin.king.downloader.ui.activity.SplashActivity
import king.AppModule
import king.AppPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start, as a new user goes through it: KingApp is created, SplashActivity launched against a
 * local app server, the protocol dialog accepted and MainActivity reached; each screen that is
 * reached is printed with its visible texts. An example, run by the README's start command; not
 * part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(screen: String, root: View) = println("== $screen: ${texts(root).joinToString(" | ")}")

    @Test
    fun start() {
        AppServer(File("stubs/appserver/app-config.json")).use { server ->
            AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())

            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            show("SplashActivity, protocol dialog", dialog.window!!.decorView)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idleUntil { splash.isFinishing }

            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            show("MainActivity, Home tab", main.window.decorView)
            main.binding.tvBottomNavMine.performClick()
            idleUntil { true }
            show("MainActivity, Mine tab", main.window.decorView)
        }
    }
}
