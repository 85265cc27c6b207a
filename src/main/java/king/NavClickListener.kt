package king

import android.view.View
import com.bravilin.king.downloader.ui.activity.MainActivity

/** A bottom-navigation tab opens its page. [id] numbers the listener among the screen's. */
class NavClickListener(private val activity: MainActivity, @Suppress("unused") private val id: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val index = activity.navTextViews.indexOf(view)
        if (index >= 0) activity.binding.viewPager.setCurrentItem(index, false)
    }
}
