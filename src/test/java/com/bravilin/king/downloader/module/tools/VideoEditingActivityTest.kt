/*
 * Robolectric tests that drive VideoEditingActivity through each edit action on short videos
 * generated by ffmpeg, then check the files it hands on with ffprobe or an MD5. Before each test,
 * setUp registers pass-through H.264 and AAC decoders so the player can prepare, and empties the
 * fake gallery so that gallery checks only see what the current test saved. Each test opens the
 * screen with an action and a file, waits for the thumbnail strip, acts on the views, and then
 * reads the next started intent. The preview round trip and the microphone shadow are exercised on
 * their own.
 */
package com.bravilin.king.downloader.module.tools

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.ui.bundle.compat.AudioRecordView
import android.ui.bundle.compat.ThumbPlayerControllerView
import android.ui.bundle.cropper.CropImageView
import android.view.SurfaceView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.media.download.core.util.MediaFileUtils
import app.shared.core.common.util.StoragePathUtils
import com.blankj.utilcode.util.EncryptUtils
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

/** A microphone that the user has refused: while [refused], a recorder fails to prepare. */
@Implements(MediaRecorder::class)
class RefusedMicrophone : ShadowMediaRecorder() {
    /**
     * The exception is thrown before Robolectric's own preparation runs, so a recorder started
     * while the flag is set fails with IOException instead of entering the prepared state.
     */
    @Implementation
    override fun prepare() = if (refused) throw IOException("refused") else super.prepare()

