/*
 * Runs each video tool screen end to end on real files. Media makes test videos with the ffmpeg
 * command line and reads results with ffprobe and FFmpeg's PSNR filter. startTool opens a screen
 * with a picked LocalMedia. produce clicks the tool's action, waits until the screen starts
 * MediaPreviewActivity for a result, and returns the file named in that intent. The tests check
 * sizes, durations, stream types and picture content, plus the compress player's position after
 * pause, cancelling a running job, the Home entries and a tool opened without media.
 */
package com.bravilin.king.downloader.ui.activity

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.bravilin.king.downloader.idleUntil
import android.view.ViewGroup
import android.widget.TextView
import com.bravilin.king.downloader.R
import expo.modules.photospicker.grid.GridPickerActivity
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import king.LocalMedia
import king.ResourceLoader
import org.junit.After
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A test video made with FFmpeg, and the properties of a produced file read with ffprobe. */
object Media {
    /**
     * One directory under the system temp dir, kept across runs, so generated sources are reused
     * rather than rebuilt.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "video-tools").apply { mkdirs() }

    /** A [seconds] long [size] video at 25 fps with a sine tone. */
    fun video(seconds: Int = 4, size: String = "320x240"): File {
        // The name holds the length and size, so each distinct request maps to its own cached
        // file; for example video(2) and video(4) never share one.
        val file = File(dir, "source-$seconds-$size.mp4")
        // Two lavfi inputs, a test pattern and a sine tone, are encoded as H.264 with AAC;
        // -shortest ends the file with the shorter stream.
        if (!file.exists()) ffmpeg(
            "-f", "lavfi", "-i", "testsrc=size=$size:rate=25:duration=$seconds", "-f", "lavfi", "-i", "sine=duration=$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.path,
        )
        return file
    }

    /**
     * Runs ffmpeg with errors only and overwrite on, with its output in the test log; check throws
     * on any nonzero exit.
     */
    fun ffmpeg(vararg args: String) = check(ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).inheritIO().start().waitFor() == 0)

    /** format.duration, and per stream codec_type, codec_name, width, height (ffprobe's flat keys). */
    fun probe(file: File): Map<String, String> {
        // The flat writer prints lines such as streams.stream.0.width=320, with string values in
        // quotes; only these entries are asked for.
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration,size:stream=codec_type,codec_name,width,height",
            "-of", "flat", file.path).redirectErrorStream(true).start()
        // Lines without = are dropped, including any error text merged in by redirectErrorStream;
        // each key maps to its value with the quotes stripped.
        return process.inputStream.bufferedReader().readLines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=').trim('"') }
    }

    fun duration(file: File) = probe(file).getValue("format.duration").toDouble()

    /** FFmpeg's PSNR (dB) between [output] and [source] passed through [filter]: high when they show the same picture. */
    fun psnr(output: File, source: File, filter: String, outputFilter: String = "null"): Double {
        // The source's video goes through filter as the reference and the output's through
        // outputFilter, then psnr compares the two; -f null writes no file, only the stats.
        val process = ProcessBuilder("ffmpeg", "-i", output.path, "-i", source.path, "-lavfi", "[1:v]$filter[ref];[0:v]$outputFilter[out];[out][ref]psnr", "-f", "null", "-")
            .redirectErrorStream(true).start()
        // The summary PSNR line comes last in the log.
        val line = process.inputStream.bufferedReader().readLines().last { "PSNR" in it }
        // Identical pictures give inf, which is mapped to 100 so that threshold checks still work;
        // average:34.5 gives 34.5.
        return Regex("average:([0-9.]+|inf)").find(line)!!.groupValues[1].let { if (it == "inf") 100.0 else it.toDouble() }
    }

    /**
     * Wraps a file as a LocalMedia of type video, the form the tools take from the picker.
     */
    fun local(file: File) = LocalMedia(Uri.fromFile(file), file.name, "video")

    /**
     * Gives Robolectric an H.264 decoder (it has none), so that the player learns the video's size;
     * ExoPlayer forgets the decoders that it had looked up, here and after each test.
     */
    fun decoder() {
        MediaCodecUtil.clearDecoderInfoCache()
        // Declares a video/avc decoder for sizes up to 1920x1080 in the flexible YUV420 color
        // format.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(capabilities).build())
        // Input and output buffers of 1,000,000 bytes, with a callback that does nothing to the
        // data.
        ShadowMediaCodec.addDecoder("test.avc", ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000) { _, _ -> })
    }
}

