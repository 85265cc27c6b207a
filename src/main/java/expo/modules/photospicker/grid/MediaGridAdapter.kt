/*
 * Binds grid cells from the list that submit supplies. Selection state is not stored here: each
 * bind asks selectionIndexOf, where null means not selected, and refreshSelection re-binds the
 * cells whose badge may have moved. Taps and long presses go straight to the caller's callbacks.
 */
package expo.modules.photospicker.grid

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import expo.modules.photospicker.MediaKind
import expo.modules.photospicker.R

/** The grid's cells: thumbnail, a numbered badge in multi-select, a scrim when selected, a video's length. */
class MediaGridAdapter(
  private val loader: ThumbnailLoader,
  private val kind: MediaKind,
  private val isMultiSelect: Boolean,
  private val thumbnailSizePx: Int,
  private val primaryColorProvider: () -> Int?,
  private val onTap: (MediaItem) -> Unit,
  private val onLongPress: (MediaItem) -> Unit,
  private val selectionIndexOf: (MediaItem) -> Int?,
) : RecyclerView.Adapter<MediaGridAdapter.Cell>() {

  private var items: List<MediaItem> = emptyList()

  class Cell(view: View) : RecyclerView.ViewHolder(view) {
    val thumb: ImageView = view.findViewById(R.id.pp_thumb)
    val check: TextView = view.findViewById(R.id.pp_check)
    val scrim: View = view.findViewById(R.id.pp_selected_scrim)
    val duration: TextView = view.findViewById(R.id.pp_duration)
  }

  fun submit(items: List<MediaItem>) {
    this.items = items
    notifyDataSetChanged()
  }

  /** Re-binds the cells of these ids (their badge numbers may have changed). */
  fun refreshSelection(ids: List<Long>) {
    // Each item is checked against the id list, so the cost is items times ids.
    items.forEachIndexed { position, item -> if (item.id in ids) notifyItemChanged(position) }
  }

  override fun getItemCount() = items.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Cell {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.pp_item_media_cell, parent, false)
    // The cell's height is fixed to the thumbnail size, and its width comes from the layout.
    view.layoutParams.height = thumbnailSizePx
    return Cell(view)
  }

  override fun onBindViewHolder(cell: Cell, position: Int) {
    val item = items[position]
    loader.load(cell.thumb, item.contentUri, thumbnailSizePx)
    val index = selectionIndexOf(item)
    cell.check.visibility = if (isMultiSelect) View.VISIBLE else View.GONE
    // An unselected cell shows an empty badge.
    cell.check.text = index?.toString().orEmpty()
    cell.check.setBackgroundResource(if (index != null) R.drawable.pp_check_badge else R.drawable.pp_check_badge_idle)
    // The tint applies only when the cell is selected and the provider returns a colour; a null
    // tint leaves the drawable's own colours.
    cell.check.backgroundTintList = if (index != null) primaryColorProvider()?.let { ColorStateList.valueOf(it) } else null
    cell.scrim.visibility = if (index != null) View.VISIBLE else View.GONE
    cell.duration.visibility = if (kind == MediaKind.VIDEO) View.VISIBLE else View.GONE
    val seconds = item.durationMs / 1000
    // A durationMs of 125400 gives 125 s and "2:05". Minutes do not wrap into hours, so 3725 s
    // shows "62:05", and image cells also get text that stays hidden.
    cell.duration.text = String.format("%d:%02d", seconds / 60, seconds % 60)
    cell.itemView.setOnClickListener { onTap(item) }
    cell.itemView.setOnLongClickListener {
      onLongPress(item)
      // Returning true consumes the long press, so the tap handler does not also fire.
      true
    }
  }
}
