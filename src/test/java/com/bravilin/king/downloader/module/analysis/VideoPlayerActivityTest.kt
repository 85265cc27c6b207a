/*
 * Robolectric tests for VideoPlayerActivity. One builds a two-second clip with ffmpeg, opens it
 * through pathIntent and waits for the player to be ready. It then picks the 1.5X row and checks
 * the player's playback speed. The other starts the screen with no intent and checks that the
 * error dialog's button finishes it.
 */
package com.bravilin.king.downloader.module.analysis

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun playsALocalFileAndChangesItsSpeed() {
        val video = File(tmp.root, "clip.mp4")
        // A 64x48 test pattern at 10 fps for 2 seconds; waitFor keeps the file complete before the
        // screen opens it.
        ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=10", "-t", "2", video.path)
            .inheritIO().start().waitFor()
        val intent = VideoPlayerActivity.pathIntent(RuntimeEnvironment.getApplication(), video.path)
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // The speed controls are checked only after the player reports STATE_READY.
        idleUntil { activity.player.playbackState == Player.STATE_READY }

        assertEquals(View.VISIBLE, activity.speedButton.visibility)
        val speeds = activity.findViewById<LinearLayout>(R.id.player_speed_select)
        // The speed row is found by its label text rather than by position.
        val option = (0 until speeds.childCount).map { speeds.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_speed_select).text == "1.5X" }
        option.performClick()
        assertEquals(1.5f, activity.player.playbackParameters.speed)
        activity.finish()
    }

    @Test
    fun withoutAVideoItSaysItCannotReadTheData() {
        // Started with no intent, so the screen has no video to open.
        val activity = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup().get()
        assertEquals(listOf(activity.getString(R.string.cannot_read_data), "知道了"), latestDialogTexts())
        clickDialogButton("知道了")
        assertTrue(activity.isFinishing)
    }
}
