/*
 * Drives MultiResourceExtractActivity, opened from its Home entry through ExtractionTestPages,
 * against the pages that pages.url points at. The first test fetches a profile link embedded in
 * share text and checks the loading overlay, the grid items and the count line. It then loads a
 * second page until load-more turns off, downloads every item through the download service, and
 * opens one item in ResourcePreviewActivity. The second test uses up the quota first and expects
 * the quota hint and the fetch button back.
 */
package com.bravilin.king.downloader.ui.activity

import android.view.View
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.DependencyInjector
import king.MediaDownloadServiceImpl
import king.ResourceItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MultiResourceExtractTest {
    private val pages = ExtractionTestPages()

    @After
    fun close() = pages.close()

    private fun open() = pages.openFromHome(R.id.tvHomeMultiResourceExtract, MultiResourceExtractActivity::class.java)

    @Test
    fun listsTheWorksOfAProfilePageByPageAndOpensOne() {
        val screen = open()
        val binding = screen.binding
        // The link sits after other words, so the screen has to pick the URL out of the input.
        binding.edtMreInput.text = "主页 ${pages.url("profile.html")}"
        binding.btnMreFetch.performClick()
        assertEquals(View.VISIBLE, binding.flMreLoading.visibility)
        idleUntil { screen.lastResult != null }

        assertEquals(View.GONE, binding.flMreLoading.visibility)
        assertEquals(View.GONE, binding.btnMreFetch.visibility)
        assertEquals(View.VISIBLE, binding.mreGroup.visibility)
        // the post's audio is no grid item; the photos page's image is
        assertEquals(listOf("v.mp4", "i1.png", "i2.png", "i1.png").map(pages::url), screen.adapter.items.map { it.url })
        assertEquals("Post", screen.adapter.items[0].group!!.title)
        assertEquals("共1个视频，3张图片", binding.tvMreSize.text)
        assertTrue(binding.btnMreLoadMore.isEnabled)

        binding.btnMreLoadMore.performClick()
        // Load-more adds one item, making five, and the count line rises by one image.
        idleUntil { screen.adapter.items.size == 5 }
        assertEquals("共1个视频，4张图片", binding.tvMreSize.text)
        assertFalse(binding.btnMreLoadMore.isEnabled)
        assertEquals(screen.getString(R.string.mre_no_more), binding.tvMreLoadMore.text)

        binding.tvMreDownloadAll.performClick()
        val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl
        // the stored tasks: a finished one leaves the run queue
        idleUntil { service.loadDownloads(); service.downloadTasks.size == 3 }
        // each URL once, named after its work
        assertEquals(listOf("Post.mp4", "Post(1).png", "Post(2).png"), service.downloadTasks.reversed().map { it.fileName })

        // The RecyclerView is measured and laid out by hand so that it has view holders; without a
        // layout findViewHolderForAdapterPosition finds none.
        binding.rvMre.measure(0, 0)
        binding.rvMre.layout(0, 0, 1080, 1920)
        binding.rvMre.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val preview = shadowOf(screen).nextStartedActivity
        assertEquals(ResourcePreviewActivity::class.java.name, preview.component!!.className)
        val item = preview.getParcelableExtra<ResourceItem>("media_extra")!!
        // The preview gets both the item's media URL and the URL of the work page it came from.
        assertEquals(pages.url("v.mp4") to pages.url("post.html"), item.url to item.detail!!.url)
    }

    @Test
    fun theUsedUpQuotaShowsItsHint() {
        pages.useUpQuota()
        val screen = open()
        screen.binding.edtMreInput.text = pages.url("profile.html")
        screen.binding.btnMreFetch.performClick()
        idleUntil { screen.resourceExtractViewModel.extractResult.value != null }
        assertEquals(View.GONE, screen.binding.flMreLoading.visibility)
        val hint = ShadowDialog.getLatestDialog()
        assertEquals(appserver.PageAnalysis.QUOTA_USED_UP, hint.findViewById<TextView>(R.id.tvMessage).text.toString())
        // The fetch button is shown again so another fetch can be started.
        assertEquals(View.VISIBLE, screen.binding.btnMreFetch.visibility)
    }
}
