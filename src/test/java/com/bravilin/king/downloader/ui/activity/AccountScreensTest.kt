package com.bravilin.king.downloader.ui.activity

import android.content.Intent
import android.text.Spanned
import android.view.View
import appserver.AppServer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.AppModule
import king.AppPreferences
import king.DependencyInjector
import king.PrivacySpan
import king.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings and the screens that its rows open: bind phone, redeem VIP; and the web screen. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /** Signs a QQ user (no phone) in, as the login screen's QQ way does, and opens settings from the Mine tab. */
    private fun signedInSettings(): SettingsActivity {
        val response = runBlocking { DependencyInjector.component().userRepositoryProvider.get().qqLogin("QQ-OPENID-7", "token") }
        assertTrue(response.isSuccess)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.tvBottomNavMine.performClick()
        idleUntil { main.findViewById<View>(R.id.tvMineSettings) != null }
        main.findViewById<View>(R.id.tvMineSettings).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun <T : android.app.Activity> next(from: android.app.Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun settingsShowTheUserAndLogOutClearsTheSession() {
        val settings = signedInSettings()
        val binding = settings.binding
        assertEquals("QQ用户ID-7", binding.tvSettingsNickname.text)
        assertEquals(app.getString(R.string.settings_bind_phone), binding.tvSettingsPhone.text)
        assertEquals(app.getString(R.string.settings_no_vip_desc), binding.tvSettingsVipExpireTime.text)
        assertEquals(View.VISIBLE, binding.flSettingsRedeemVip.visibility)

        binding.tvSettingsLogOut.performClick()
        idleUntil { true }
        assertNull(UserSession.getInstance().user)
        for (row in listOf(binding.flSettingsUid, binding.clSettingsPhone, binding.flSettingsRedeemVip,
            binding.flSettingsVipExpireTime, binding.flSettingsLogOff, binding.tvSettingsLogOut)) {
            assertEquals(View.GONE, row.visibility)
        }
        assertEquals(View.VISIBLE, binding.flSettingsCache.visibility)
    }

    @Test
    fun bindPhoneFromSettingsWithAnSmsCode() {
        val settings = signedInSettings()
        settings.binding.clSettingsPhone.performClick()
        val bind = next(settings, BindPhoneActivity::class.java)
        val binding = bind.binding
        binding.edtBpPhone.setText("13900139000")
        binding.tvBpSendSmsCode.performClick()
        idleUntil { server.accounts.smsCode("13900139000") != null }
        idleUntil { bind.countdownTask != null }
        assertFalse(binding.tvBpSendSmsCode.isClickable)
        binding.edtBpSmsCode.setText(server.accounts.smsCode("13900139000"))
        binding.tvBpAction.performClick()
        idleUntil { bind.isFinishing }

        assertEquals("13900139000", UserSession.getInstance().user!!.phone)
        assertEquals("13900139000", settings.binding.tvSettingsPhone.text)
        assertEquals(View.GONE, settings.binding.ivSettingsPhoneArrowRight.visibility)
    }

    @Test
    fun redeemShowsTheServersRefusal() {
        val settings = signedInSettings()
        settings.binding.flSettingsRedeemVip.performClick()
        val redeem = next(settings, RedeemVipActivity::class.java)
        redeem.binding.edtRv.setText("VIP-2024")
        redeem.binding.tvRvSubmit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("兑换码无效", ShadowToast.getTextOfLatestToast())
        assertFalse(redeem.isFinishing)
        assertEquals(0L, UserSession.getInstance().user!!.vipExpireTime)
    }

    @Test
    fun theLoginScreensPrivacyLinkOpensTheServersPageAndNoUrlClosesTheWebScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val text = login.binding.tvLoginAgreement.text as Spanned
        text.getSpans(0, text.length, PrivacySpan::class.java).single().onClick(login.binding.tvLoginAgreement)
        val web = next(login, WebActivity::class.java)
        assertEquals(server.baseUrl() + "king/page/privacy", shadowOf(web.binding.webView).lastLoadedUrl)

        val empty = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup().get()
        assertTrue(empty.isFinishing)
    }
}
