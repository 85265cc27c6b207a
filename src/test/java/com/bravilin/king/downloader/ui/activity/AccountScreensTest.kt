/*
 * Robolectric tests that drive the account screens with taps and touch events against a local
 * AppServer, whose base URL is written into AppPreferences before any screen is built. Each flow
 * starts where the user starts, at the Mine tab of MainActivity. The next helper follows each
 * started intent and builds the activity it names, so screens open in the same order the app opens
 * them. QQ and WeChat are made present by installing their packages in the shadow package manager,
 * and WeChat answers are posted through MMessageActV2 before the callback screen is built.
 * Assertions read UserSession, AppPreferences, toasts, and the SMS and WeChat codes the server
 * issued.
 */
package com.bravilin.king.downloader.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.viewModelScope
import appserver.AppServer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.wxapi.WXEntryActivity
import com.bravilin.king.downloader.wxapi.WXPayEntryActivity
import com.tencent.connect.common.AssistActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import king.AppModule
import king.AppPreferences
import king.DependencyInjector
import king.PrivacySpan
import king.UserSession
import king.UserViewModel
import king.VipPlanAdapter
import kotlinx.coroutines.job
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The account screens, each started as the program starts it: login, settings, bind phone, redeem VIP, web. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The Robolectric application supplies the package manager, the record of started activities
     * and string resources for every helper below.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server with its
     * own accounts and issued codes; stopServer closes it afterwards.
     */
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    /**
     * Runs during construction, before any activity or repository exists, so everything built
     * later reads this server's base URL.
     */
    init {
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
    }

    @After
    fun stopServer() = server.close()

    /** The Mine tab, and the login screen that its user entry opens. */
    private fun openLogin(): Pair<MainActivity, LoginActivity> {
        // setup() takes the activity through create, start and resume so the bottom navigation
        // exists; the Mine tab's views appear later, hence the wait before tvMineUser is clicked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.tvBottomNavMine.performClick()
        idleUntil { main.findViewById<View>(R.id.tvMineUser) != null }
        main.findViewById<View>(R.id.tvMineUser).performClick()
        // Both activities are returned and kept live, so a test can finish the login and then
        // check that the still-resumed Mine tab shows the user.
        return main to next(main, LoginActivity::class.java)
    }

    /** QQ or WeChat on the device (WeChat tells the OpenSDK its pay screen in its metadata). */
    private fun installApp(packageName: String) = shadowOf(app.packageManager).installPackage(PackageInfo().also {
        // The package name is set on both PackageInfo and its ApplicationInfo, and the metadata
        // bundle is attached whichever package is installed.
        it.packageName = packageName
        it.applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity") }
        }
    })

    /** The WeChat app's answer, delivered to the app's callback screen as WeChat delivers it. */
    private fun wechatAnswers(answer: BaseResp, screen: Class<out Activity>) {
        // The answer is serialized into the bundle with toBundle and addressed to this app's
        // package and the given screen class, with the wx_token_key entry added beside it.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = screen.name
            bundle = Bundle().also {
                answer.toBundle(it)
                it.putString("wx_token_key", "com.tencent.mm.openapi.token")
            }
        })
        // Robolectric only records started activities, so nothing runs until the callback screen
        // is built from the recorded intent; building it is what hands the answer to the app.
        Robolectric.buildActivity(screen, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun smsLoginAsksForTheAgreementThenSignsInAndTheMineTabShowsTheUser() {
        val (main, login) = openLogin()
        val binding = login.binding
        // With ten digits the send button must stay unclickable; appending one more digit makes
        // eleven, and the button then accepts the click.
        binding.edtLoginPhone.setText("1380013800")
        assertFalse(binding.tvLoginSendSmsCode.isClickable) // ten digits
        binding.edtLoginPhone.append("0")
        binding.tvLoginSendSmsCode.performClick()
        // The wait ends once the view model holds a send-code result; only then is the countdown
        // expected to have disabled the button again.
        idleUntil { login.userViewModel.sendCodeResult.value != null }
        assertFalse(binding.tvLoginSendSmsCode.isClickable) // the countdown runs
        // The code is read back from what the server issued to this number, so the login is
        // attempted with a valid code.
        binding.edtLoginSmsCode.setText(server.accounts.smsCode("13800138000"))

        // The agreement box is not ticked, so the action shows a confirmation dialog; accepting it
        // must both tick the agreement and carry on with the login without a second tap.
        binding.tvLoginAction.performClick()
        val agreement = ShadowDialog.getLatestDialog() as AlertDialog
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertTrue(binding.tvLoginAgreement.isSelected)
        idleUntil { login.isFinishing }

        assertEquals("13800138000", UserSession.getInstance().user!!.phone)
        // SMS login records "phone" under LAST_LOGIN_WAY; the QQ test expects "qq" under the same
        // key.
        assertEquals("phone", AppPreferences.getInstance().getString("LAST_LOGIN_WAY", ""))
        idleUntil { true }
        // main was never recreated, so this checks that the Mine tab refreshed from the session
        // once the login screen finished.
        assertEquals("用户8000", main.findViewById<TextView>(R.id.tvMineUser).text)
    }

    @Test
    fun aWrongCodeShowsTheServersError() {
        // Ticking the agreement first avoids the dialog; the server refuses "000000", so the
        // screen must stay open, show the server's message and store no user.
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
        // With QQ installed, the QQ button starts an activity for a result, and the test runs
        // AssistActivity with that same intent.
        installApp("com.tencent.mobileqq")
        val login = openLogin().second
        login.binding.tvLoginAgreement.performClick()
        login.binding.ivLoginQq.performClick()

        // the QQ SDK's screen answers with the stand-in QQ account, back through onActivityResult
        val request = shadowOf(login).nextStartedActivityForResult
        val qq = Robolectric.buildActivity(AssistActivity::class.java, request.intent).setup().get()
        // The result code and intent that AssistActivity set are passed back to login's
        // onActivityResult through receiveResult, as the system does when a screen returns.
        shadowOf(login).receiveResult(request.intent, shadowOf(qq).resultCode, shadowOf(qq).resultIntent)
        idleUntil { login.isFinishing }

        // Only the nickname's prefix is checked, not the whole name.
        assertTrue(UserSession.getInstance().user!!.nickname!!.startsWith("QQ用户"))
        assertEquals("qq", AppPreferences.getInstance().getString("LAST_LOGIN_WAY", ""))
    }

    @Test
    fun wechatLoginSendsTheRequestThroughTheOpenSdkAndSignsInWithTheAnswersCode() {
        installApp("com.tencent.mm")
        val login = openLogin().second
        login.binding.tvLoginAgreement.performClick()
        login.binding.ivLoginWechat.performClick()
        // WeChat login is a plain start aimed at the WeChat package, not a start for a result; the
        // answer arrives separately at WXEntryActivity.
        val request = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)

        // the WeChat app's part: a SendAuth answer with a code, sent to the app's callback screen
        wechatAnswers(SendAuth.Resp().apply { code = server.accounts.wechatCode("wx-user-1"); state = "wechat_sdk_demo_test" }, WXEntryActivity::class.java)
        idleUntil { login.isFinishing }

        assertEquals("微信用户er-1", UserSession.getInstance().user!!.nickname)
    }
    /** Signs a QQ user (no phone) in, as the login screen's QQ way does, and opens settings from the Mine tab. */
    private fun signedInSettings(): SettingsActivity {
        // Signs in through the repository without the login screen; checking isSuccess here makes
        // a failed sign-in show up at this point rather than as a wrong settings screen.
        val response = runBlocking { DependencyInjector.component().userRepositoryProvider.get().qqLogin("QQ-OPENID-7", "token") }
        assertTrue(response.isSuccess)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.tvBottomNavMine.performClick()
        // The Mine tab's views are laid out after the tab click, so the wait keeps the click from
        // hitting a missing view.
        idleUntil { main.findViewById<View>(R.id.tvMineSettings) != null }
        main.findViewById<View>(R.id.tvMineSettings).performClick()
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Pops the next intent that from started, asserts that it names type and builds that activity;
     * with no intent recorded the !! throws instead.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun settingsShowTheUserAndLogOutClearsTheSession() {
        val settings = signedInSettings()
        val binding = settings.binding
        // A QQ user has no phone and no VIP, so the phone row shows the bind label, the VIP row
        // shows the no-VIP text and the redeem row is visible.
        assertEquals("QQ用户ID-7", binding.tvSettingsNickname.text)
        assertEquals(app.getString(R.string.settings_bind_phone), binding.tvSettingsPhone.text)
        assertEquals(app.getString(R.string.settings_no_vip_desc), binding.tvSettingsVipExpireTime.text)
        assertEquals(View.VISIBLE, binding.flSettingsRedeemVip.visibility)

        binding.tvSettingsLogOut.performClick()
        idleUntil { true }
        assertNull(UserSession.getInstance().user)
        // After logout every row that needs an account is gone, while the cache row stays visible.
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
        // Waits first for the server to have issued the code, then for the screen's countdownTask
        // to exist, so the clickable check sees the running countdown.
        idleUntil { server.accounts.smsCode("13900139000") != null }
        idleUntil { bind.countdownTask != null }
        assertFalse(binding.tvBpSendSmsCode.isClickable)
        binding.edtBpSmsCode.setText(server.accounts.smsCode("13900139000"))
        binding.tvBpAction.performClick()
        idleUntil { bind.isFinishing }

        assertEquals("13900139000", UserSession.getInstance().user!!.phone)
        // settings is the instance opened before the bind, so these checks show it refreshed once
        // the bind screen finished, with the arrow hidden now that a phone is bound.
        assertEquals("13900139000", settings.binding.tvSettingsPhone.text)
        assertEquals(View.GONE, settings.binding.ivSettingsPhoneArrowRight.visibility)
    }

    /** Taps [send] with a finger (through the screen's touch listener), then again during the countdown: no second code. */
    private fun tapTwiceSendsOneCode(send: View, phone: String, model: UserViewModel) {
        // The view model counts as answered once its scope has no child jobs left, meaning no
        // request is still running.
        val answered = { model.viewModelScope.coroutineContext.job.children.none() }
        val time = SystemClock.uptimeMillis()
        // DOWN and UP share one timestamp and the point (5, 5) inside the view, so they form a
        // single tap that goes through the view's touch listener, unlike performClick.
        val tap = { for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) send.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 5f, 5f, 0)) }
        tap()
        // Waits until the server holds a code and the view model is idle, records that code, then
        // taps again while the countdown runs.
        idleUntil { server.accounts.smsCode(phone) != null && answered() }
        val code = server.accounts.smsCode(phone)
        tap()
        idleUntil(answered)
        // After the second tap settles, the server must still hold exactly the first code.
        assertEquals(code, server.accounts.smsCode(phone))
    }

    @Test
    fun aTapDuringTheCountdownSendsNoSecondCode() {
        val login = openLogin().second
        login.binding.edtLoginPhone.setText("13800138000")
        tapTwiceSendsOneCode(login.binding.tvLoginSendSmsCode, "13800138000", login.userViewModel)

        // The same two-tap check is repeated on the bind-phone screen, which has its own send
        // button and view model.
        val settings = signedInSettings()
        settings.binding.clSettingsPhone.performClick()
        val bind = next(settings, BindPhoneActivity::class.java)
        bind.binding.edtBpPhone.setText("13900139000")
        tapTwiceSendsOneCode(bind.binding.tvBpSendSmsCode, "13900139000", bind.userViewModel)
    }

    @Test
    fun redeemShowsTheServersRefusal() {
        val settings = signedInSettings()
        settings.binding.flSettingsRedeemVip.performClick()
        val redeem = next(settings, RedeemVipActivity::class.java)
        // The server refuses this code, so the screen must stay open and the user's vipExpireTime
        // must stay 0.
        redeem.binding.edtRv.setText("VIP-2024")
        redeem.binding.tvRvSubmit.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("兑换码无效", ShadowToast.getTextOfLatestToast())
        assertFalse(redeem.isFinishing)
        assertEquals(0L, UserSession.getInstance().user!!.vipExpireTime)
    }

    @Test
    fun theLoginScreensPrivacyLinkOpensTheServersPageAndNoUrlClosesTheWebScreen() {
        // Built directly without going through the Mine tab, since only the agreement text is
        // needed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val text = login.binding.tvLoginAgreement.text as Spanned
        // The agreement text must hold exactly one PrivacySpan; calling its onClick starts the web
        // screen.
        text.getSpans(0, text.length, PrivacySpan::class.java).single().onClick(login.binding.tvLoginAgreement)
        val web = next(login, WebActivity::class.java)
        // The loaded URL is the server's base URL followed by king/page/privacy.
        assertEquals(server.baseUrl() + "king/page/privacy", shadowOf(web.binding.webView).lastLoadedUrl)

        // An intent with no URL extra makes WebActivity finish itself during setup.
        val empty = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)).setup().get()
        assertTrue(empty.isFinishing)
    }

    /** The VIP screen from the Mine tab, with the app config that the start-up loaded. */
    private fun openVip(): VipActivity {
        // Loads the app config through the repository before MainActivity starts, so the VIP
        // screen has the configured plans to show.
        runBlocking { DependencyInjector.component().mainRepositoryProvider.get().loadAppConfig() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.tvBottomNavMine.performClick()
        idleUntil { main.findViewById<View>(R.id.tvMineVip) != null }
        main.findViewById<View>(R.id.tvMineVip).performClick()
        return next(main, VipActivity::class.java)
    }

    @Test
    fun vipScreenShowsTheConfigsPlansAndSendsASignedOutUserToLogin() {
        val vip = openVip()
        // The plans come from the config in its order, with only the first one selected; WeChat
        // Pay is offered and Alipay is selected by default.
        val plans = (vip.binding.rvPayWays.adapter as VipPlanAdapter).items
        assertEquals(listOf("月度VIP", "年度VIP"), plans.map { it.title })
        assertEquals(listOf(true, false), plans.map { it.selected })
        assertEquals(View.VISIBLE, vip.binding.tvVipPayWayWechat.visibility)
        assertTrue(vip.binding.tvVipPayWayAlipay.isSelected)

        // Nobody is signed in, so pay must lead to the login screen instead of creating an order.
        vip.binding.btnPay.performClick()
        next(vip, LoginActivity::class.java)
    }

    /** Signed in, WeChat Pay chosen, pay tapped [taps] times: each order goes to WeChat. */
    private fun wechatPayOrders(taps: Int): VipActivity {
        installApp("com.tencent.mm")
        // Signs in as the same QQ account that signedInSettings uses, so pay creates orders
        // instead of opening login.
        runBlocking { DependencyInjector.component().userRepositoryProvider.get().qqLogin("QQ-OPENID-7", "token") }
        val vip = openVip()
        vip.binding.tvVipPayWayWechat.performClick()
        // Each tap creates an order; the wait ends when pendingPayCount reaches the number of
        // taps, so two taps leave two pending orders.
        repeat(taps) { vip.binding.btnPay.performClick() }
        idleUntil { vip.pendingPayCount == taps }
        // The recorded start must be aimed at WeChat's package.
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component!!.packageName)
        return vip
    }

    @Test
    fun anOrderThatNobodyPaysLeavesTheUserWithoutVip() {
        val vip = wechatPayOrders(1)
        // WeChat reports ERR_OK, but the order was never paid at the server, so the app must show
        // the pay-failed toast, keep the screen open and grant no VIP.
        wechatAnswers(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }, WXPayEntryActivity::class.java)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(app.getString(R.string.vip_pay_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(vip.isFinishing)
        assertEquals(0L, UserSession.getInstance().user!!.vipExpireTime)
    }

    @Test
    fun aSecondTapWhileAnOrderIsPendingWaitsForBothAnswers() {
        wechatPayOrders(2)
        // With two orders pending, the first cancel answer must produce no toast; only the second
        // answer shows the cancel message.
        wechatAnswers(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
        idleUntil { true }
        assertNull(ShadowToast.getTextOfLatestToast())
        wechatAnswers(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXPayEntryActivity::class.java)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已取消支付", ShadowToast.getTextOfLatestToast())
    }
}
