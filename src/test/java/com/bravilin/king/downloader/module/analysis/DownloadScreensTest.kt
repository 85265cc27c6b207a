/*
 * Exercises the download screens and DownloadService under Robolectric, with OlderScreensRig
 * serving pages and media. analysed() fetches the server's analysis of a rig page, which is passed
 * as the "data" extra. finished() reads the completed tasks from the service's binder. The tests
 * cover saving one video with a changed MD5, its cover and caption, merging a chosen format with
 * audio and the VIP gate at 1080p, and saving an album. They also cover stopping a deleted audio
 * download, cleanup after a cut-off download, and button state when a tap cannot start a task.
 */
package com.bravilin.king.downloader.module.analysis

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.EncryptUtils
import app.core.download.task.model.TaskStatus
import app.media.download.core.db.DownloadTaskInfo
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.api.ApiClient
import com.bravilin.king.downloader.bean.MediaType
import com.bravilin.king.downloader.download.SingleThreadDownloadTask
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.service.DownloadService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadScreensTest {
    private val rig = OlderScreensRig()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = rig.close()

    /** The data of the server's analysis of the page, as the analysis screen hands it on. */
    private fun analysed(link: String) =
        ApiClient.getInstance().video().analysis(link, EncryptUtils.encryptMD5ToString(link + ApiClient.SIGN_SALT).lowercase()).blockingFirst().data.toString()

    /**
     * onBind(null) gives the service's binder, whose completed list grows as tasks finish.
     */
    private fun finished(service: DownloadService) = (service.onBind(null) as DownloadService.DownloadBinder).completedTaskList

    @Test
    fun oneVideoWithAChangedMd5TheCoverAndTheCaption() {
        rig.signIn()
        val service = rig.bindServices()
        val video = rig.video("/v.mp4")
        val page = rig.page("/one", """<video src="$video" poster="${rig.image("/c.png")}"></video><meta name="description" content="标题">""")
        val intent = Intent(app, SingleVideoDownloadActivity::class.java).putExtra("data", analysed(page))
        val activity = Robolectric.buildActivity(SingleVideoDownloadActivity::class.java, intent).setup().get()
        // The screen binds the download service asynchronously, so taps wait until it is set.
        idleUntil { activity.downloadService != null }

        activity.findViewById<CheckBox>(R.id.modify_md5).isChecked = true
        activity.downloadVideoButton.performClick()
        idleUntil { activity.downloadVideoButton.text == "视频已保存到相册" }
        // The first completed task's final path is read back through FakeMediaStore.
        val saved = FakeMediaStore.read(finished(service)[0].taskData.finalFilePath)
        // With modify_md5 checked, the saved bytes are the source bytes with one "0" appended,
        // which changes the file's MD5.
        assertArrayEquals(File(rig.dir, "v.mp4").readBytes() + "0".toByteArray(), saved)

        activity.downloadCoverButton.performClick()
        idleUntil { activity.downloadCoverButton.text == "封面已保存" }
        // Saving the cover leaves no file in the external cache directory.
        assertTrue(app.externalCacheDir!!.listFiles()!!.none { it.isFile })
        activity.copyTextButton.performClick()
        // The copy button opens a dialog; its "复制" button puts the page's meta description text on
        // the clipboard.
        clickDialogButton("复制")
        assertEquals("标题", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aChosenFormatIsMergedWithItsAudioAnd1080pNeedsVip() {
        rig.signIn()
        val service = rig.bindServices()
        val page = rig.page("/formats", """<video><source src="${rig.video("/240.mp4")}"><source src="${rig.video("/1080.mp4", 1080)}"></video><audio src="${rig.audio("/a.m4a")}"></audio>""")
        val intent = Intent(app, MultiFormatVideoDownloadActivity::class.java).putExtra("data", analysed(page))
        val activity = Robolectric.buildActivity(MultiFormatVideoDownloadActivity::class.java, intent).setup().get()
        val formats = activity.findViewById<LinearLayout>(R.id.multi_format_btn_group_1)
        // Each row shows its height twice. rig.video without a height yields the 240p row here.
        assertEquals(listOf("240p(240P)", "1080p(1080P)"), (0 until formats.childCount).map { formats.getChildAt(it).findViewById<TextView>(R.id.tv_format_quality).text })
        // The 1080p row carries the VIP badge.
        assertEquals(View.VISIBLE, formats.getChildAt(1).findViewById<View>(R.id.tv_vip_badge).visibility)

        formats.getChildAt(1).performClick()
        // Without VIP, tapping 1080p shows the VIP prompt instead of starting a task. Tapping 240p
        // asks for confirmation, and after "确定" the queued message appears.
        assertEquals("下载1080P版本需要VIP特权，开通会员立享特权！", latestDialogTexts()[1])
        formats.getChildAt(0).performClick()
        clickDialogButton("确定")
        assertEquals("任务已成功加入后台下载队列", latestDialogTexts()[1])
        val merged = File(rig.dir, "merged.mp4")
        idleUntil { finished(service).isNotEmpty() }
        // The merged output is copied to a real file so ffprobe, which must be on the machine's
        // path, can list its stream types.
        merged.writeBytes(FakeMediaStore.read(finished(service)[0].taskData.finalFilePath))
        val streams = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", merged.path)
            .start().inputStream.bufferedReader().readLines()
        // One audio and one video stream show the audio was merged into the chosen format.
        assertEquals(listOf("audio", "video"), streams.sorted())

        activity.findViewById<View>(R.id.btn_download_audio).performClick()
        // The separate audio button queues a second task, and the test waits until two are
        // completed.
        idleUntil { finished(service).size == 2 }
    }

    @Test
    fun allImagesOfAPostGoToTheGallery() {
        rig.signIn()
        val page = rig.page("/album", """<img src="${rig.image("/i1.png")}"><img src="${rig.image("/i2.png")}">""")
        val intent = Intent(app, ImagesDownloadActivity::class.java).putExtra("data", analysed(page))
        val activity = Robolectric.buildActivity(ImagesDownloadActivity::class.java, intent).setup().get()
        assertEquals("一键批量保存到相册", activity.downloadButton.text)
        activity.downloadButton.performClick()
        // Waits for the success text or for the button to be enabled again, so a failure ends the
        // wait early. The byte check below tells the two apart.
        idleUntil { activity.downloadButton.text == "图集已保存到相册" || activity.downloadButton.isEnabled }

        // The second image is expected at media id 2 of the external_primary images, with the same
        // bytes as i2.png.
        assertArrayEquals(File(rig.dir, "i2.png").readBytes(), FakeMediaStore.read("content://media/external_primary/images/media/2"))
    }

    @Test
    fun deletingAnAudioTaskStopsItsDownload() {
        val service = rig.bindServices()
        val binder = service.onBind(null) as DownloadService.DownloadBinder
        val deleted = CountDownLatch(1)
        // The handler announces 8192 bytes, sends half, then blocks on the latch for up to ten
        // seconds. This holds the download mid-stream until the task is deleted.
        rig.web.createContext("/slow.m4a") { exchange ->
            exchange.sendResponseHeaders(200, 8192)
            exchange.responseBody.apply { write(ByteArray(4096)); flush() }
            deleted.await(10, TimeUnit.SECONDS)
            exchange.responseBody.write(ByteArray(4096))
            exchange.close()
        }
        val id = binder.startTask(DownloadTaskInfo().apply { mediaType = MediaType.AUDIO; audio = rig.url("/slow.m4a") })
        // Waiting for DOWNLOADING makes the delete hit a running transfer.
        idleUntil { binder.uncompletedTaskList[0].taskStatus == TaskStatus.DOWNLOADING.code }
        binder.deleteTask(id)
        // The latch is released only after deleteTask, so the second half arrives after the
        // delete.
        deleted.countDown()
        val download = service.downloader.getTask(rig.url("/slow.m4a"))
        // The downloader's task for this URL must stop and stay incomplete.
        idleUntil { !download.isDownloading }
        assertFalse(download.isComplete)
    }

    @Test
    fun aDownloadCutOffMidwayLeavesNoCacheFile() {
        // The declared length is 8192, but the exchange closes after 4096 bytes, so the client
        // gets a short body.
        rig.web.createContext("/cut.png") { exchange ->
            exchange.sendResponseHeaders(200, 8192)
            exchange.responseBody.write(ByteArray(4096))
            exchange.close()
        }
        val error = CompletableFuture<Exception>()
        SingleThreadDownloadTask().download(rig.url("/cut.png"), mapOf(), "cut", MediaType.IMAGE, object : SingleThreadDownloadTask.SingleThreadDownloadListener {
            override fun onFinished(url: String, path: String) {}
            override fun onError(url: String, e: Exception) { error.complete(e) }
            override fun onProgress(url: String, percent: Long, progress: String, speed: String) {}
            override fun onCancel(url: String, msg: String) {}
        })
        // Waits up to ten seconds for onError; a timeout fails the test.
        error.get(10, TimeUnit.SECONDS)
        // The partial download leaves no file in the external cache directory.
        assertTrue(app.externalCacheDir!!.listFiles()!!.none { it.isFile })
    }

    @Test
    fun theFormatsScreenWithoutItsDataSaysItCannotReadThem() {
        // Only source_page_flag is given, with no data extra, so the screen shows the
        // cannot_read_data text as the dialog's first text.
        val intent = Intent(app, MultiFormatVideoDownloadActivity::class.java).putExtra("source_page_flag", "wx")
        Robolectric.buildActivity(MultiFormatVideoDownloadActivity::class.java, intent).setup()
        assertEquals(app.getString(R.string.cannot_read_data), latestDialogTexts()[0])
    }

    @Test
    fun aTapBeforeTheDownloadServiceConnectsLeavesTheButtonUsable() {
        // No bindServices() call here, so the screens have no download service when tapped.
        val video = rig.url("/v.mp4")
        val single = Robolectric.buildActivity(SingleVideoDownloadActivity::class.java,
            Intent(app, SingleVideoDownloadActivity::class.java).putExtra("data", """{"video":"$video"}""")).setup().get()
        single.downloadVideoButton.performClick()
        // A tap that cannot start a task leaves the button enabled.
        assertTrue(single.downloadVideoButton.isEnabled)

        val formats = Robolectric.buildActivity(MultiFormatVideoDownloadActivity::class.java, Intent(app, MultiFormatVideoDownloadActivity::class.java)
            .putExtra("data", """{"audio":"$video","formats":[{"video":"$video","quality":240}]}""")).setup().get()
        formats.audioButton.performClick()
        formats.group1Container.getChildAt(0).performClick()
        // The format row likewise stays enabled after the audio tap and its own tap.
        assertTrue(formats.group1Container.getChildAt(0).isEnabled)
    }

    @Test
    fun aVideoAlreadyInTheQueueLeavesTheButtonUsable() {
        rig.bindServices()
        // Binds the services so the download really starts, and the download of gone.mp4 then
        // fails.
        val intent = Intent(app, SingleVideoDownloadActivity::class.java).putExtra("data", """{"video":"${rig.url("/gone.mp4")}","text":"t"}""")
        val activity = Robolectric.buildActivity(SingleVideoDownloadActivity::class.java, intent).setup().get()
        idleUntil { activity.downloadService != null }
        activity.downloadVideoButton.performClick()
        idleUntil { activity.downloadVideoButton.isEnabled } // the failed task stays queued for a retry
        // The second tap finds the same task still in the queue, so it shows the duplicate-task
        // message and keeps the button enabled.
        activity.downloadVideoButton.performClick()
        assertEquals("当前下载队列中已经存在一个相同任务", latestDialogTexts()[1])
        assertTrue(activity.downloadVideoButton.isEnabled)
    }
}
