/*
 * Checks that getMediaStoreAssetAvailability sorts four MediaStore image URIs into available,
 * missing and inaccessible, and that it rejects a URI whose last segment is not a number.
 * FakeMediaStore is registered under the MediaStore authority and answers both the row query and
 * the file open. Each of these switches on the URI's last path segment, so one id can steer the
 * query result and another the failure on open.
 */
package expo.modules.photoslibrary

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class MediaStoreAssetAvailabilityTest {
    /** A MediaStore with item 1 readable, item 2 in the trash, item 3 gone and item 4 forbidden. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * The single cell is 1 only for item 2. MatrixCursor rejects a row whose length differs
         * from its column count, so this answer fits a one-column projection.
         */
        override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancel: CancellationSignal?) =
            MatrixCursor(projection).apply { addRow(arrayOf(if (uri.lastPathSegment == "2") 1 else 0)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = when (uri.lastPathSegment) {
            "1" -> ParcelFileDescriptor.open(File.createTempFile("asset", ".jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
            "4" -> throw SecurityException("not yours")
            else -> throw FileNotFoundException(uri.toString())
        }
        /**
         * The five-argument query hands over to the Bundle overload, so a caller of either form
         * sees the same row.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = query(u, p, null, null)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun tellsAvailableTrashedMissingAndForbiddenAssetsApart() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        // Builds external image URIs whose last segment is the id the provider switches on; item 3
        // falls to the else branch of openFile.
        val item = { id: Int -> "content://media/external/images/media/$id" }

        assertEquals("available", getMediaStoreAssetAvailability(context, item(1)))
        assertEquals("missing", getMediaStoreAssetAvailability(context, item(2)))
        assertEquals("missing", getMediaStoreAssetAvailability(context, item(3)))
        assertEquals("inaccessible", getMediaStoreAssetAvailability(context, item(4)))
        assertThrows(IllegalArgumentException::class.java) {
            getMediaStoreAssetAvailability(context, "content://media/external/images/media/x")
        }
    }
}
