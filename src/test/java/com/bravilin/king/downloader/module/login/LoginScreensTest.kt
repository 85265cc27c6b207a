/*
 * Drives LoginActivity and FindPwdActivity against an AppServer set as the base URL before each
 * test and closed after it. register walks the sign-up form, reading the SMS code back from the
 * server's olderAccounts. Later steps log in with that account or reset its password. toastAfter
 * runs an action and waits for a new toast, returning its text. Tests cover password login, the
 * agreement link, the third-party login round trip, form checks and server refusals, an
 * unreachable server, and a reset confirmed through the auth API.
 */
package com.bravilin.king.downloader.module.login

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import appserver.AppServer
import com.blankj.utilcode.util.EncryptUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.api.ApiClient
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.module.analysis.clickDialogButton
import com.bravilin.king.downloader.module.analysis.latestDialogTexts
import com.google.android.material.textfield.TextInputLayout
import com.tencent.connect.common.AssistActivity
import king.AppModule
import king.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {
    private val app = RuntimeEnvironment.getApplication() as KingApp
    private val server = AppServer(File("stubs/appserver/app-config.json"))
    /**
     * Every test uses this number; JUnit makes a new instance, and so a new AppServer, for each
     * test.
     */
    private val phone = "13800000001"

    @Before
    fun pointAtServer() = AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())

    @After
    fun stopServer() = server.close()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

    /**
     * Asserts the view is enabled first, so a click on a disabled button fails the test instead of
     * doing nothing.
     */
    private fun Activity.click(id: Int) = findViewById<TextView>(id).run { assertTrue(isEnabled); performClick() }

    private fun toastAfter(action: () -> Unit): String {
        // Counts rather than texts are compared, so the same text shown twice still counts as a
        // new toast.
        val before = ShadowToast.shownToastCount()
        action()
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun register(pwd: String) = login().apply {
        click(R.id.btn_to_reg)
        type(R.id.et_reg_input_phone, phone)
        assertEquals("验证码已发送", toastAfter { click(R.id.btn_sms) })
        // The code is read from the server's record for the "reg" purpose and this phone, so it
        // matches the one just sent.
        type(R.id.et_reg_input_code, server.olderAccounts.smsCode("reg", phone))
        type(R.id.et_reg_input_pwd, pwd)
        click(R.id.btn_reg)
        // The screen finishes once registration succeeds, and register returns it finished.
        idleUntil { isFinishing }
    }

    @Test
    fun registerThenLogInWithThePasswordAndOpenTheAgreement() {
        val registered = register("secret1")
        assertEquals(Activity.RESULT_OK, shadowOf(registered).resultCode)
        val firstSession = app.authContext!!
        // The session is cleared, so the login below has to create a new one.
        app.authContext = null

        val screen = login()
        screen.type(R.id.et_login_input_phone, phone)
        screen.type(R.id.et_login_input_pwd, "secret1")
        screen.click(R.id.btn_login)
        idleUntil { screen.isFinishing }
        assertEquals(firstSession.uid, app.authContext!!.uid)
        // The new login keeps the uid but gets a different token.
        assertNotEquals(firstSession.token, app.authContext!!.token)

        val agreement = screen.findViewById<TextView>(R.id.tv_user_agreement)
        (agreement.text as Spanned).getSpans(0, agreement.text.length, ClickableSpan::class.java)[0].onClick(agreement)
        val page = shadowOf(screen).nextStartedActivity
        assertEquals("com.bravilin.king.downloader.ui.activity.WebActivity", page.component!!.className)
        assertEquals(server.baseUrl() + "king/page/agreement", page.getStringExtra("URL_EXTRA"))
    }

    @Test
    fun logInWithQqThroughTheQqSdk() {
        val screen = login()
        screen.findViewById<TextView>(R.id.btn_qq).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        // The login SDK's AssistActivity is built from the request intent and its result is handed
        // back to the login screen, as the system would do when it finishes.
        val qq = Robolectric.buildActivity(AssistActivity::class.java, request.intent).setup().get()
        shadowOf(screen).receiveResult(request.intent, shadowOf(qq).resultCode, shadowOf(qq).resultIntent)
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(app.authContext!!.token!!.isNotEmpty())
    }

    @Test
    fun badPhoneEmptyPasswordShortAndWrongCodeWrongPasswordAndNetworkError() {
        register("secret1")
        app.authContext = null
        val screen = login()
        screen.click(R.id.btn_to_reg)
        // Ten digits keep the SMS button disabled.
        screen.type(R.id.et_reg_input_phone, "1380000000")
        assertFalse(screen.findViewById<TextView>(R.id.btn_sms).isEnabled)
        // Eleven digits not starting with 1 enable the button but are refused with a toast, and no
        // countdown starts.
        screen.type(R.id.et_reg_input_phone, "23800000000")
        assertEquals("手机号格式不正确", toastAfter { screen.click(R.id.btn_sms) })
        assertEquals("获取验证码", screen.findViewById<TextView>(R.id.btn_sms).text.toString())

        screen.type(R.id.et_reg_input_phone, "13800000002")
        screen.type(R.id.et_reg_input_pwd, "pwd")
        // A 3-digit code and a wrong 4-digit code get different messages, and the register button
        // is enabled again afterwards.
        screen.type(R.id.et_reg_input_code, "123")
        assertEquals("短信验证码错误", toastAfter { screen.click(R.id.btn_reg) })
        screen.type(R.id.et_reg_input_code, "1234")
        assertEquals("验证码错误", toastAfter { screen.click(R.id.btn_reg) })
        assertTrue(screen.findViewById<TextView>(R.id.btn_reg).isEnabled)

        screen.type(R.id.et_login_input_phone, phone)
        // A phone number without a password leaves login disabled.
        assertFalse(screen.findViewById<TextView>(R.id.btn_login).isEnabled)
        screen.type(R.id.et_login_input_pwd, "secret2")
        assertEquals("手机号或密码错误", toastAfter { screen.click(R.id.btn_login) })
        // Nothing listens on loopback port 1, so the login fails at the network; only the
        // appearance of a toast is waited for.
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, "http://127.0.0.1:1/")
        toastAfter { screen.click(R.id.btn_login) }
        assertTrue(screen.findViewById<TextView>(R.id.btn_login).isEnabled)
        assertFalse(screen.isFinishing)
        // No session is kept after the failed login.
        assertNull(app.authContext)
    }

    @Test
    fun resetThePasswordWithAnSmsCode() {
        register("secret1")
        val screen = Robolectric.buildActivity(FindPwdActivity::class.java,
            shadowOf(login().apply { findViewById<TextView>(R.id.btn_forget_pwd).performClick() }).nextStartedActivity).setup().get()
        screen.type(R.id.et_reg_input_phone, phone)
        assertEquals("验证码已发送", toastAfter { screen.click(R.id.btn_sms) })
        screen.type(R.id.et_reg_input_pwd, "secret2")
        screen.type(R.id.et_reg_input_code, "0000000")
        assertEquals("验证码错误", toastAfter { screen.click(R.id.btn_reset_pwd) })
        // The right code is read back for the "findpwd" purpose.
        screen.type(R.id.et_reg_input_code, server.olderAccounts.smsCode("findpwd", phone))
        screen.click(R.id.btn_reset_pwd)
        idleUntil { "密码重置成功，请牢记新密码！" in latestDialogTexts() }
        clickDialogButton("立即登录")
        assertTrue(screen.isFinishing)

        val auth = ApiClient.getInstance().auth()
        // Passwords go to phoneLogin MD5-hashed through EncryptUtils; the old one is now refused
        // and the new one accepted.
        assertFalse(auth.phoneLogin(phone, EncryptUtils.encryptMD5ToString("secret1"), null).blockingFirst().ok())
        assertTrue(auth.phoneLogin(phone, EncryptUtils.encryptMD5ToString("secret2"), null).blockingFirst().ok())
    }
}
