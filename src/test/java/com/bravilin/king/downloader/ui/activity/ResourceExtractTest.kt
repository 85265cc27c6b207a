/*
 * Drives ResourceExtractActivity, opened from its Home entry, against the pages behind
 * ExtractionTestPages. The helper extract fills the input and clicks the extract button. Results
 * land in four tabs (video, image, audio, text), backed by a ViewPager and one fragment each. The
 * tests cover four cases: a link offered from the clipboard on opening, a text-only page, blank or
 * link-free input rejected before any request, and a failing page followed by a used-up quota.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResourceExtractTest {
    private val pages = ExtractionTestPages()

    @After
    fun close() = pages.close()

    private fun open() = pages.openFromHome(R.id.tvHomeResourceExtract, ResourceExtractActivity::class.java)

    private fun extract(screen: ResourceExtractActivity, text: String) {
        screen.binding.edtReInput.text = text
        screen.binding.tvReExtract.performClick()
    }

    @Test
    fun extractsTheLinkOfferedFromTheClipboardIntoFourTabs() {
        // The clipboard is filled before the screen opens, so the screen finds the link inside the
        // share text on start and offers only the URL in a dialog.
        pages.setClipboard("快来看 ${pages.url("post.html")} 复制打开")
        val screen = open()
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(pages.url("post.html"), offer.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { screen.binding.vpReResult.visibility == View.VISIBLE }

        val binding = screen.binding
        assertEquals(View.GONE, binding.llReEmpty.visibility)
        // The tab labels carry counts: one video and two images from the post page.
        assertEquals("视频(1)", binding.tvReResultTabVideo.text)
        assertEquals("图片(2)", binding.tvReResultTabImage.text)
        assertEquals(View.VISIBLE, binding.tvReResultTabAudio.visibility)
        assertTrue(binding.tvReResultTabVideo.isSelected)
        assertEquals(listOf(pages.url("v.mp4")), screen.reVideoResultFragment.items.map { it.url })
        assertEquals(pages.url("cover.jpg"), screen.reVideoResultFragment.items[0].cover)
        assertEquals(listOf(pages.url("i1.png"), pages.url("i2.png")), screen.reImageResultFragment.items.map { it.url })
        assertEquals(pages.url("a.mp3"), screen.reAudioResultFragment.audioItem!!.url)
        // The audio item keeps a Referer header set to the post page where it was found.
        assertEquals(mapOf("Referer" to pages.url("post.html")), screen.reAudioResultFragment.audioItem!!.headers)

        binding.tvReResultTabText.performClick()
        idleUntil { screen.reTextResultFragment.binding != null }
        // The text tab is the fourth page of the pager, index 3.
        assertEquals(3, binding.vpReResult.currentItem)
        assertTrue(binding.tvReResultTabText.isSelected && !binding.tvReResultTabVideo.isSelected)
        assertEquals("第一篇作品", screen.reTextResultFragment.binding!!.tvContent.text.toString())
    }

    @Test
    fun aTextOnlyPageShowsItsTextTab() {
        val screen = open()
        extract(screen, pages.url("text.html"))
        idleUntil { screen.currentResult != null }
        assertEquals(View.VISIBLE, screen.binding.tvReResultTabText.visibility)
        // With no video on the page the video tab is not shown.
        assertFalse(screen.binding.tvReResultTabVideo.visibility == View.VISIBLE)
        // the text page is on show
        assertEquals(View.VISIBLE to 3, screen.binding.vpReResult.visibility to screen.binding.vpReResult.currentItem)
        assertEquals("只有文字", screen.reTextResultFragment.text)
    }

    @Test
    fun anEmptyOrLinklessInputShowsTheScreensMessageAndAsksNothing() {
        val screen = open()
        extract(screen, "  ")
        assertEquals(screen.getString(R.string.re_link_empty), ShadowToast.getTextOfLatestToast())
        extract(screen, "没有链接的分享文字")
        assertEquals(screen.getString(R.string.re_link_invalid), ShadowToast.getTextOfLatestToast())
        // Neither input reached the view model, whose result is still null.
        assertEquals(null, screen.resourceExtractViewModel.resultLiveData.value)
    }

    @Test
    fun aServerErrorShowsItsMessageAndTheUsedUpQuotaItsHint() {
        val screen = open()
        extract(screen, pages.url("gone.html"))
        idleUntil { screen.resourceExtractViewModel.resultLiveData.value != null }
        assertEquals("提取失败，请检查链接是否正确", ShadowToast.getTextOfLatestToast())

        pages.useUpQuota()
        extract(screen, pages.url("post.html"))
        // Waits for the second result, code -102, before reading the hint dialog it brings.
        idleUntil { screen.resourceExtractViewModel.resultLiveData.value?.code == -102 }
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertEquals(appserver.PageAnalysis.QUOTA_USED_UP, hint.findViewById<android.widget.TextView>(R.id.tvMessage).text.toString())
        assertEquals(View.VISIBLE, screen.binding.llReEmpty.visibility)
    }
}
