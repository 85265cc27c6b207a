/*
 * Covers account screens against an AppServer set as the base URL before each test and closed
 * after it: activation and upgrade codes, buying VIP with a coupon, invitations, settings with the
 * save-folder browser and logout, and red packets. signUp registers a phone account through
 * ApiClient and stores the returned AuthContext. It waits until the user config has loaded, so
 * screens started afterwards see the account and its config. toastAfter and loadingShown read
 * results from Robolectric's toast and dialog shadows.
 */
package com.bravilin.king.downloader.module.main

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.shared.core.common.util.StoragePathUtils
import appserver.AppServer
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.EncryptUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.api.ApiClient
import com.bravilin.king.downloader.bean.AuthContext
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.module.analysis.clickDialogButton
import com.bravilin.king.downloader.module.analysis.latestDialogTexts
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import king.AppModule
import king.AppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
class MainScreensTest {
    private val app = RuntimeEnvironment.getApplication() as KingApp
    private val server = AppServer(File("stubs/appserver/app-config.json"))

    @Before
    fun pointAtServer() = AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())

    @After
    fun stopServer() = server.close()

    /** Registers a new phone account through the app's client and signs it in, with the user config loaded. */
    private fun signUp(phone: String): AuthContext {
        val auth = ApiClient.getInstance().auth()
        // A registration code is requested first, so the server has one to read back.
        auth.getSmsCode(phone, "reg").blockingFirst()
        val reply = auth.phoneReg(phone, EncryptUtils.encryptMD5ToString("pwd"), server.olderAccounts.smsCode("reg", phone), null, null).blockingFirst()
        // The reply's data is parsed as the session.
        app.authContext = Gson().fromJson(reply.data, AuthContext::class.java)
        app.pullLatestUserConfig()
        // The config loads asynchronously, hence the wait before returning.
        idleUntil { app.userConfig != null }
        return app.authContext!!
    }

    private fun <T : Activity> start(type: Class<T>) = Robolectric.buildActivity(type, Intent(app, type)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<TextInputLayout>(id).editText!!.setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun toastAfter(action: () -> Unit): String {
        val before = ShadowToast.shownToastCount()
        action()
        idleUntil { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * True only while the latest dialog exists and is showing; a dismissed loading dialog reads
     * false.
     */
    private fun loadingShown() = ShadowDialog.getLatestDialog()?.isShowing == true

    @Test
    fun activationAndTrialCodesAreRefusedAndTheScreensComeBack() {
        val codes = start(ActivationCodeActivity::class.java)
        val search = codes.findViewById<TextView>(R.id.btn_search_code)
        codes.type(R.id.et_code_input, "ABCDE")
        // A 5-character code is refused on the screen with a length message; a 16-character one
        // reaches the server, which does not know it.
        assertEquals("请输入16位长度兑换码", toastAfter { search.performClick() })
        codes.type(R.id.et_code_input, "ABCDEFGH12345678")
        assertEquals("兑换码不存在", toastAfter { search.performClick() })
        // After a refusal the button works again, no dialog is left showing and the code details
        // stay hidden.
        assertTrue(search.isEnabled)
        assertFalse(loadingShown())
        assertEquals(View.GONE, codes.findViewById<View>(R.id.code_info).visibility)
        // Nothing listens on loopback port 1, so this search fails at the network and the screen
        // has to recover the same way.
        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, "http://127.0.0.1:1/")
        toastAfter { search.performClick() }
        assertTrue(search.isEnabled)
        assertFalse(loadingShown())

        AppPreferences.getInstance().putString(AppModule.BASE_URL_KEY, server.baseUrl())
        signUp("13800000011")
        val upgrade = start(UserUpgradeActivity::class.java)
        val verify = upgrade.findViewById<TextView>(R.id.btn_search_code)
        assertTrue(upgrade.text(R.id.tv_tip).contains("King下载助手"))
        upgrade.type(R.id.et_code_input, "666")
        // A 3-character code is answered with the tip text itself as the toast.
        assertEquals(upgrade.text(R.id.tv_tip), toastAfter { verify.performClick() })
        upgrade.type(R.id.et_code_input, "1234")
        // Codes of 4 and 5 characters get two different refusal messages, and neither grants VIP
        // nor closes the screen.
        assertEquals("激活码错误", toastAfter { verify.performClick() })
        upgrade.type(R.id.et_code_input, "12345")
        assertEquals("激活码错误或已失效", toastAfter { verify.performClick() })
        assertTrue(verify.isEnabled)
        assertFalse(upgrade.isFinishing)
        assertFalse(app.isVip)
    }

    @Test
    fun buyVipWithACouponPaysUnpaidAndTheUserStaysWithoutVip() {
        val inviter = signUp("13800000021")
        // The second account signed up is the one left signed in, so it is the buyer.
        signUp("13800000022")
        val pay = start(PayActivity::class.java)
        val goods = pay.findViewById<LinearLayout>(R.id.vip_goods)
        // Four goods with the first selected, and of the two payment options only the checked one
        // is visible.
        assertEquals(4, goods.childCount)
        assertTrue(goods.getChildAt(0).isSelected)
        assertEquals(View.GONE, pay.findViewById<View>(R.id.checkbox_wepay).visibility)
        assertTrue(pay.findViewById<CheckBox>(R.id.alipay).isChecked)

        pay.type(R.id.et_code_input, "abc")
        assertEquals("无效的福利码", toastAfter { pay.findViewById<View>(R.id.btn_use_code).performClick() })
        pay.type(R.id.et_code_input, "NOBODY")
        assertEquals("无效的福利码", toastAfter { pay.findViewById<View>(R.id.btn_use_code).performClick() })
        // An invite coupon is "K" plus the inviter's uid, the same form the invitation screen
        // shows.
        pay.type(R.id.et_code_input, "K" + inviter.uid)
        pay.findViewById<View>(R.id.btn_use_code).performClick()
        // The coupon is applied once the price line ends with the reduced amount.
        idleUntil { pay.text(R.id.tv_user_coupon).endsWith("实付金额为:112.1元") }

        assertEquals("用户取消支付", toastAfter { pay.findViewById<View>(R.id.btn_pay).performClick() })
        // The first pay attempt ends with a cancel toast; answerNextPayment queues a status for
        // the next attempt, which leads to the dialog checked below.
        PayTask.answerNextPayment("9000", "")
        pay.findViewById<View>(R.id.btn_pay).performClick()
        idleUntil { "我已支付" in latestDialogTexts() }
        // Reaching that dialog does not grant VIP: isVip stays false and vipExpireTime null.
        assertFalse(app.isVip)
        assertNull(app.authContext!!.vipExpireTime)
    }

    @Test
    fun invitationsShowCopyShareAndChangeTheCoupon() {
        val user = signUp("13800000031")
        val screen = start(InviterActivity::class.java)
        // The coupon is loaded asynchronously and defaults to "K" plus the user's uid.
        idleUntil { screen.text(R.id.tv_coupon) == "K" + user.uid }
        assertEquals("0", screen.text(R.id.tv_award))
        screen.findViewById<View>(R.id.btn_copy_coupon).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("K" + user.uid, clipboard.primaryClip!!.getItemAt(0).text)
        screen.findViewById<View>(R.id.btn_share_to_friends).performClick()
        // Sharing starts a chooser, and the share intent travels as its EXTRA_INTENT.
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://api.service.example/king/page/download King下载器!"))
        // With an award of 0 a withdrawal is refused.
        assertTrue(toastAfter { screen.findViewById<View>(R.id.btn_withdraw).performClick() }.startsWith("获得的奖励金额未满50元"))

        screen.findViewById<View>(R.id.btn_modify_coupon).performClick()
        // The edit field is looked up in the dialog now showing.
        val input = ShadowDialog.getLatestDialog().findViewById<TextInputLayout>(R.id.et_code_input)
        input.editText!!.setText("ab")
        // Two characters are refused; MYCODE is accepted and shown once the server answers.
        assertEquals("福利码长度不少于4位", toastAfter { clickDialogButton("确定修改") })
        input.editText!!.setText("MYCODE")
        clickDialogButton("确定修改")
        idleUntil { screen.text(R.id.tv_coupon) == "MYCODE" }

        app.authContext = null
        // Without a session the invitation screen finishes right away.
        assertTrue(start(InviterActivity::class.java).isFinishing)
    }

    @Test
    fun settingsShowTheAccountChangeTheSaveFolderOpenPagesAndLogOut() {
        val user = signUp("13800000041")
        val settings = start(SettingActivity::class.java)
        assertEquals(user.uid, settings.text(R.id.user_id))
        assertEquals("未开通", settings.text(R.id.vip_expire_time))

        // Creates DCIM/Saved so the folder browser has it to list.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Saved").apply { mkdirs() }
        settings.findViewById<View>(R.id.btn_save_location).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        // The browser is built from the request intent, as if started for a result.
        val browser = Robolectric.buildActivity(SaveLocationActivity::class.java, request.intent).setup().get()
        val list = browser.findViewById<ListView>(R.id.save_location_list_view)
        // Rows are made through the adapter directly, since the ListView has had no layout pass.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) as TextView }
        assertEquals("手机存储", rows[0].text.toString())
        rows.first { it.text.toString() == "Saved" }.performClick()
        browser.findViewById<View>(R.id.btn_ok).performClick()
        clickDialogButton("确认修改")
        assertTrue(browser.isFinishing)
        // After confirming, StoragePathUtils reports the chosen folder as the album path.
        assertEquals(folder.absolutePath, StoragePathUtils.getAlbumStoragePath(app).absolutePath)
        // Even with RESULT_CANCELED handed back, settings shows the new folder's name.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Saved", settings.text(R.id.tv_save_location))

        settings.findViewById<View>(R.id.btn_privacy).performClick()
        assertEquals(server.baseUrl() + "king/page/privacy", shadowOf(settings).nextStartedActivity.getStringExtra("URL_EXTRA"))
        settings.findViewById<View>(R.id.btn_logout).performClick()
        // Logging out finishes the screen and clears the session.
        idleUntil { settings.isFinishing }
        assertNull(app.authContext)
    }

    @Test
    fun redPacketsFromTheConfigOpenTheirPage() {
        signUp("13800000051")
        val screen = start(RedPacketActivity::class.java)
        val container = screen.findViewById<LinearLayout>(R.id.red_packet_container)
        // The two entries are built from the user config loaded by signUp.
        assertEquals(2, container.childCount)
        assertEquals("每日红包", container.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())
        container.getChildAt(0).performClick()
        val page = shadowOf(screen).nextStartedActivity
        // Tapping an entry opens its page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://api.service.example/king/page/redpacket/daily", page.dataString)
    }
}
