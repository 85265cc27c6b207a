/*
 * Checks MediaPlayActivity under Robolectric. The first test makes a one-second clip with FFmpeg
 * and serves it from a local MediaServer. It opens the screen with the clip's URL, a Referer
 * header map and a media type. It then waits for the ResourceLoader behind getMediaPlayService to
 * report the clip's length, and checks the Referer on the server's requests. The second test
 * leaves out the media type and expects the screen to finish and its player to be released on
 * destroy.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Intent
import com.bravilin.king.downloader.idleUntil
import king.MediaServer
import king.ResourceLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPlayActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aRemoteVideoLoadsWithItsHeaders() {
        val video = File(app.cacheDir, "clip.mp4")
        // testsrc at 10 fps with -t 1 gives the one-second clip whose duration is checked as 1000
        // ms below; -y overwrites a clip left from an earlier run.
        ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1",
            "-pix_fmt", "yuv420p", video.path).start().waitFor()
        MediaServer().use { server ->
            server.files["/clip.mp4"] = video.readBytes()
            val intent = Intent(app, MediaPlayActivity::class.java)
                .putExtra("URL_EXTRA", server.url("/clip.mp4"))
                .putExtra("HEADER_MAP_EXTRA", hashMapOf("Referer" to "https://example.org/"))
                .putExtra("MEDIA_TYPE_EXTRA", "video")
            val screen = Robolectric.buildActivity(MediaPlayActivity::class.java, intent).setup().get()
            val player = screen.getMediaPlayService() as ResourceLoader

            idleUntil { player.getDuration() > 0 }
            assertEquals(1000L, player.getDuration())
            // The server records the Referer of each request; isNotEmpty is needed because all()
            // is true on an empty list.
            assertTrue(server.referers.isNotEmpty() && server.referers.all { it == "https://example.org/" })
        }
    }

    @Test
    fun withoutAMediaTypeTheScreenCloses() {
        val intent = Intent(app, MediaPlayActivity::class.java).putExtra("URL_EXTRA", "http://127.0.0.1:9/a.mp4")
        val controller = Robolectric.buildActivity(MediaPlayActivity::class.java, intent).setup()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertTrue((controller.get().getMediaPlayService() as ResourceLoader).released)
    }
}
