package com.bravilin.king.downloader.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import androidx.appcompat.app.AlertDialog
import appserver.AppServer
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.wxapi.WXEntryActivity
import com.tencent.connect.common.AssistActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelmsg.SendAuth
import king.AppModule
import king.AppPreferences
import king.UserSession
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /** The Mine tab, and the login screen that its user entry opens. */
    private fun openLogin(): Pair<MainActivity, LoginActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.tvBottomNavMine.performClick()
        idleUntil { main.findViewById<android.view.View>(com.bravilin.king.downloader.R.id.tvMineUser) != null }
        main.findViewById<android.view.View>(com.bravilin.king.downloader.R.id.tvMineUser).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return main to Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun installApp(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    @Test
    fun smsLoginAsksForTheAgreementThenSignsInAndTheMineTabShowsTheUser() {
        val (main, login) = openLogin()
        val binding = login.binding
        binding.edtLoginPhone.setText("1380013800")
        assertFalse(binding.tvLoginSendSmsCode.isClickable) // ten digits
        binding.edtLoginPhone.append("0")
        binding.tvLoginSendSmsCode.performClick()
        idleUntil { server.accounts.smsCode("13800138000") != null }
        assertFalse(binding.tvLoginSendSmsCode.isClickable) // the countdown runs
        binding.edtLoginSmsCode.setText(server.accounts.smsCode("13800138000"))

        binding.tvLoginAction.performClick()
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertTrue(binding.tvLoginAgreement.isSelected)
        idleUntil { login.isFinishing }

        assertEquals("13800138000", UserSession.getInstance().user!!.phone)
        assertEquals("phone", AppPreferences.getInstance().getString("LAST_LOGIN_WAY", ""))
        idleUntil { true }
        assertEquals("用户8000", main.findViewById<android.widget.TextView>(com.bravilin.king.downloader.R.id.tvMineUser).text)
    }

    @Test
    fun aWrongCodeShowsTheServersError() {
        val login = openLogin().second
        login.binding.tvLoginAgreement.performClick()
        login.binding.edtLoginPhone.setText("13800138000")
        login.binding.edtLoginSmsCode.setText("000000")
        login.binding.tvLoginAction.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertNull(UserSession.getInstance().user)
    }

    @Test
    fun qqLoginGoesThroughTheQqSdkAndTheAppServer() {
        installApp("com.tencent.mobileqq")
        val login = openLogin().second
        login.binding.tvLoginAgreement.performClick()
        login.binding.ivLoginQq.performClick()

        // the QQ SDK's screen answers with the stand-in QQ account, back through onActivityResult
        val request = shadowOf(login).nextStartedActivityForResult
        val qq = Robolectric.buildActivity(AssistActivity::class.java, request.intent).setup().get()
        shadowOf(login).receiveResult(request.intent, shadowOf(qq).resultCode, shadowOf(qq).resultIntent)
        idleUntil { login.isFinishing }

        assertTrue(UserSession.getInstance().user!!.nickname!!.startsWith("QQ用户"))
        assertEquals("qq", AppPreferences.getInstance().getString("LAST_LOGIN_WAY", ""))
    }

    @Test
    fun wechatLoginSendsTheRequestThroughTheOpenSdkAndSignsInWithTheAnswersCode() {
        installApp("com.tencent.mm")
        val login = openLogin().second
        login.binding.tvLoginAgreement.performClick()
        login.binding.ivLoginWechat.performClick()
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)

        // the WeChat app's part: a SendAuth answer with a code, sent to the app's callback screen
        val answer = SendAuth.Resp().apply { code = server.accounts.wechatCode("wx-user-1"); state = "wechat_sdk_demo_test" }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            bundle = android.os.Bundle().also {
                answer.toBundle(it)
                it.putString("wx_token_key", "com.tencent.mm.openapi.token")
            }
        })
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        idleUntil { login.isFinishing }

        assertEquals("微信用户er-1", UserSession.getInstance().user!!.nickname)
    }
}
