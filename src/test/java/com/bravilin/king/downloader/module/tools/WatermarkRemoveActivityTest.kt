/*
 * Robolectric test for WatermarkRemoveActivity on a single 320x240 still image. Erasing is refused
 * until a user is signed in; the refusal offers a way to log in. Once an auth context is set, the
 * same tap produces an image preview. That output is checked to keep its size and to differ from
 * the source inside the drawn box.
 */
package com.bravilin.king.downloader.module.tools

import android.content.Intent
import android.ui.bundle.cropper.CropImageView
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.bravilin.king.downloader.KingApp
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.bean.AuthContext
import com.bravilin.king.downloader.idleUntil
import com.bravilin.king.downloader.module.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

@RunWith(RobolectricTestRunner::class)
class WatermarkRemoveActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val input = File(context.filesDir, "in")

    @Before
    fun setUp() = installDecoders()

    private fun open(action: String, file: File): WatermarkRemoveActivity {
        val intent = Intent(context, WatermarkRemoveActivity::class.java).putExtra("action", action).putExtra("file", file.path)
        // setup() lays the views out, so the crop view has a size once idle.
        return Robolectric.buildActivity(WatermarkRemoveActivity::class.java, intent).setup().get()
    }

    private fun logIn() = KingApp.SharedInstance().setAuthContext(GsonUtils.fromJson("""{"uid":"u1","token":"t1"}""", AuthContext::class.java))

    /** The frames' checksum inside the box x=80 y=60 w=160 h=120 of a 320x240 picture. */
    private fun boxSum(file: File) = run("ffmpeg", "-v", "error", "-i", file.path, "-vf", "crop=150:110:85:65", "-f", "md5", "-")

    @Test
    fun asksToLogInFirstThenErasesTheLogoInTheBoxDrawnOnAnImageAndPreviewsIt() {
        val image = File(input, "logo.png").apply { parentFile!!.mkdirs() }
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240", "-frames:v", "1", image.path)
        val activity = open(WatermarkRemoveActivity.ACTION_IMAGE_WATERMARK_REMOVE, image)
        val crop = activity.findViewById<CropImageView>(R.id.image_crop)
        idleUntil { crop.width > 0 }
        // The image is fitted into the view and centred; for example, a 640x600 view gives scale
        // min(2, 2.5)=2, left 0 and top (600-480)/2=60.
        val scale = minOf(crop.width / 320f, crop.height / 240f)
        val left = (crop.width - 320 * scale) / 2
        val top = (crop.height - 240 * scale) / 2
        // The drag runs from the box's top-left corner at (80,60) to its bottom-right corner at
        // (240,180), in image pixels mapped to view coordinates.
        drag(crop, left + 80 * scale, top + 60 * scale, left + 240 * scale, top + 180 * scale)
        activity.findViewById<View>(R.id.btn_action).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("您还未登录，登录后即可免费去水印~", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // The dialog's positive button is expected to start LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Setting the auth context directly stands in for finishing the login screen.
        logIn()
        Thread.sleep(1000)
        activity.findViewById<View>(R.id.btn_action).performClick()

        val preview = nextStarted(activity)
        assertEquals("action_image_preview", preview.getStringExtra("action"))
        val output = File(preview.getStringExtra("file")!!)
        assertTrue(probe(output).contains("width=320\nheight=240"))
        // The frames inside the box must change, while the whole image keeps its 320x240 size.
        assertNotEquals(boxSum(image), boxSum(output))
    }
}
