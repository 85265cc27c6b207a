/*
 * Tests screens that list video files cached under Android/data. WxDownloadActivity reads them by
 * path, WxRDownloadActivity through a document-tree grant served by FakeExternalStorageDocuments,
 * and a single-video screen saves one grant URI. setUp creates two cached files with distinct
 * modification times, installs FakeGallery and registers the documents provider. Tests check
 * listing order, the login, VIP and daily-quota gates, saving to the album or gallery, clearing
 * and cancelling. To catch a save mid-copy, Held blocks in getVideo on a latch, and a named pipe
 * blocks its reader until a writer opens it.
 */
package com.bravilin.king.downloader.module.analysis

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.shared.core.common.usage.UsageLimiter
import app.shared.core.common.util.StoragePathUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.bean.AnalysisResult
import com.bravilin.king.downloader.bean.AuthContext
import com.bravilin.king.downloader.bean.UrlInfo
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.module.tools.FakeGallery
import com.google.common.util.concurrent.Uninterruptibles
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

/** Android/data as the system's documents provider serves it: a document id is "primary:" + a path under external storage. */
class FakeExternalStorageDocuments : ContentProvider() {
    /**
     * Document ids map to files by dropping "primary:", so "primary:Android/data" is the
     * Android/data folder of external storage.
     */
    private fun file(documentId: String) = File(Environment.getExternalStorageDirectory(), documentId.removePrefix("primary:"))
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // Row values are added as id, display name, MIME type, size and last-modified, so the
        // caller's projection has to list its columns in that order.
        val cursor = MatrixCursor(projection)
        // In a children URI, .../tree/<tree id>/document/<parent id>/children, the fourth path
        // segment is the parent document id.
        val parent = uri.pathSegments[3]
        // A missing folder gives null from listFiles and so an empty cursor; child ids are the
        // parent id plus "/" and the name, so they keep the "primary:" prefix.
        file(parent).listFiles()?.forEach {
            cursor.addRow(arrayOf("$parent/${it.name}", it.name, if (it.isDirectory) Document.MIME_TYPE_DIR else "video/mp4", it.length(), it.lastModified()))
        }
        return cursor
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))
    /**
     * Answers every method by deleting the document named by EXTRA_URI in extras, which is how
     * DocumentsContract.deleteDocument reaches a provider.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        file(DocumentsContract.getDocumentId(extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI))).delete()
        return Bundle()
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class WxDownloadTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app get() = KingApp.SharedInstance()
    /**
     * The tree document id decodes to primary:Android/data, the folder the grant screen asks for.
     */
    private val treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")

    /** A WeChat cache: one video in each of the MicroMsg and cache folders of one account. */
    private val cached by lazy {
        // Index 0 sits under MicroMsg with an mtime of 1,000,000 ms and index 1 under cache with
        // 2,000,000 ms, so cached[1] is the newer file.
        listOf("MicroMsg", "cache").mapIndexed { i, folder ->
            File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/$folder/${"a".repeat(32)}/finder/video/v$i")
                .apply { parentFile!!.mkdirs(); writeText("video $i"); setLastModified(1_000_000L * (i + 1)) }
        }
    }

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // Reading the lazy value creates the two cached files before any screen is built.
        cached
        FakeGallery.install(tmp.root)
        Robolectric.setupContentProvider(FakeExternalStorageDocuments::class.java, "com.android.externalstorage.documents")
    }

    private fun logIn(vip: Boolean) {
        // Replaces the session; a VIP gets an expiry one day ahead, a non-VIP none.
        app.authContext = Gson().fromJson("""{"uid":"u1","token":"t1"}""", AuthContext::class.java)
            .apply { if (vip) vipExpireTime = System.currentTimeMillis() + 86_400_000 }
    }

    private fun Activity.click(id: Int) = findViewById<TextView>(id).performClick()
    private fun Activity.summary() = findViewById<TextView>(R.id.tv_summary).text.toString()

    /** Taps the first video of the grid; returns the screen it opens. */
    private fun Activity.tapFirstVideo(): Intent {
        val grid = findViewById<RecyclerView>(R.id.videos_recycler_view)
        // A measure and a layout at 1080x1920 make the grid create its item views, which
        // getChildAt needs.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.getChildAt(0).performClick()
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun filePathScreenListsSavesAllForAVipAndClearsTheCache() {
        val screen = Robolectric.buildActivity(WxDownloadActivity::class.java, Intent()).setup().get()
        // Both cached files are listed.
        assertEquals("2个视频", screen.summary())
        // Newest first: cached[1] has the later modification time.
        assertEquals(listOf(cached[1].path, cached[0].path), screen.videos.map { it.video })
        val opened = screen.tapFirstVideo()
        assertEquals(SingleVideoDownloadActivity::class.java.name, opened.component!!.className)
        assertEquals("wx", opened.getStringExtra("source_page_flag"))
        // The opened screen receives the video path inside an AnalysisResult serialized as JSON in
        // the data extra.
        assertEquals(cached[1].path, Gson().fromJson(opened.getStringExtra("data"), AnalysisResult::class.java).videoPath)

        // Saving all passes three gates in turn: no user, then a non-VIP, each answered with a
        // dialog whose second text is checked, and only the VIP's save runs.
        screen.click(R.id.btn_download_all)
        assertEquals("请先登录后再使用此功能", latestDialogTexts()[1])
        logIn(vip = false)
        screen.click(R.id.btn_download_all)
        assertEquals("[一键下载全部]需要VIP特权，开通会员立享特权！", latestDialogTexts()[1])
        logIn(vip = true)
        screen.click(R.id.btn_download_all)
        idleUntil { screen.downloadAllButton.text == "已全部保存到相册" }
        val album = File(StoragePathUtils.getAlbumStoragePath(screen).absolutePath)
        // Saved files are matched by content, since their names in the album are not checked.
        assertEquals(setOf("video 0", "video 1"), album.listFiles()!!.map { it.readText() }.toSet())

        screen.click(R.id.btn_clear_list)
        idleUntil { screen.summary().isEmpty() }
        // Clearing the list deletes the cached files themselves.
        assertTrue(cached.none { it.exists() })
    }

    @Test
    fun grantScreenAsksForTheGrantThenListsAndOpensAVideo() {
        val screen = Robolectric.buildActivity(WxRDownloadActivity::class.java, Intent()).setup().get()
        // The screen asks for the grant before listing anything.
        assertEquals("该功能需要授予文件读取权限", latestDialogTexts()[0])
        assertEquals("", screen.summary())
        clickDialogButton("立即授权")
        // Tapping the grant button starts the folder picker for a result.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)

        // The tree URI comes back with read and write flags as a picker would return it, and the
        // screen then lists through FakeExternalStorageDocuments.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().setData(treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        assertEquals("2个视频", screen.summary())
        val opened = screen.tapFirstVideo()
        assertEquals(WxRSingleVideoDownloadActivity::class.java.name, opened.component!!.className)
        // The single-video screen receives the document URI of the tapped item as its intent data.
        assertEquals(screen.urlInfos[0].videoUri, opened.data)

        logIn(vip = true)
        screen.click(R.id.btn_download_all)
        idleUntil { screen.btnDownloadAll.text == "已全部保存到相册" }
        assertEquals(setOf("video 0", "video 1"), FakeGallery.items.values.map { it.readText() }.toSet())
    }

    @Test
    fun oneCachedVideoIsSavedWithinTheDailyFreeQuota() {
        // Document URI under the tree for cached[0]: its id is "primary:" plus the file's path
        // relative to external storage.
        val video = DocumentsContract.buildDocumentUriUsingTree(treeUri, "primary:" + cached[0].relativeTo(Environment.getExternalStorageDirectory()).path)
        val screen = Robolectric.buildActivity(WxRSingleVideoDownloadActivity::class.java, Intent().setData(video)).setup().get()
        screen.click(R.id.btn_download_video)
        assertEquals("请先登录后再使用此功能", latestDialogTexts()[1])

        logIn(vip = false)
        // Uses up the day's free saves, so the next save by a non-VIP is refused.
        repeat(UsageLimiter.FREE_TIMES_PER_DAY) { UsageLimiter().updateUsedTime() }
        screen.click(R.id.btn_download_video)
        assertEquals("今天的免费保存次数已经用完了，开通会员无限制保存哦~", latestDialogTexts()[1])
        // The refused save wrote nothing.
        assertTrue(FakeGallery.items.isEmpty())

        logIn(vip = true)
        screen.click(R.id.btn_download_video)
        idleUntil { screen.downloadButton.text == "视频已保存到相册" }
        assertEquals("video 0", FakeGallery.items.values.single().readText())
        // After a successful save the button stays disabled.
        assertFalse(screen.downloadButton.isEnabled)
    }

    /** A listed video whose save waits at its first read of the path until [go] opens, as a long copy would. */
    private class Held(file: File) : UrlInfo(file.path, file.length(), 3_000_000L) {
        /**
         * Opened each time the save asks for the path; the first time tells the test the copy has
         * started.
         */
        val reached = CountDownLatch(1)
        /**
         * Once the test opens it, every later getVideo call passes straight through, since a latch
         * at zero stays open.
         */
        val go = CountDownLatch(1)
        override fun getVideo(): String = super.getVideo().also { reached.countDown(); Uninterruptibles.awaitUninterruptibly(go) }
    }

    /** The path screen in a VIP's save, held in the copy of [held], the first of its list. */
    private fun savingPathScreen(held: Held) = Robolectric.buildActivity(WxDownloadActivity::class.java, Intent()).setup().get().apply {
        logIn(vip = true)
        // Put at the front so held is the first file the save reaches.
        videos.add(0, held)
        click(R.id.btn_download_all)
        // Returns only once the save's worker is blocked in held's getVideo, so the save is
        // running when the caller goes on.
        held.reached.await()
    }

    /** The grant screen in a VIP's save, held in the copy of its newest video, a pipe; returns the pipe's writer too. */
    private fun savingGrantScreen(): Pair<WxRDownloadActivity, FileOutputStream> {
        val pipe = File(cached[0].parentFile, "p")
        // A read-open of a named pipe blocks until a writer opens it, so the save stops at this
        // file.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        // An mtime of 3,000,000 ms is later than both cached files, so the pipe is the newest
        // entry and the first copied.
        pipe.setLastModified(3_000_000L)
        // The persisted grant is taken directly, skipping the picker.
        app.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val screen = Robolectric.buildActivity(WxRDownloadActivity::class.java, Intent()).setup().get()
        logIn(vip = true)
        screen.click(R.id.btn_download_all)
        return screen to FileOutputStream(pipe) // opens once the save reads the pipe
    }

    @Test
    fun cancellingASaveStopsItAfterTheFileItIsCopying() {
        val held = Held(tmp.newFile().apply { writeText("held") })
        val screen = savingPathScreen(held)
        // Cancelling while the copy is held disables the button until the worker ends.
        clickDialogButton("取消保存")
        assertFalse(screen.downloadAllButton.isEnabled)
        held.go.countDown()
        screen.downloadThread.join()
        idleUntil { screen.downloadAllButton.isEnabled }
        // Only the file being copied when cancel was pressed reaches the album; the cached files
        // after it are not saved.
        assertEquals(listOf("held"), File(StoragePathUtils.getAlbumStoragePath(screen).absolutePath).listFiles()!!.map { it.readText() })

        val (grant, pipe) = savingGrantScreen()
        // Cancel is pressed while the save is blocked on the pipe; closing the writer when use
        // ends gives the reader end of file right after "piped".
        pipe.use {
            clickDialogButton("取消保存")
            assertFalse(grant.btnDownloadAll.isEnabled)
            it.write("piped".toByteArray())
        }
        grant.workerThread.join()
        idleUntil { grant.btnDownloadAll.isEnabled }
        assertEquals(listOf("piped"), FakeGallery.items.values.map { it.readText() })
    }

    @Test
    fun refreshingOrClearingTheListWhileACancelledSaveEndsBreaksNothing() {
        val held = Held(tmp.newFile())
        val screen = savingPathScreen(held)
        val failures = mutableListOf<Throwable>()
        // An exception thrown by the worker after the list changes under it is collected; the test
        // ends by asserting none were.
        screen.downloadThread.setUncaughtExceptionHandler { _, e -> failures += e }
        clickDialogButton("取消保存")
        screen.click(R.id.btn_refresh_list)
        // Refreshing drops held and lists the two cached files again.
        idleUntil { screen.videos.size == 2 }
        held.go.countDown()
        screen.downloadThread.join()

        val (grant, pipe) = savingGrantScreen()
        grant.workerThread.setUncaughtExceptionHandler { _, e -> failures += e }
        clickDialogButton("取消保存")
        // The list is cleared while the worker is still blocked on the pipe.
        grant.click(R.id.btn_clear_list)
        idleUntil { grant.urlInfos.isEmpty() }
        // Closing the writer without writing lets the blocked read finish at once with no data.
        pipe.close()
        grant.workerThread.join()
        assertEquals(listOf<Throwable>(), failures)
    }
}
