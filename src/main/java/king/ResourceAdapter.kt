/*
 * ResourceAdapter fills item_resource cells from its items list. The label comes from the type:
 * anything other than "video" gets the image label. The cover goes through
 * ResourceItemCompanion.toUrl, so Glide sends the item's headers. A tap reports the item and its
 * current position to the host. GridSpacingDecoration pads every cell equally on all sides.
 */
package king

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravilin.king.downloader.R
import com.bumptech.glide.Glide

/** A grid of extracted items, each its cover and its type; a tap goes to [host]. */
class ResourceAdapter(private val host: ExtractHostView) : RecyclerView.Adapter<ResourceAdapter.Holder>() {
    /**
     * Callers fill this list directly and must notify the adapter themselves.
     */
    @JvmField
    val items = ArrayList<ResourceItem>()

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.iv_cover)
        val type: TextView = view.findViewById(R.id.tv_type)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.type.setText(if (item.type == "video") R.string.re_type_video else R.string.re_type_image)
        Glide.with(holder.cover).load(ResourceItemCompanion.toUrl(item)).into(holder.cover)
        // The position is read at tap time, not bind time, so it follows later moves; it can be
        // RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener { host.onItemClick(item, holder, it, holder.bindingAdapterPosition) }
    }
}

/** Even gaps between the cells of a grid. */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // At density 2.75 this gives 5 px per side. Neighbouring cells are therefore 10 px apart,
        // while outer edges get 5 px.
        val gap = (2 * view.resources.displayMetrics.density).toInt()
        outRect.set(gap, gap, gap, gap)
    }
}
