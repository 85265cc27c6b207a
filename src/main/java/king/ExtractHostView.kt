package king

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The screen or page that shows a [ResourceAdapter]: it opens the item that is tapped. */
interface ExtractHostView {
    fun onItemClick(data: Any, vh: RecyclerView.ViewHolder, view: View, position: Int)
}
