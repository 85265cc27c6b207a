/*
 * Drives GridPickerActivity in Robolectric over a FakeMediaStore whose rows each test sets before
 * opening the picker. The provider ignores the URI, the selection and the sort, so rows arrive in
 * the order listed and grid positions follow that list. Opening waits for the loading view to go.
 * Each check then lays out the grid or the album list to reach its view holders and taps them. The
 * result intent carries URIs and names in tap order.
 */
package expo.modules.photospicker.grid

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.idleUntil
import expo.modules.photospicker.PickerThemeColors
import expo.modules.photospicker.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The MediaStore as a test sets it: rows of (id, bucket id, bucket name, display name, duration). */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every row goes out as given, so each array must match the projection's column count and
     * order; selection and sort change nothing.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every provider instance and every test, so each test assigns it before calling
         * open.
         */
        var rows: List<Array<Any?>> = emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
class GridPickerActivityTest {

    private fun open(limit: Int, theme: PickerThemeColors? = null): GridPickerActivity {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val intent = Intent().putExtra(GridPickerActivity.EXTRA_MEDIA_TYPE, "video").putExtra(GridPickerActivity.EXTRA_SELECTION_LIMIT, limit)
            .putExtra(GridPickerActivity.EXTRA_THEME, theme)
        val activity = Robolectric.buildActivity(GridPickerActivity::class.java, intent).setup().get()
        // The loading view stays visible while rows load, so the test waits for it to go before
        // reading any counts.
        idleUntil { activity.findViewById<View>(R.id.pp_loading).visibility == View.GONE }
        return activity
    }

    /**
     * A RecyclerView creates view holders only on layout, so the grid is measured and laid out at
     * 1080×1920 each time; without this, findViewHolderForAdapterPosition gives null.
     */
    private fun GridPickerActivity.grid() = findViewById<RecyclerView>(R.id.pp_grid).apply { measure(0, 0); layout(0, 0, 1080, 1920) }

    @Test
    fun picksFromAnAlbumUpToTheLimitAndReturnsUrisAndNamesInTapOrder() {
        FakeMediaStore.rows = listOf(
            arrayOf(3L, "b1", "Camera", "c.mp4", 3000L),
            arrayOf(2L, "b2", "Download", "b.mp4", 2000L),
            arrayOf(1L, "b1", "Camera", "a.mp4", 1000L),
        )
        val activity = open(limit = 2)
        // With rows listed 3, 2, 1, grid positions 0, 1 and 2 hold c.mp4, b.mp4 and a.mp4.
        assertEquals(3, activity.grid().adapter!!.itemCount)
        assertEquals("所有视频", activity.findViewById<TextView>(R.id.pp_album_title).text)

        // The album list: all, Camera (2), Download (1); picking Camera shows its two videos.
        activity.findViewById<View>(R.id.pp_album_switch).performClick()
        val albums = activity.findViewById<RecyclerView>(R.id.pp_album_list).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        assertEquals(3, albums.adapter!!.itemCount)
        albums.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("Camera", activity.findViewById<TextView>(R.id.pp_album_title).text)
        val grid = activity.grid()
        assertEquals(2, grid.adapter!!.itemCount)

        activity.findViewById<View>(R.id.pp_album_switch).performClick()
        // Back to the first entry, the whole library, so all three videos are in the grid again.
        albums.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.grid().findViewHolderForAdapterPosition(2)!!.itemView.performClick() // a.mp4
        activity.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick() // c.mp4
        // a.mp4 was tapped first, so its check badge shows order 1 even though it sits last in the
        // grid.
        assertEquals("1", activity.grid().findViewHolderForAdapterPosition(2)!!.itemView.findViewById<TextView>(R.id.pp_check).text)
        activity.grid().findViewHolderForAdapterPosition(1)!!.itemView.performClick() // over the limit
        assertEquals("最多只能选择 2 项", ShadowToast.getTextOfLatestToast())
        // The third tap was refused, so the count stays at the limit of 2.
        assertEquals("确定(2)", activity.findViewById<TextView>(R.id.pp_confirm).text)

        activity.findViewById<View>(R.id.pp_confirm).performClick()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // URIs follow tap order, not grid order: id 1 (a.mp4) comes before id 3 (c.mp4), each
        // built from the video collection URI.
        assertEquals(
            listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/1", MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/3"),
            result.resultIntent.getStringArrayListExtra(GridPickerActivity.RESULT_URIS)
        )
        assertEquals(listOf("a.mp4", "c.mp4"), result.resultIntent.getStringArrayListExtra(GridPickerActivity.RESULT_NAMES))
    }

    @Test
    fun anEmptyLibraryShowsTheEmptyText() {
        FakeMediaStore.rows = emptyList()
        val activity = open(limit = 1)
        // With no rows the empty text shows, and the picker stays open instead of finishing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pp_empty).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aThemedBackgroundIsTheGridsBackground() {
        FakeMediaStore.rows = emptyList()
        val activity = open(limit = 1, theme = PickerThemeColors(background = "#FF203040"))
        // The theme's ARGB string #FF203040 becomes the grid's ColorDrawable color 0xFF203040.
        assertEquals(0xFF203040.toInt(), (activity.findViewById<View>(R.id.pp_grid).background as ColorDrawable).color)
    }
}
