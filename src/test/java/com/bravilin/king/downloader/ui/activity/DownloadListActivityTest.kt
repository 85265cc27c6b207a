/*
 * Robolectric tests of DownloadListActivity backed by the real Room DAO and the injected
 * MediaDownloadServiceImpl. Tasks are inserted before the screen opens. Rows are read by creating
 * and binding each adapter position by hand, which yields either a DownloadItemViewHolder or the
 * text of a header or footer row. Before each test the DownloadCoordinator singleton is cleared
 * through reflection so no engine carries over from an earlier test. Actions go through a row's
 * buttons, and dialogs are accepted with their positive button.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.db.AppDatabase
import com.bravilin.king.downloader.idleUntil
import expo.modules.backgrounddownloader.DownloadCoordinator
import king.DependencyInjector
import king.DownloadItemViewHolder
import king.DownloadStateListener
import king.DownloadTask
import king.MediaDownloadServiceImpl
import king.MediaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.Companion.getInstance(app).mediaTaskDao()
    private val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl

    @Before
    fun freshEngine() = DownloadCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * Inserts on a worker thread, since Room rejects queries on the main thread by default, and
     * writes each generated id back into its task; join waits until all are stored.
     */
    private fun store(vararg tasks: DownloadTask) = thread { tasks.forEach { it.id = dao.insert(it) } }.join()

    /** Opens the list as the Mine tab does, and lays out its rows. */
    private fun open() = Robolectric.buildActivity(DownloadListActivity::class.java, Intent(app, DownloadListActivity::class.java)).setup()

    /**
     * Each position gets a holder created and bound against the window's decor view with no
     * RecyclerView layout; a holder that is not a DownloadItemViewHolder is read as a TextView's
     * text.
     */
    private fun DownloadListActivity.rows(): List<Any> = (0 until adapter.itemCount).map {
        val holder = adapter.createViewHolder(window.decorView as android.view.ViewGroup, adapter.getItemViewType(it))
        adapter.bindViewHolder(holder, it)
        (holder as? DownloadItemViewHolder) ?: (holder.itemView as android.widget.TextView).text.toString()
    }

    private fun DownloadListActivity.click(fileName: String, button: (DownloadItemViewHolder) -> android.view.View) {
        // single fails when no row, or more than one row, has this title.
        val row = rows().filterIsInstance<DownloadItemViewHolder>().single { it.binding.tvTitle.text == fileName }
        button(row).performClick()
        idleUntil { true }
    }

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun theListShowsBothGroupsPlaysAFinishedFileAndOffersToRemoveAMissingOne() {
        val file = File(app.filesDir, "done.mp4").apply { writeBytes(ByteArray(10)) }
        // gone.mp4's record points at a file that is never written, done.mp4's file holds ten
        // bytes, and failed.mp4 has status 9 with a URL on 127.0.0.1.
        store(DownloadTask(fileName = "gone.mp4", status = 10, uri = Uri.fromFile(File(app.filesDir, "gone.mp4")).toString(), mediaType = "video"),
            DownloadTask(urls = "[\"http://127.0.0.1:9/a.mp4\"]", fileName = "failed.mp4", status = 9),
            DownloadTask(fileName = "done.mp4", status = 10, uri = Uri.fromFile(file).toString(), mediaType = "video"))
        val screen = open().get()

        val texts = screen.rows().map { if (it is DownloadItemViewHolder) it.binding.tvTitle.text.toString() else it }
        // The status-9 task is listed under the first header and both status-10 tasks under the
        // second; each header carries its group's count, and a footer ends the list.
        assertEquals(listOf("下载中（1）", "failed.mp4", "已完成（2）", "done.mp4", "gone.mp4", "没有更多了"), texts)

        screen.click("done.mp4") { it.binding.playButton }
        val play = shadowOf(screen).nextStartedActivity
        assertEquals(MediaPlayActivity::class.java.name, play.component!!.className)
        // Play hands the file's Uri and the media type to MediaPlayActivity as extras.
        assertEquals(Uri.fromFile(file), play.getParcelableExtra<Uri>("URI_EXTRA"))
        assertEquals("video", play.getStringExtra("MEDIA_TYPE_EXTRA"))

        // gone.mp4's file does not exist, so play shows a dialog instead; confirming removes the
        // record and the list drops from six rows to five.
        screen.click("gone.mp4") { it.binding.playButton }
        confirm()
        idleUntil { dao.getAll().none { it.fileName == "gone.mp4" } }
        idleUntil { screen.rows().size == 5 }
    }

    @Test
    fun deleteAsksForARunningTaskCancelsAFailedOneAndRetrySucceedsWithLiveUpdates() {
        // The MediaServer serves 2000 bytes at /a.mp4, so the retry of a can finish.
        val server = MediaServer().apply { files["/a.mp4"] = ByteArray(2000) { it.toByte() } }
        store(DownloadTask(urls = "[\"${server.url("/a.mp4")}\"]", fileName = "a", status = 9),
            DownloadTask(urls = "[\"http://127.0.0.1:9/b.mp4\"]", fileName = "b", status = 9),
            DownloadTask(urls = "[\"http://127.0.0.1:9/c.mp4\"]", fileName = "c", status = 1))
        val controller = open()
        val screen = controller.get()
        // Opening the screen must register exactly one global callback, a DownloadStateListener;
        // destroying the screen must remove it.
        assertTrue(service.globalCallbacks.single() is DownloadStateListener)

        // b has status 9 and is removed without a dialog, while c has status 1 and stays stored
        // until the dialog is confirmed.
        screen.click("b") { it.binding.deleteButton }
        idleUntil { dao.getAll().none { it.fileName == "b" } }

        screen.click("c") { it.binding.deleteButton }
        assertTrue(dao.getAll().any { it.fileName == "c" })
        confirm()
        idleUntil { dao.getAll().none { it.fileName == "c" } }

        screen.click("a") { it.binding.actionButton }
        // The wait ends when the first row is the finished header with a count of one, showing
        // that live updates reached the list; the stored file must hold all 2000 bytes.
        idleUntil { screen.rows().firstOrNull() == "已完成（1）" }
        assertEquals(2000, File(Uri.parse(dao.getAll().single().uri).path!!).length())
        server.close()

        controller.destroy()
        assertTrue(service.globalCallbacks.isEmpty())
    }
}
