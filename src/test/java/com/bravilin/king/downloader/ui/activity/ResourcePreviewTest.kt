/*
 * Tests ResourcePreviewActivity opened with a ResourceItem shaped like the one the multi-link
 * screen passes. The item holds a media URL from the test pages, a cover, a Referer header and a
 * detail page URL. For an image it checks the title, saving into a MediaStore row, the share
 * chooser's text, and the info dialog that copies the source page to the clipboard. For a video it
 * checks the play, mute and save controls, and that mute sets the player volume to 0 and back to
 * 1. It also checks that save hands the download service a task with URL, source and headers.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.idleUntil
import king.DependencyInjector
import king.MediaDownloadServiceImpl
import king.ResourceDetail
import king.ResourceItem
import king.ResourceLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ResourcePreviewTest {
    private val pages = ExtractionTestPages()

    @After
    fun close() = pages.close()

    /** Opens the preview as the multi-link screen does, with the item that the app server gave. */
    private fun open(type: String, file: String): ResourcePreviewActivity {
        val item = ResourceItem(type, pages.url(file), pages.url("cover.jpg"), mapOf("Referer" to pages.url("post.html")), ResourceDetail(pages.url("post.html")))
        val intent = Intent(pages.app, ResourcePreviewActivity::class.java).putExtra("media_extra", item)
        return Robolectric.buildActivity(ResourcePreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun anImageIsSavedToTheGallerySharedAndItsSourceCopied() {
        val screen = open("image", "i1.png")
        val binding = screen.binding
        assertEquals(screen.getString(R.string.rp_title_image), binding.toolbar.tvTitle.text)
        assertEquals(View.VISIBLE, binding.imageView.visibility)
        assertEquals(View.GONE, binding.btnPlay.visibility)

        val gallery = ByteArrayOutputStream()
        // the screen's first gallery row
        shadowOf(screen.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        binding.btnSave.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.rp_saved) }
        // The served body of i1.png is the text compared here.
        assertEquals("bytes of i1.png", gallery.toString())
        // Exactly one insert is expected, carrying the PNG MIME type.
        assertEquals("image/png", shadowOf(screen.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))

        binding.btnShare.performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        // The chooser wraps the share intent, whose text is the media URL.
        assertEquals(pages.url("i1.png"), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        binding.btnInfo.performClick()
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(pages.url("post.html"), info.findViewById<TextView>(R.id.message_view)!!.text.toString())
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the click's queued work run before the clipboard is read.
        idleUntil { true }
        assertEquals(pages.url("post.html"), screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun aVideoPlaysMutesAndGoesToTheDownloadService() {
        val screen = open("video", "v.mp4")
        val binding = screen.binding
        assertEquals(screen.getString(R.string.rp_title_video), binding.toolbar.tvTitle.text)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(binding.btnPlay, binding.cbMute, binding.btnSave).map { it.visibility })

        binding.cbMute.performClick()
        // The player behind getMediaPlayService is a ResourceLoader whose volume shows the mute
        // state.
        assertEquals(0f, (screen.getMediaPlayService() as ResourceLoader).volume)
        binding.cbMute.performClick()
        assertEquals(1f, (screen.getMediaPlayService() as ResourceLoader).volume)

        binding.btnSave.performClick()
        val service = DependencyInjector.component().mediaDownloadServiceProvider.get() as MediaDownloadServiceImpl
        idleUntil { service.tasks.isNotEmpty() }
        val task = service.tasks.single()
        // The task stores its URLs as a JSON array and its headers as a JSON object, hence the
        // parsing.
        assertEquals(pages.url("v.mp4") to pages.url("post.html"), org.json.JSONArray(task.urls).getString(0) to task.source)
        assertEquals(pages.url("post.html"), org.json.JSONObject(task.headers).getString("Referer"))
    }
}
