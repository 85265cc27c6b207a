/*
 * Runs media downloads end to end against a local MediaServer, through the same entry the app
 * uses, and reads the outcome from task rows in the database and from the saved files. The tests
 * cover plain files, ranged segments that resume after a cancel, HLS playlists, segments cut
 * mid-transfer, separate audio and video streams, and a failing URL. Each test starts without a
 * cached engine. Helpers wait on the newest row to reach an ended status before checking it.
 */
package king

import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.bravilin.king.downloader.db.AppDatabase
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.ui.activity.DownloadListActivity
import expo.modules.backgrounddownloader.CachedResult
import expo.modules.backgrounddownloader.DownloadCoordinator
import expo.modules.backgrounddownloader.DownloadForegroundService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class MediaDownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MediaServer()
    /**
     * This is the instance the app's injector hands out; the tests check its in-memory task list
     * and isDownloading after a download ends.
     */
    private val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl
    private val dao = AppDatabase.Companion.getInstance(app).mediaTaskDao()

    /** One engine per process: each test's application, and each new process, gets its own. */
    private fun newEngine() = DownloadCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before
    fun setUp() {
        newEngine()
        // and no start of the foreground service left pending by an earlier test
        DownloadForegroundService::class.java.getDeclaredField("startPending").apply { isAccessible = true }.set(null, false)
        // 4 GB free for the engine's disk checks
        ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 1_000_000, 1_000_000)
    }

    @After
    fun stop() = server.close()

    private fun row(id: Long) = dao.getAll().single { it.id == id }

    /**
     * The task's uri is a file URI, so its path names the saved file.
     */
    private fun savedBytes(task: DownloadTask) = File(Uri.parse(task.uri).path!!).readBytes()

    /** Runs the download as ResourcePreviewActivity does (RequestDownloadAction in its lifecycleScope) and waits for its row to end. */
    private fun request(vararg urls: String, listener: MediaDownloadCallback? = null): DownloadTask {
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val before = dao.getAll().size
        val holder = Ref.ObjectRef<Any?>().apply { element = listener }
        BitmapViewUtils.launch(screen.lifecycleScope, null,
            RequestDownloadAction(screen, arrayOf(*urls), "clip", "a clip", false, mapOf("Referer" to "https://example.org/"), "test", null, holder, Ref.ObjectRef<Any?>(), null), 3)
        // Any status at or above FAILED counts as ended, and getAll().first() is taken to be the
        // new row.
        idleUntil { dao.getAll().size > before && dao.getAll().first().status >= MediaDownloadServiceImpl.FAILED }
        return dao.getAll().first()
    }

    @Test
    fun aDownloadEndsAsAFileWithTheSameBytesAndAFinishedRow() {
        val bytes = Random.nextBytes(300_000)
        server.files["/v/clip.mp4"] = bytes
        val progress = mutableListOf<Long>()
        val task = request(server.url("/v/clip.mp4"), listener = object : MediaDownloadCallback {
            override fun onProgress(task: DownloadTask, downloadedBytes: Long, totalBytes: Long, speedBytesPerSec: Long) { progress += downloadedBytes }
            override fun onStatusChanged(task: DownloadTask) {}
            override fun onError(task: DownloadTask, message: String, code: String) {}
        })
        // The row's end and the listener's progress are awaited separately, so at least one
        // progress call is in before it is read.
        idleUntil { progress.isNotEmpty() }

        assertEquals(MediaDownloadServiceImpl.FINISHED, task.status)
        assertEquals("video", task.mediaType)
        assertTrue(task.uri.endsWith("/clip.mp4"))
        assertArrayEquals(bytes, savedBytes(task))
        assertEquals(300_000L, progress.last())
        // No task is left in the service's in-memory list once it has finished.
        assertTrue(service.tasks.isEmpty())
        assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aLargeRangeFileGoesInSegmentsAndResumesAfterARestart() {
        val bytes = Random.nextBytes(12 * 1024 * 1024)
        server.files["/big.mp4"] = bytes
        // the second half waits, so that the first run stops with the first half on disk
        val gate = CountDownLatch(1)
        // Ranges starting at 6 MiB (6,291,456) or later block until the gate opens. With 2 MiB
        // segments that is segment 3 onward, since 3 × 2,097,152 = 6,291,456.
        server.beforeBody = { _, start -> if (start >= 6 * 1024 * 1024) gate.await() }
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        BitmapViewUtils.launch(screen.lifecycleScope, null,
            RequestDownloadAction(screen, arrayOf(server.url("/big.mp4")), "big", "big", true, null, null, null, Ref.ObjectRef<Any?>(), null, null), 3)
        idleUntil { dao.getAll().isNotEmpty() }
        val id = dao.getAll().first().id
        val dir = File(app.cacheDir, "runtime/downloads/media-$id")
        // Segments 0 to 2 complete at 2 MiB each, which is exactly the half below the gate.
        idleUntil { (0..2).all { File(dir, "main-seg-$it.part").length() == 2L * 1024 * 1024 } }
        // the app ends: its process takes the download with it, the row stays "downloading"
        DownloadCoordinator.getInstance(app).cancel("media-$id", false)
        // The gate opens only after the cancel, so the blocked requests cannot deliver the second
        // half to the first run.
        gate.countDown()
        assertEquals(MediaDownloadServiceImpl.DOWNLOADING, row(id).status)
        val firstRun = server.requests.toList()
        // All six 2 MiB segments of the 12 MiB file were requested in the first run, with the last
        // three held at the gate.
        assertEquals(6, firstRun.count { it.matches(Regex("/big.mp4 \\d+-\\d+")) })

        // the next start: KingApp's two start-up jobs on a new service
        val restarted = MediaDownloadServiceImpl(app)
        MediaDownloadServiceTask(restarted, 0).run()
        restarted.prepareTasks()
        MediaDownloadServiceTask(restarted, 1).run()
        idleUntil { row(id).status == 10 }

        assertArrayEquals(bytes, savedBytes(row(id)))
        val resumed = server.requests.drop(firstRun.size)
        // only the segments of the second half were asked for again
        assertTrue(resumed.isNotEmpty() && resumed.all { it.substringAfter(' ').substringBefore('-').toLong() >= 6 * 1024 * 1024 })
    }

    @Test
    fun anHlsPlaylistIsFetchedAndJoined() {
        // The master playlist offers 200,000 and 800,000 bandwidth variants. The test expects the
        // higher one, so the low variant is never fetched.
        server.files["/hls/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhigh/index.m3u8\n".toByteArray()
        server.files["/hls/high/index.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2.0,\nseg0.m4s\n#EXTINF:2.0,\nseg1.m4s\n#EXT-X-ENDLIST\n".toByteArray()
        // Relative entries resolve under /hls/high/, so the init section and both segments are
        // served there, 50,000 random bytes each.
        val parts = listOf("init.mp4", "seg0.m4s", "seg1.m4s").map { name -> Random.nextBytes(50_000).also { server.files["/hls/high/$name"] = it } }

        val task = request(server.url("/hls/master.m3u8"))

        assertEquals(MediaDownloadServiceImpl.FINISHED, task.status)
        // The saved name follows the clip name given in the request, not the playlist's file name.
        assertTrue(task.uri.endsWith("/clip.mp4"))
        // The output is the init section followed by both segments, 150,000 bytes in playlist
        // order.
        assertArrayEquals(parts.reduce { a, b -> a + b }, savedBytes(task))
        assertTrue(server.requests.none { it.startsWith("/hls/low/") })
    }

    @Test
    fun anHlsSegmentCutMidwayIsFetchedWholeWhenTheDownloadIsRetried() {
        server.files["/hls/index.m3u8"] = "#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray()
        val parts = listOf("seg0.ts", "seg1.ts").map { name -> Random.nextBytes(50_000).also { server.files["/hls/$name"] = it } }
        // seg1.ts sends only 20,000 of its 50,000 bytes before the connection closes, so the first
        // run fails.
        server.cuts["/hls/seg1.ts"] = 20_000
        val task = request(server.url("/hls/index.m3u8"))
        assertEquals(MediaDownloadServiceImpl.FAILED, task.status)

        // the app's next start retries it, with the cut segment's first bytes still on disk
        server.cuts.clear()
        // A fresh engine, as a new process would have, so the failed run is not held in memory.
        newEngine()
        runBlocking { MediaDownloadServiceImpl(app).retryDownload(task) }
        idleUntil { row(task.id).status == 10 }
        // 100,000 bytes in all: seg1 is fetched whole, not appended to its 20,000 partial bytes.
        assertArrayEquals(parts[0] + parts[1], savedBytes(row(task.id)))
    }

    @Test
    fun aFinishedDownloadIsFoundInTheEnginesSavedResult() {
        server.files["/one.mp4"] = Random.nextBytes(1000)
        val engine = DownloadCoordinator.getInstance(app)
        val done = CountDownLatch(1)
        // Only the four-argument callback counts the latch down; the others do nothing.
        engine.start("one", server.url("/one.mp4"), emptyMap(), null, null, { _, _, _ -> }, { _, _, _, _ -> done.countDown() }, { _, _ -> })
        idleUntil { done.count == 0L }
        val path = File(app.cacheDir, "runtime/downloads/one/download.mp4").absolutePath
        // The saved result is expected at runtime/downloads/one/download.mp4, with type mp4 and
        // the server's video/mp4 content type.
        assertEquals(CachedResult(path, "mp4", null, null, "video/mp4"), engine.loadResultIfValid("one"))
    }

    @Test
    fun separateVideoAndAudioStreamsEndAsOneFile() {
        val dir = app.cacheDir
        fun make(name: String, vararg args: String) = File(dir, name).also {
            // Needs ffmpeg on the PATH. It builds one second of lavfi test picture or sine tone,
            // and the file's bytes are then served under its name.
            ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi") + args + it.path).start().waitFor()
            server.files["/$name"] = it.readBytes()
        }
        make("v.mp4", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt", "yuv420p")
        make("a.m4a", "-i", "sine=frequency=440", "-t", "1")

        val task = request(server.url("/v.mp4"), server.url("/a.m4a"))

        assertEquals(MediaDownloadServiceImpl.FINISHED, task.status)
        // ffprobe lists each stream's codec type one per line, so a merged file gives video, then
        // audio.
        val streams = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", Uri.parse(task.uri).path)
            .start().inputStream.bufferedReader().readLines()
        assertEquals(listOf("video", "audio"), streams)
    }

    @Test
    fun aUrlAnswering400EndsFailedInTheListAndItsRetrySucceeds() {
        // Every path without a file now answers 400 instead of 404.
        server.absent = 400
        val task = request(server.url("/clip.mp4"))
        assertEquals(MediaDownloadServiceImpl.FAILED, task.status)
        assertTrue(service.isDownloading(arrayOf(server.url("/clip.mp4"))).not())

        val list = Robolectric.buildActivity(DownloadListActivity::class.java).setup().get()
        // The holder is created and bound at position 1 directly, without laying out the list.
        val item = list.adapter.createViewHolder(list.window.decorView as ViewGroup, 1) as DownloadItemViewHolder
        list.adapter.bindViewHolder(item, 1)
        assertEquals("下载失败 (ERR_UNKNOWN)", item.binding.tvStatus.text.toString())
        assertEquals("重试", (item.binding.actionButton as TextView).text.toString())

        server.files["/clip.mp4"] = Random.nextBytes(1000)
        // Once the file exists, tapping the retry button downloads it again into the same row.
        item.binding.actionButton.performClick()
        idleUntil { row(task.id).status == 10 }
        assertArrayEquals(server.files["/clip.mp4"], savedBytes(row(task.id)))
    }
}
