package king

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of layout_tool_bar, the screens' title bar (included with the id "toolbar"). */
class LayoutToolbarBinding private constructor(@JvmField val root: View) {
    @JvmField val ivBack: ImageView = root.findViewById(R.id.iv_back)
    @JvmField val tvTitle: TextView = root.findViewById(R.id.tv_title)

    companion object {
        @JvmStatic
        fun bind(root: View) = LayoutToolbarBinding(root)
    }
}
