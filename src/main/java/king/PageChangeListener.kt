package king

import androidx.viewpager2.widget.ViewPager2
import com.bravilin.king.downloader.ui.activity.MainActivity

/** Marks the tab of the page shown as selected. */
class PageChangeListener(private val activity: MainActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.navTextViews.forEachIndexed { index, tab -> tab.isSelected = index == position }
    }
}
