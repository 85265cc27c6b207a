package expo.modules.photospicker.grid

import android.content.ContentResolver
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import expo.modules.photospicker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads thumbnails off the main thread while the screen lives, keeps recent ones in memory, and
 * sets each on its view only if the view still shows the same item (tag pp_tag_thumb_id).
 */
class ThumbnailLoader(private val resolver: ContentResolver, private val scope: LifecycleCoroutineScope) {
  private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
  }

  fun load(view: ImageView, uri: Uri, sizePx: Int) {
    val key = "$uri@$sizePx"
    view.setTag(R.id.pp_tag_thumb_id, key)
    cache.get(key)?.let {
      view.setImageBitmap(it)
      return
    }
    view.setImageDrawable(null)
    scope.launch {
      val bitmap = withContext(Dispatchers.IO) { decode(resolver, uri, sizePx) }
      if (bitmap != null) cache.put(key, bitmap)
      if (view.getTag(R.id.pp_tag_thumb_id) == key) {
        if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageResource(R.drawable.pp_ic_broken)
      }
    }
  }

  companion object {
    /** A bitmap of about [sizePx] square, or null when the item cannot be read. */
    fun decode(resolver: ContentResolver, uri: Uri, sizePx: Int): Bitmap? = try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resolver.loadThumbnail(uri, Size(sizePx, sizePx), null)
      } else {
        val id = uri.lastPathSegment!!.toLong()
        @Suppress("DEPRECATION")
        if (uri.toString().contains("/video/")) MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        else MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
      }
    } catch (e: Exception) {
      null
    }
  }
}
