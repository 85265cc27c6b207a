/*
 * Tests MediaPreviewActivity's save and back actions against a local AppServer built from the stub
 * config, whose base URL goes into AppPreferences before any screen is built. Each test opens the
 * preview on a two-second test video from Media.video, clicks a control and waits for the dialog
 * that follows. That is the VIP offer for a signed-out user, the token-expired dialog when the
 * server refuses a forged session, or the unsaved-file warning on back. In both save tests the
 * activity's saved flag stays false.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import appserver.AppServer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.AppModule
import king.AppPreferences
import king.UserInfo
import king.UserSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    init {
        // This runs in the constructor, and JUnit builds a new instance for each test method, so
        // the app code in every test reaches that test's own server.
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    private fun preview(): MediaPreviewActivity {
        val intent = Intent(app, MediaPreviewActivity::class.java)
            .putExtra("VIDEO_FILE_PATH_EXTRA", Media.video(2).path).putExtra("MEDIA_TYPE_EXTRA", "video")
        return Robolectric.buildActivity(MediaPreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun savingAsAUserWithoutVipIsStoppedAndOffersVip() {
        val activity = preview()
        activity.binding.btnAction.performClick()
        // the check asks the app server, which answers no VIP for a user who is not signed in
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvTitle) != null }
        val hint = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.join_vip_title_1), hint.findViewById<TextView>(R.id.tvTitle).text)
        assertFalse(activity.saved)
        assertTrue(UserSession.getInstance().lastCheckTime > 0)

        hint.findViewById<TextView>(R.id.tvConfirm).performClick()
        assertEquals("com.bravilin.king.downloader.ui.activity.VipActivity", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aForgedVipSessionThatTheServerAnswersWith401SavesNothingAndOffersLogin() {
        // The VIP expiry is a year ahead (365 days of 86,400,000 ms), so only the server's 401
        // answer can stop the save.
        UserSession.getInstance().user = UserInfo(token = "forged", vipExpireTime = System.currentTimeMillis() + 365 * 86_400_000L)
        val activity = preview()
        activity.binding.btnAction.performClick()
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(app.getString(R.string.common_token_expired_dialog_title), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertFalse(activity.saved)
    }

    @Test
    fun leavingUnsavedWarnsAndDiscardLeaves() {
        val activity = preview()
        activity.binding.toolbar.ivBack.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.common_file_not_save_title), shadowOf(dialog).title)
        assertFalse(activity.isFinishing)
        // The negative button is the discard choice; the screen reaches finishing only after
        // queued work runs, hence the wait.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleUntil { activity.isFinishing }
    }
}
