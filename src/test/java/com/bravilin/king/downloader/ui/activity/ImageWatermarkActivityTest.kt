/*
 * Robolectric tests with native graphics of the watermark screen and of the Home tab's image tool
 * entries. picture writes a 640x400 grey PNG to the cache, and touch sends a DOWN and UP pair at
 * one point. The first test sets text and colour through the colour bar and square, exports, and
 * scans the decoded pixels. The second test taps each Home tool, answers the GridPickerActivity
 * request with the picture's Uri, and checks that the tool's screen receives it.
 */
package com.bravilin.king.downloader.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import expo.modules.photospicker.grid.GridPickerActivity
import king.LocalMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageWatermarkActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun picture(): File {
        val picture = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.GRAY)
        // Each call writes to the same cache file name, replacing the file written before.
        return File(app.cacheDir, "picture.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun touch(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Both events share one timestamp and point, so the view sees a tap at (x, y).
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    @Test
    fun putsTheTextInThePickedColourOnTheImage() {
        val intent = Intent(app, ImageWatermarkActivity::class.java)
            .putExtra("COMMON_LOCAL_MEDIA_EXTRA", LocalMedia(Uri.fromFile(picture()), "picture.png", "image"))
        val activity = Robolectric.buildActivity(ImageWatermarkActivity::class.java, intent).setup().get()
        val binding = activity.binding
        // The wait ends when the view's dimension ratio equals the picture's 640:400, which shows
        // the image's size has been read.
        idleUntil { (binding.watermarkView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio == "640:400" }

        binding.etWatermarkText.setText("KING")
        // a blue hue on the bar, then its full colour at the square's top right corner
        touch(binding.colorBar, binding.colorBar.width * 0.7f, 5f)
        // x at the full width and y at 0 hit the square's top right corner.
        touch(binding.colorPicker, binding.colorPicker.width.toFloat(), 0f)
        idleUntil { true }
        val colour = binding.watermarkView.color
        assertEquals(binding.colorPicker.getCurColor(), colour)
        assertTrue(Color.blue(colour) > 200 && Color.red(colour) < 100)

        // The file returned by produce for the export button is decoded, and it keeps the
        // picture's 640 px width.
        val result = BitmapFactory.decodeFile(produce(activity, binding.btnExport).path)
        assertEquals(640, result.width)
        // Row-major pixels: the pixel at (x, y) sits at y * 640 + x, out of 256000 in all.
        val pixels = IntArray(640 * 400).also { result.getPixels(it, 0, 640, 0, 0, 640, 400) }
        // the text in its colour near the top left corner; the rest of the picture as it was
        assertTrue((0 until 200).any { y -> (0 until 320).any { x -> pixels[y * 640 + x] == colour } })
        assertTrue((200 until 400).all { y -> (320 until 640).all { x -> pixels[y * 640 + x] == Color.GRAY } })
    }

    @Test
    fun theHomeTabOpensEachImageToolOnThePickedImage() {
        // The image read permission is granted before the Home tab is created, so the taps below
        // run with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tools grid must hold exactly two entries, erase first and watermark second, matching
        // the order of the list below.
        idleUntil { main.findViewById<GridLayout>(R.id.home_image_tools)?.childCount == 2 }
        val entries = main.findViewById<GridLayout>(R.id.home_image_tools)
        val uri = Uri.fromFile(picture())
        for ((index, tool) in listOf(ImageEraseActivity::class.java, ImageWatermarkActivity::class.java).withIndex()) {
            entries.getChildAt(index).performClick()
            var pick: Intent? = null
            // Retries until a start for a result is recorded; the var carries the intent out of
            // the predicate that idleUntil takes.
            idleUntil {
                pick = shadowOf(main).nextStartedActivityForResult?.intent
                pick != null
            }
            assertEquals(GridPickerActivity::class.java.name, pick!!.component!!.className)
            // The picker's answer carries the picture's Uri as a string in RESULT_URIS.
            shadowOf(main).receiveResult(pick!!, Activity.RESULT_OK, Intent().putStringArrayListExtra(GridPickerActivity.RESULT_URIS, arrayListOf(uri.toString())))
            val started = shadowOf(main).nextStartedActivity
            assertEquals(tool.name, started.component!!.className)
            // The erase screen receives URI_EXTRA while the watermark screen receives a
            // LocalMedia, so either form is accepted here.
            val picked = started.getParcelableExtra<Uri>("URI_EXTRA") ?: started.getParcelableExtra<LocalMedia>("COMMON_LOCAL_MEDIA_EXTRA")!!.uri
            assertEquals(uri, picked)
        }
    }
}