/** Starts [screen] as the Home tab does, with the picked media. */
fun <T : Activity> startTool(screen: Class<T>, file: File, operateType: Int = 0): T {
    // COMMON_LOCAL_MEDIA_EXTRA carries the picked file; OPERATE_TYPE_EXTRA is added only for a
    // nonzero type, so the default call leaves it out.
    val intent = Intent(RuntimeEnvironment.getApplication(), screen).putExtra("COMMON_LOCAL_MEDIA_EXTRA", Media.local(file))
    if (operateType != 0) intent.putExtra("OPERATE_TYPE_EXTRA", operateType)
    return Robolectric.buildActivity(screen, intent).setup().get()
}

/** Clicks [button] and waits for the tool to open the result screen; the produced file. */
fun produce(activity: Activity, button: View): File {
    button.performClick()
    var started: Intent? = null
    // Polls until the tool starts a screen for a result; the intent is kept from inside the lambda
    // because nextStartedActivityForResult takes it off the list.
    idleUntil {
        started = shadowOf(activity).nextStartedActivityForResult?.intent
        started != null
    }
    assertEquals(MediaPreviewActivity::class.java.name, started!!.component!!.className)
    // The result screen receives the produced file's path, and that file is what callers check.
    return File(started!!.getStringExtra("VIDEO_FILE_PATH_EXTRA")!!)
}

@RunWith(RobolectricTestRunner::class)
class VideoToolsTest {
    @After
    fun forgetTheDecoder() = MediaCodecUtil.clearDecoderInfoCache()

    @Test
    fun watermarkKeepsTheVideoAndItsSound() {
        val source = Media.video()
        val activity = startTool(VideoWatermarkActivity::class.java, source)
        val output = produce(activity, activity.binding.btnExport)
        val info = Media.probe(output)
        assertEquals("320", info["streams.stream.0.width"])
        assertEquals("240", info["streams.stream.0.height"])
        assertEquals("audio", info["streams.stream.1.codec_type"])
        // The output must last within 0.2 s of the 4 s source.
        assertEquals(Media.duration(source), Media.duration(output), 0.2)
    }

    @Test
    fun compressAtEachQualityKeepsTheLengthAndShrinksTheFile() {
        val source = Media.video()
        // Qualities 1 to 3 map to tab1 to tab3, each on a fresh screen, and the list collects the
        // output sizes in that order.
        val sizes = (1..3).map { quality ->
            val activity = startTool(VideoCompressActivity::class.java, source)
            val tab = listOf(activity.binding.tab1, activity.binding.tab2, activity.binding.tab3)[quality - 1]
            tab.performClick()
            assertTrue(tab.isSelected)
            val output = produce(activity, activity.binding.btnCompress)
            assertEquals(Media.duration(source), Media.duration(output), 0.2)
            Media.probe(output).getValue("format.size").toLong()
        }
        // Each higher quality number must give a strictly smaller file; the message shows all
        // three sizes.
        assertTrue("$sizes", sizes[0] > sizes[1] && sizes[1] > sizes[2])
    }

