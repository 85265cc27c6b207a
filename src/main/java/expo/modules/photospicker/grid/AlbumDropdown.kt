/*
 * Drives an overlay that holds a RecyclerView of albums. submit replaces the album list and
 * refreshes the adapter of the pp_album_list view inside the overlay. show, hide and toggle switch
 * the overlay's visibility and report the new state to onArrowAnimate. A tap on a row or on the
 * overlay itself closes it.
 */
package expo.modules.photospicker.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R

/** The album list that drops over the grid: a row per album (cover, name, count); a tap picks it. */
class AlbumDropdown(
  private val overlay: View,
  list: RecyclerView,
  private val loader: ThumbnailLoader,
  @Suppress("unused") private val kind: MediaKind,
  private val onSelected: (Album) -> Unit,
  private val onArrowAnimate: (expanded: Boolean) -> Unit,
) {
  private var albums: List<Album> = emptyList()
  /**
   * 56 dp in pixels: at density 2.0 this is 112 px, and it is the size each cover is loaded at.
   */
  private val coverPx = (56 * list.resources.displayMetrics.density).toInt()

  init {
    list.layoutManager = LinearLayoutManager(list.context)
    list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      // The holder keeps no view references, so each bind looks its views up again.
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.pp_item_album_row, parent, false)
      ) {}

      override fun getItemCount() = albums.size

      override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val album = albums[position]
        val row = holder.itemView
        row.findViewById<TextView>(R.id.pp_album_name).text = album.name
        row.findViewById<TextView>(R.id.pp_album_count).text = album.count.toString()
        val cover = row.findViewById<ImageView>(R.id.pp_album_cover)
        // Clearing the image when an album has no cover stops a recycled row from showing another
        // album's cover.
        if (album.cover != null) loader.load(cover, album.cover.contentUri, coverPx) else cover.setImageDrawable(null)
        row.setOnClickListener {
          // The list closes before the caller hears of the choice.
          hide()
          onSelected(album)
        }
      }
    }
    // A tap on the dimmed area outside the list closes it.
    overlay.setOnClickListener { hide() }
  }

  fun submit(albums: List<Album>) {
    this.albums = albums
    overlay.findViewById<RecyclerView>(R.id.pp_album_list).adapter?.notifyDataSetChanged()
  }

  fun toggle() = if (overlay.visibility == View.VISIBLE) hide() else show()

  fun show() {
    overlay.visibility = View.VISIBLE
    onArrowAnimate(true)
  }

  fun hide() {
    // The early return means onArrowAnimate(false) fires only on an actual change from visible to
    // gone; show has no such check.
    if (overlay.visibility != View.VISIBLE) return
    overlay.visibility = View.GONE
    onArrowAnimate(false)
  }
}
