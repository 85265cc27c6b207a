package expo.modules.photospicker.grid

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import expo.modules.photospicker.MediaKind

/** One image or video of the device's MediaStore. */
data class MediaItem(
  val id: Long,
  val bucketId: String?,
  val bucketName: String?,
  val contentUri: Uri,
  val displayName: String?,
  val durationMs: Long,
)

/** One album (MediaStore bucket); a null [bucketId] is the album of all items. */
data class Album(val bucketId: String?, val name: String, val cover: MediaItem?, val count: Int)

/** Reads the images or videos of the MediaStore, newest first, and groups them into albums. */
class MediaStoreRepository(private val resolver: ContentResolver) {

  fun queryAll(kind: MediaKind): List<MediaItem> {
    val collection = collection(kind)
    val columns = arrayOf(
      MediaStore.MediaColumns._ID,
      MediaStore.MediaColumns.BUCKET_ID,
      MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.DURATION,
    )
    val items = ArrayList<MediaItem>()
    // Without the read permission the query fails: the picker then shows its empty text.
    val cursor = try {
      resolver.query(collection, columns, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
    } catch (e: SecurityException) {
      null
    } ?: return items
    cursor.use {
      while (it.moveToNext()) {
        val id = it.getLong(0)
        items += MediaItem(
          id = id,
          bucketId = it.getString(1),
          bucketName = it.getString(2),
          contentUri = ContentUris.withAppendedId(collection, id),
          displayName = it.getString(3),
          durationMs = if (kind == MediaKind.VIDEO && !it.isNull(4)) it.getLong(4) else 0L,
        )
      }
    }
    return items
  }

  /** The album of all items (named [allLabel]) first, then one per bucket in the order met. */
  fun queryAlbums(kind: MediaKind, allLabel: String): List<Album> {
    val items = queryAll(kind)
    val albums = arrayListOf(Album(null, allLabel, items.firstOrNull(), items.size))
    items.groupBy { it.bucketId }.forEach { (bucketId, bucket) ->
      if (bucketId != null) albums += Album(bucketId, bucket.first().bucketName ?: bucketId, bucket.first(), bucket.size)
    }
    return albums
  }

  private fun collection(kind: MediaKind): Uri =
    if (kind == MediaKind.VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
}