    @Test
    fun compressComesBackToThePlaceItLeft() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoCompressActivity::class.java).putExtra("COMMON_LOCAL_MEDIA_EXTRA", Media.local(Media.video()))
        val screen = Robolectric.buildActivity(VideoCompressActivity::class.java, intent).setup()
        val player = screen.get().mediaPlayService as ResourceLoader
        // Moving the main looper on by 10 ms each round advances Robolectric's clock, so the
        // player thread can load the duration.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            player.getDuration() > 0
        }
        player.seekTo(1500, true)
        screen.pause().resume()
        // After pause and resume the position is still 1500 ms, give or take 100 ms.
        assertEquals(1500f, player.getCurrentPosition().toFloat(), 100f)
    }

    @Test
    fun mirrorInEachMode() {
        val source = Media.video(2)
        // One FFmpeg filter per mirror tab; the last keeps the left half and sets its mirror image
        // beside it, so the width stays 320.
        val expected = listOf("hflip", "vflip", "hflip,vflip", "crop=iw/2:ih:0:0,split[l][r];[r]hflip[m];[l][m]hstack")
        expected.forEachIndexed { index, filter ->
            val activity = startTool(VideoMirrorActivity::class.java, source)
            activity.tabs[index].performClick()
            val output = produce(activity, activity.binding.btnConfirm)
            assertEquals("320", Media.probe(output)["streams.stream.0.width"])
            // Above 30 dB against the filtered source shows the output matches that mode; below 25
            // dB against the plain source shows the picture really changed.
            assertTrue(filter, Media.psnr(output, source, filter) > 30)
            assertTrue(filter, Media.psnr(output, source, "null") < 25)
        }
    }

    @Test
    fun speedFollowsTheSliderFromAQuarterToFourTimes() {
        val source = Media.video(2)
        // Progress 0 is quarter speed, so 2 s becomes 8 s; progress 100 is four times, so 2 s
        // becomes 0.5 s.
        for ((progress, length) in listOf(0 to 8.0, 100 to 0.5)) {
            val activity = startTool(VideoSpeedActivity::class.java, source)
            activity.binding.sbSpeed.progress = progress
            val output = produce(activity, activity.binding.btnConfirm)
            assertEquals(length, Media.duration(output), 0.15)
            // The audio stream is kept at both speeds.
            assertEquals("audio", Media.probe(output)["streams.stream.1.codec_type"])
        }
    }

    @Test
    fun cropToAFreeFrameOrEachRatio() {
        val source = Media.video(2)
        // tag: the frame size expected from a 320x240 picture (the free frame is drawn on its right half).
        val expected = listOf("160x240", "240x240", "180x240", "320x240", "134x240", "320x180")
        expected.forEachIndexed { tag, size ->
            val activity = startTool(VideoDimensionCropActivity::class.java, source)
            (activity.ratioViews[tag] as View).performClick()
            // select takes left, top, right and bottom as fractions of the frame view.
            if (tag == 0) activity.binding.cropFrameView.select(0.5f, 0f, 1f, 1f)
            val info = Media.probe(produce(activity, activity.binding.btnConfirm))
            assertEquals(size, info["streams.stream.0.width"] + "x" + info["streams.stream.0.height"])
        }
    }

    @Test
    fun aBoxDrawnOverALetterboxedPictureCropsTheRowsItCovers() {
        // The layout checked below depends on the player knowing the video size.
        Media.decoder()
        val source = Media.video(2, "320x120")
        val activity = startTool(VideoDimensionCropActivity::class.java, source)
        val picture = activity.binding.surfaceView
        val box = activity.binding.cropFrameView
        // the picture fitted to the landscape video, with bands above and below it in the frame;
        // the player's thread works on Robolectric's clock, which moves only as the main looper is run forward
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The wait ends once the surface has a set height and has been laid out at that
            // height.
            picture.layoutParams.height > 0 && picture.height == picture.layoutParams.height
        }
        // the box drawn over the picture's lower half on screen: its rows 60 to 120
        val fraction = { y: Int -> (y - box.top) / box.height.toFloat() }
        box.select(0f, fraction(picture.top + picture.height / 2), 1f, fraction(picture.bottom))
        val output = produce(activity, activity.binding.btnConfirm)
        assertEquals("320x60", Media.probe(output).let { it["streams.stream.0.width"] + "x" + it["streams.stream.0.height"] })
        // The output must match the source cropped to its lower 60 rows.
        assertTrue(Media.psnr(output, source, "crop=320:60:0:60") > 30)
    }

    @Test
    fun cutTheRangeMakeAGifOfItOrExtractItsSound() {
        val source = Media.video(4)
        // Each operate type maps to the codec names expected: H.264 with AAC for 1, GIF for 2, MP3
        // alone for 3.
        for ((type, codecs) in listOf(1 to "h264,aac", 2 to "gif", 3 to "mp3")) {
            val activity = startTool(VideoDurationSelectionActivity::class.java, source, type)
            // 0.25 to 0.75 of the 4 s source selects 1 s to 3 s, a 2 s result.
            activity.binding.rangeSelector.setRange(0.25f, 0.75f)
            val output = produce(activity, activity.binding.btnConfirm)
            val info = Media.probe(output)
            // listOfNotNull drops a missing second stream, so a one-stream file gives a single
            // name.
            assertEquals(codecs, listOfNotNull(info["streams.stream.0.codec_name"], info["streams.stream.1.codec_name"]).joinToString(","))
            assertEquals(2.0, Media.duration(output), 0.25)
        }
    }

    @Test
    fun eraseTheChosenAreaOnly() {
        val source = Media.video(2)
        val activity = startTool(VideoEraseActivity::class.java, source)
        activity.binding.eraseAreaView.select(0.25f, 0.25f, 0.5f, 0.5f)
        val output = produce(activity, activity.binding.btnConfirm)
        assertEquals(Media.duration(source), Media.duration(output), 0.2)
        // 320x240: the area is x 80 to 160, y 60 to 120; the picture right of it is unchanged.
        assertTrue(Media.psnr(output, source, "crop=80:60:80:60", "crop=80:60:80:60") < 25)
        // The strip checked starts at x 170, 10 px past the area's right edge at 160.
        assertTrue(Media.psnr(output, source, "crop=150:240:170:0", "crop=150:240:170:0") > 30)
    }

    @Test
    fun md5ChangesWhileTheStreamsStayAndTheNewFileIsShared() {
        val source = Media.video(2)
        val activity = startTool(ModifyMD5Activity::class.java, source)
        // The screen starts work as soon as it opens; the wait ends once the output file and the
        // action text are both set.
        idleUntil { activity.outputFile != null && activity.binding.tvAction.text.isNotEmpty() }
        val output = activity.outputFile
        assertTrue(activity.binding.tvAction.text.contains(king.md5Of(source)))
        assertTrue(activity.binding.tvMd5.text.contains(king.md5Of(output)))
        assertTrue(king.md5Of(source) != king.md5Of(output))
        val streams = { file: File -> Media.probe(file).filterKeys { it.startsWith("streams.") } }
        // Every ffprobe stream property is equal even though the MD5 differs.
        assertEquals(streams(source), streams(output))
        assertEquals(Media.duration(source), Media.duration(output), 0.05)

        activity.binding.shareButton.performClick()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith(output.name))
    }

    @Test
    fun cancellingTheProgressDialogStopsFFmpeg() {
        // A 60 s source keeps FFmpeg running long enough to cancel it mid-job.
        val source = Media.video(60)
        val activity = startTool(VideoCompressActivity::class.java, source)
        activity.binding.btnCompress.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A percentage in the progress text shows the job is running before it is cancelled.
        idleUntil { dialog.findViewById<TextView>(R.id.tvLoadingMessage).text.endsWith("%") }
        dialog.cancel()
        idleUntil { !dialog.isShowing }
        // The sleep and a final idle let any late callback from the stopped job reach the main
        // looper before the checks.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // No file with the King- prefix may be left in the cache dir.
        assertEquals(emptyList<String>(), activity.cacheDir.list()!!.filter { it.startsWith("King-") })
    }

    @Test
    fun homeEntriesPickAVideoAndOpenTheirTool() {
        val app = RuntimeEnvironment.getApplication()
        // Both the newer video permission and the older storage one are granted, so the picker can
        // open without a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.findViewById<View>(R.id.home_video_tools) != null }
        val grid = main.findViewById<ViewGroup>(R.id.home_video_tools)
        // The Home grid holds ten tool entries.
        assertEquals(10, grid.childCount)
        // the fourth entry: a GIF of a time range (operate type 2)
        grid.getChildAt(3).performClick()
        var pick: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        idleUntil {
            pick = shadowOf(main).nextStartedActivityForResult
            pick != null
        }
        val request = pick!!.intent
        assertEquals(GridPickerActivity::class.java.name, request.component!!.className)
        assertEquals("video", request.getStringExtra(GridPickerActivity.EXTRA_MEDIA_TYPE))
        val picked = Intent().putStringArrayListExtra(GridPickerActivity.RESULT_URIS, arrayListOf("content://media/external/video/media/7"))
            .putStringArrayListExtra(GridPickerActivity.RESULT_NAMES, arrayListOf("a.mp4"))
        // Feeds the picker's result back to MainActivity as if a video had been chosen.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked)
        var tool: Intent? = null
        idleUntil {
            tool = shadowOf(main).nextStartedActivity
            tool != null
        }
        assertEquals(VideoDurationSelectionActivity::class.java.name, tool!!.component!!.className)
        // The chosen entry passes operate type 2 along with the picked media.
        assertEquals(2, tool!!.getIntExtra("OPERATE_TYPE_EXTRA", 0))
        val media = tool!!.getParcelableExtra<LocalMedia>("COMMON_LOCAL_MEDIA_EXTRA")!!
        assertEquals("content://media/external/video/media/7" to "a.mp4", media.uri.toString() to media.name)
    }

    @Test
    fun aToolWithoutItsMediaCloses() {
        val activity = Robolectric.buildActivity(VideoWatermarkActivity::class.java).setup().get()
        // Without COMMON_LOCAL_MEDIA_EXTRA the tool finishes during setup.
        assertTrue(activity.isFinishing)
    }
}