    companion object {
        // This is a static flag shared by every recorder in the sandbox, so a test that sets it
        // must clear it before it records again.
        @JvmField var refused = false
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoEditingActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val input = File(context.filesDir, "in")

    @Before
    fun setUp() {
        // This must run before any activity is built, since the player looks up its decoders when
        // it prepares.
        installDecoders()
        FakeGallery.install(File(context.filesDir, "gallery"))
    }

    private fun intent(action: String, video: File) =
        Intent(context, VideoEditingActivity::class.java).putExtra("action", action).putExtra("file", video.path)

    /**
     * setup() takes the activity through create, start, resume and visible, so views have been
     * laid out by the time it is returned.
     */
    private fun open(action: String, video: File): VideoEditingActivity =
        Robolectric.buildActivity(VideoEditingActivity::class.java, intent(action, video)).setup().get()

    /** Waits for the thumbnail strip under the player. */
    private fun strip(activity: VideoEditingActivity): ThumbPlayerControllerView {
        val controller = activity.findViewById<ThumbPlayerControllerView>(R.id.thumb_controller)
        // The drawable only appears once frames have been extracted, and tests that read media
        // information or sizes rely on that having happened first.
        idleUntil { controller.thumbnailImage.drawable != null }
        return controller
    }

    private fun action(activity: Activity) = activity.findViewById<TextView>(R.id.btn_action)

    /** Opens the preview as the editor asked, saves there and comes back with its result. */
    private fun saveInPreview(editor: Activity, preview: Intent) {
        val screen = Robolectric.buildActivity(PreviewActivity::class.java, preview).setup().get()
        // The first back press raises a confirm dialog, and button1 is its positive button, which
        // starts the save.
        screen.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        // Both conditions are needed: the file must be in the gallery, and allowExit must be set,
        // before a second back press can finish the screen.
        idleUntil { FakeGallery.items.isNotEmpty() && screen.allowExit }
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The preview's result is fed back to the editor by hand, because Robolectric does not
        // deliver results between activities it built separately.
        shadowOf(editor).receiveResult(preview, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    }

    @Test
    fun cropsThePictureToTheChosenAspectAndSavesThePreview() {
        val activity = open(VideoEditingActivity.ACTION_SIZE_CLIPPING, makeVideo(File(input, "clip.mp4")))
        strip(activity)
        val surface = activity.findViewById<PlayerView>(R.id.player).videoSurfaceView as SurfaceView
        // This gives the player surface a 320x240 size, matching the generated video, so the crop
        // view can compute the rectangle of the whole image.
        shadowOf(surface).fakeSurfaceHolder.emitSurfaceChanged(0, 320, 240)
        idleUntil { activity.findViewById<CropImageView>(R.id.image_crop).wholeImageRect != null }
        activity.findViewById<View>(R.id.aspect_ratio_2).performClick()
        val crop = activity.findViewById<CropImageView>(R.id.image_crop)
        // The drag goes from corner to corner, stretching the crop to the largest box the chosen
        // aspect allows; from a 320x240 source, the output is expected to be 240x238.
        drag(crop, 0f, 0f, crop.width.toFloat(), crop.height.toFloat())
        action(activity).performClick()

        val preview = nextStarted(activity)
        assertEquals("action_video_preview", preview.getStringExtra("action"))
        val output = probe(File(preview.getStringExtra("file")!!))
        assertTrue(output, output.contains("width=240\nheight=238"))
        saveInPreview(activity, preview)
        // This runs after the preview result has come back, so the editor can close.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trimsToTheRangeChosenOnTheCachedStrip() {
        val video = makeVideo(File(input, "trim.mp4"))
        val activity = open(VideoEditingActivity.ACTION_TIME_CLIPPING, video)
        val clipping = strip(activity).clippingView
        assertEquals(View.VISIBLE, clipping.visibility)
        // The strip image is expected to be cached under a name derived from the source path, with
        // the size that is asserted next.
        val cached = File(context.externalCacheDir, MediaFileUtils.filenameGenerate(video.absolutePath, "png"))
        assertTrue(probe(cached).contains("width=2130\nheight=160"))
        // A 3 s video with the start handle dragged a third of the strip's width is expected to
        // keep about 2 s, checked within 0.3 s.
        drag(clipping, 0f, 1f, clipping.width / 3f, 1f)
        action(activity).performClick()

        val preview = nextStarted(activity)
        val duration = Regex("duration=([0-9.]+)").find(probe(File(preview.getStringExtra("file")!!)))!!.groupValues[1].toDouble()
        assertEquals(2.0, duration, 0.3)
    }

    @Test
    fun convertsToAGifOfTheChosenWidthAndPreviewsItAsAnImage() {
        val activity = open(VideoEditingActivity.ACTION_VIDEO_GIF, makeVideo(File(input, "gif.mp4")))
        strip(activity)
        // For a 320-pixel-wide source, gif_2 is offered and gif_3 is hidden; gif_2 is expected to
        // produce a GIF 320 pixels wide.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gif_2).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.gif_3).visibility)
        activity.findViewById<View>(R.id.gif_2).performClick()
        action(activity).performClick()

        val preview = nextStarted(activity)
        assertEquals("action_image_preview", preview.getStringExtra("action"))
        assertTrue(probe(File(preview.getStringExtra("file")!!)).contains("codec_name=gif\n"))
        assertTrue(probe(File(preview.getStringExtra("file")!!)).contains("width=320\n"))
        saveInPreview(activity, preview)
    }

    @Test
    fun refusesAGifOfAVideoLongerThanTwoMinutes() {
        // This video is 121 s long, one second past the two-minute limit; it is 32x32 with no
        // audio, so the file stays small.
        val activity = open(VideoEditingActivity.ACTION_VIDEO_GIF, makeVideo(File(input, "long.mp4"), 121, "32x32", false))
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("超过2分钟"))
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // Confirming the refusal dialog closes the editor instead of leaving it open.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun extractsTheAudioTrackIntoTheAudioFolder() {
        val activity = open(VideoEditingActivity.ACTION_EXTRACT_AUDIO, makeVideo(File(input, "song.mp4")))
        val info = activity.findViewById<TextView>(R.id.audio_info_right)
        strip(activity)
        // The audio info text only names the codec after the player has reported the track format.
        idleUntil { info.text.contains("aac") }
        action(activity).performClick()
        // The button's label turning to save_success is the only completion signal this test waits
        // on.
        idleUntil { action(activity).text == activity.getString(R.string.save_success) }

        val audio = File(StoragePathUtils.getAudioDir().absolutePath, "song.aac")
        assertTrue(probe(audio).contains("codec_name=aac"))
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun changesTheMd5AndSavesTheCopyToTheGallery() {
        val activity = open(VideoEditingActivity.ACTION_VIDEO_MODIFY_MD5, makeVideo(File(input, "md5.mp4")))
        val (oldView, newView) = listOf(R.id.tv_old_md5, R.id.tv_new_md5).map { activity.findViewById<TextView>(it) }
        // Hashing counts as finished when the old MD5 is shown and no progress dialog is visible;
        // this is reused after the regenerate click.
        val hashed = { idleUntil { oldView.text.isNotEmpty() && activity.progressDialog?.isVisible != true } }
        hashed()
        val old = oldView.text.toString()
        val first = newView.text.toString()
        activity.findViewById<View>(R.id.btn_new_md5).performClick()
        hashed()
        val second = newView.text.toString()
        assertNotEquals(old, first)
        // Every press of btn_new_md5 must yield a different hash from both the original and the
        // previous one.
        assertNotEquals(first, second)
        action(activity).performClick()
        idleUntil { FakeGallery.items.isNotEmpty() }

        val saved = FakeGallery.items.values.single()
        // The saved copy must match the last hash shown, not the first. The computed hash is
        // lowercased to match the displayed text.
        assertEquals(second, EncryptUtils.encryptMD5File2String(saved).lowercase())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPreviewOpenedWithoutAFileReportsItsSaveAsFailed() {
        // No intent extras are passed, so there is no file to save, and the save is expected to
        // report failure with a toast.
        val screen = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        screen.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.save_fail) }
    }

    @Test
    fun theMd5sAreWorkedOutAwayFromTheMainThread() {
        val intent = intent(VideoEditingActivity.ACTION_VIDEO_MODIFY_MD5, makeVideo(File(input, "md5.mp4")))
        // Only create() runs, so the assertion just after it sees the views exactly as onCreate
        // left them.
        val screen = Robolectric.buildActivity(VideoEditingActivity::class.java, intent).create()
        val hashes = listOf(R.id.tv_old_md5, R.id.tv_new_md5).map { screen.get().findViewById<TextView>(it) }
        // onCreate has returned without hashing the video
        assertEquals(listOf("", ""), hashes.map { it.text.toString() })
        // Each view is filled with a 32-character hexadecimal MD5 once background hashing
        // completes.
        idleUntil { hashes.all { it.text.length == 32 } }
        // its player, still preparing, would otherwise report to the next test
        screen.destroy()
    }

    @Test
    @Config(shadows = [RefusedMicrophone::class])
    fun aRefusedMicrophoneBlocksNeitherPlaybackNorTheNextRecording() {
        // A 10 s timeline; the offsets passed to startRecord and stopRecord are positions on it in
        // milliseconds.
        val track = AudioRecordView(context).apply { contentDuration = 10_000 }
        track.startRecord(0)
        track.stopRecord(1000)
        RefusedMicrophone.refused = true
        assertThrows(IOException::class.java) { track.startRecord(2000) }
        RefusedMicrophone.refused = false
        // This registers a 1000 ms duration for the first recording's file, so Robolectric's
        // MediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.infos[0].path), ShadowMediaPlayer.MediaInfo(1000, 0))
        track.playRecord(500)
        assertTrue(track.player.isPlaying)
        track.stopPlayRecord()
        track.startRecord(3000)
        track.stopRecord(4000)
        // The refused attempt at 2000 leaves no entry behind, so only the recordings at 0 and 3000
        // remain.
        assertEquals(listOf(0L, 3000L), track.infos.map { it.offset })
    }
}
