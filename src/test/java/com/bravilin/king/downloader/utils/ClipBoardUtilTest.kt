/*
 * Checks that ClipBoardUtil puts text on the system clipboard and that each of its three readers
 * gives it back. readClipBoardText answers at once, while getClipBoardText and
 * readClipBoardTextLater hand the text to a callback only after the main looper runs its queue.
 * Each test gets its own activity from the field initializer.
 */
package com.bravilin.king.downloader.utils

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipBoardUtilTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun writesTextAndReadsItBackThroughTheClipboard() {
        ClipBoardUtil.setClipBoardText(activity, "https://v.example/abc")

        // The clip is read straight from ClipboardManager, so its label, the package name, is
        // checked apart from ClipBoardUtil's own reading.
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("com.bravilin.king.downloader", clip.description.label)
        assertEquals("https://v.example/abc", ClipBoardUtil.readClipBoardText(activity))

        // From Android 10 on the read waits for the window: it is posted to the decor view.
        var later: String? = null
        ClipBoardUtil.getClipBoardText(activity) { later = it }
        // Running the main looper's queue delivers the posted read; without it later would still
        // be null.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://v.example/abc", later)
    }

    @Test
    fun anEmptyClipboardReadsAsEmptyText() {
        // An untouched clipboard and one set to "" both read as "", never null.
        assertEquals("", ClipBoardUtil.readClipBoardText(activity))
        ClipBoardUtil.setClipBoardText(activity, "")
        var later: String? = null
        ClipBoardUtil.readClipBoardTextLater(activity) { later = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", later)
    }
}
