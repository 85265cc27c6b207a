/*
 * Covers the launch path from SplashActivity to MainActivity with a local AppServer whose base URL
 * is stored before each test. On first launch the splash shows a consent dialog and sets up none
 * of the checked services. Accepting stores AGREED_USER_PROTOCOL, installs a crash handler,
 * records the device model, reloads stored download tasks and moves to MainActivity with the
 * server's config. Refusing finishes with no next screen. A stored consent skips the dialog even
 * with the server closed, and MainActivity's bottom tabs switch the ViewPager pages while swiping
 * stays off.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import appserver.AppServer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.ActivityLifecycleTracker
import king.AppConfig
import king.AppModule
import king.AppPreferences
import king.PayWayConfig
import king.VipConfig
import king.DownloadTask
import king.MediaDownloadServiceImpl
import com.bravilin.king.downloader.db.AppDatabase
import king.DependencyInjector
import king.DeviceInfoHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /**
     * The preferences file where the device model is written once consent is given.
     */
    private fun deviceInfo() = app.getSharedPreferences("device_info_file", Context.MODE_PRIVATE)

    /** Waits for the splash screen to hand over, and opens the screen that it started. */
    private fun reachMain(splash: SplashActivity): MainActivity {
        // Robolectric only records started activities, so reachMain waits for the splash to finish
        // and then builds the recorded intent into a real MainActivity.
        idleUntil { splash.isFinishing }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
    }

    @Test
    fun firstLaunchAsksForConsentAndStartsNoSdk() {
        // The handler in place before the screen opens, kept so that a later change can be
        // detected by identity.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.protocol_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(splash.isFinishing)
        // no crash report, no QQ setting, no activity tracker before consent
        assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertFalse(deviceInfo().contains("build_model"))
        // The tracker must not hold the splash as the foreground activity before consent.
        assertTrue(ActivityLifecycleTracker.foreground?.get() !== splash)
        assertTrue(downloadService().downloadTasks.isEmpty() && downloadService().tasks.isEmpty())
    }

    private fun downloadService() = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl

    @Test
    fun acceptingStoresTheFlagStartsTheSdksAndOpensHome() {
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Clears the model, so that the value read back later must come from the accept path.
        DeviceInfoHolder.INSTANCE.buildModel = null
        // The rows are inserted on a separate thread and joined before the splash starts, so both
        // exist when the service loads them.
        thread {
            val tasks = AppDatabase.Companion.getInstance(app).mediaTaskDao()
            // The status-1 task is the one expected back in the run queue; the status-10 one only
            // in the stored list.
            tasks.insert(DownloadTask(fileName = "left.mp4", status = 1))
            tasks.insert(DownloadTask(fileName = "done.mp4", status = 10))
        }.join()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }

        assertTrue(AppPreferences.getInstance().getBoolean("AGREED_USER_PROTOCOL"))
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() !== crashHandler)
        // Robolectric reports the build model as robolectric, so this stored value shows that the
        // device info was recorded.
        assertEquals("robolectric", deviceInfo().getString("build_model", null))
        // the download service loads its stored tasks and queues the unfinished one again
        val service = downloadService()
        idleUntil { service.tasks.isNotEmpty() }
        assertEquals(listOf("done.mp4", "left.mp4"), service.downloadTasks.map { it.fileName })
        assertEquals(listOf("left.mp4"), service.tasks.map { it.fileName })

        val main = reachMain(splash)
        val config = DependencyInjector.component().mainRepositoryProvider.get().appConfig!!
        // The config is compared with its VIP and pay parts reset to defaults, so only the two
        // tips from the stub are checked.
        assertEquals(AppConfig(reTip = "复制作品的分享链接，粘贴到上方输入框，即可提取其中的视频和图片。",
            mreTip = "复制主页的分享链接，粘贴到上方输入框，即可批量提取作品。"),
            config.copy(vipConfig = VipConfig(), payWayConfig = PayWayConfig()))
        assertEquals(0, main.binding.viewPager.currentItem)
        assertTrue(main.binding.tvBottomNavHome.isSelected)
        assertFalse(main.binding.tvBottomNavMine.isSelected)
        assertSame(main, ActivityLifecycleTracker.foreground?.get())
        // Restores the handler that accepting replaced, so that later tests start with the
        // original.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    @Test
    fun refusingClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { true }

        assertTrue(splash.isFinishing)
        assertFalse(AppPreferences.getInstance().getBoolean("AGREED_USER_PROTOCOL"))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun laterLaunchGoesStraightToHomeEvenWithTheServerDown() {
        AppPreferences.getInstance().putBoolean("AGREED_USER_PROTOCOL", true)
        // With the server closed the config request fails; home must still be reached, and
        // appConfig must stay null.
        server.close()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertNull(ShadowDialog.getLatestDialog())
        reachMain(splash)
        assertNull(DependencyInjector.component().mainRepositoryProvider.get().appConfig)
    }

    @Test
    fun theBottomNavigationSwitchesTabsAndSwipingIsOff() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val binding = main.binding
        // isUserInputEnabled false means the pages change only through the bottom tabs.
        assertFalse(binding.viewPager.isUserInputEnabled)

        binding.tvBottomNavMine.performClick()
        idleUntil { true }
        assertEquals(1, binding.viewPager.currentItem)
        assertTrue(binding.tvBottomNavMine.isSelected)
        assertFalse(binding.tvBottomNavHome.isSelected)
        // ViewPager2's FragmentStateAdapter tags its pages with f plus the item id, so f1 is the
        // second page.
        val mine = main.supportFragmentManager.findFragmentByTag("f1")!!
        assertEquals(app.getString(R.string.nav_mine), (mine.requireView() as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text })

        binding.tvBottomNavHome.performClick()
        idleUntil { true }
        assertEquals(0, binding.viewPager.currentItem)
        assertTrue(binding.tvBottomNavHome.isSelected)
    }
}
