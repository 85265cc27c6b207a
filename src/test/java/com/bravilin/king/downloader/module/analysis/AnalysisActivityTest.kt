/*
 * Drives AnalysisActivity through Robolectric against OlderScreensRig, whose helpers sign in and
 * serve pages and media. analyse() pastes a text, taps the button, waits until the button is
 * enabled again and returns the next started screen. The tests check the sign-in prompt, which
 * download screen each kind of page opens, and the dialogs for the daily quota and the rate limit.
 * The rig is closed after each test.
 */
package com.bravilin.king.downloader.module.analysis

import android.content.Intent
import android.widget.EditText
import com.blankj.utilcode.util.EncryptUtils
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.api.ApiClient
import com.bravilin.king.downloader.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AnalysisActivityTest {
    private val rig = OlderScreensRig()

    @After
    fun close() = rig.close()

    /** Pastes the share text into the analysis screen and taps "analyse"; returns the screen it opens. */
    private fun analyse(text: String): Intent? {
        val intent = AnalysisActivity.createIntent(RuntimeEnvironment.getApplication(), AnalysisActivity.DownloaderType.HD_VIDEO_DOWNLOADER)
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.et_link).setText(text)
        // The dialog shown before the tap is kept so the check below can tell whether the analysis
        // put up a new one.
        val dialog = ShadowDialog.getLatestDialog()
        activity.findViewById<android.view.View>(R.id.btn_analyse).performClick()
        // The analysis answers on another thread; the button turning enabled again marks its end.
        idleUntil { activity.analyseButton.isEnabled }
        // Either a screen was started or a new dialog appeared. The intent, null in the dialog
        // case, is returned.
        return shadowOf(activity).nextStartedActivity.also { assertTrue(it != null || ShadowDialog.getLatestDialog() !== dialog) }
    }

    @Test
    fun withoutASessionItAsksToSignIn() {
        val activity = Robolectric.buildActivity(AnalysisActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_link).setText(rig.url("/post"))
        activity.findViewById<android.view.View>(R.id.btn_analyse).performClick()
        // Without signIn() the tap shows the sign-in prompt as the dialog's second text, and the
        // button stays enabled.
        assertEquals("请先登录后再使用此功能", latestDialogTexts()[1])
        assertTrue(activity.analyseButton.isEnabled)
    }

    @Test
    fun eachKindOfPostOpensItsScreen() {
        rig.signIn()
        val video = rig.video("/v.mp4")
        val hd = rig.video("/hd.mp4", 480)
        val sound = rig.audio("/a.m4a")
        rig.page("/one", """<video src="$video" poster="${rig.image("/c.png")}"></video>""")
        rig.page("/formats", """<video><source src="$video"><source src="$hd"></video><audio src="$sound"></audio>""")
        rig.page("/several", """<video src="$video"></video><video src="$hd"></video>""")
        rig.page("/album", """<img src="${rig.image("/i1.png")}"><img src="${rig.image("/i2.png")}">""")

        // The link sits inside surrounding share text, so the analysis must pick the URL out of
        // it.
        val single = analyse("看看这个 ${rig.url("/one")} 复制打开")!!
        assertEquals(SingleVideoDownloadActivity::class.java.name, single.component!!.className)
        assertTrue(single.getStringExtra("data")!!.contains(video))
        val formats = analyse(rig.url("/formats"))!!
        assertEquals(MultiFormatVideoDownloadActivity::class.java.name, formats.component!!.className)
        // Sources plus a separate audio open the formats screen, whose data carries the 480 height
        // given to rig.video.
        assertTrue(formats.getStringExtra("data")!!.contains("\"quality\":480"))
        // Two video tags open the multi-video screen; two images open the images screen.
        assertEquals(MultiVideoDownloadActivity::class.java.name, analyse(rig.url("/several"))!!.component!!.className)
        assertEquals(ImagesDownloadActivity::class.java.name, analyse(rig.url("/album"))!!.component!!.className)
    }

    @Test
    fun theServersDailyQuotaShowsTheVipDialogAndTheRateLimitItsWarning() {
        rig.signIn()
        val link = rig.page("/p", """<img src="${rig.image("/i.png")}">""")
        // The sign is the lowercase MD5 of the link followed by ApiClient.SIGN_SALT.
        val sign = EncryptUtils.encryptMD5ToString(link + ApiClient.SIGN_SALT).lowercase()
        // Five direct analyses all succeed; the sixth, made through the screen, shows the VIP
        // dialog and opens no screen.
        repeat(5) { assertEquals(200, ApiClient.getInstance().video().analysis(link, sign).blockingFirst().code) }

        assertNull(analyse(link))
        assertEquals("今天的免费提取次数已经用完了，开通会员无限制提取哦~", latestDialogTexts()[1])
        // Four more direct calls bring this link's requests to ten, counting the screen's. The
        // next one meets the rate-limit warning, read as the dialog's first text.
        repeat(4) { ApiClient.getInstance().video().analysis(link, sign).blockingFirst() }
        assertNull(analyse(link))
        assertEquals("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~", latestDialogTexts()[0])
    }
}
