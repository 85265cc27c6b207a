/*
 * Gives ViewPager2 one page for each entry of a fixed fragment list.
 */
package king

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** Pages over a fixed list of fragments. */
class ResultPagerAdapter(activity: FragmentActivity, private val fragments: List<Fragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount() = fragments.size

    /**
     * Returns the stored instance each time, never a new fragment.
     */
    override fun createFragment(position: Int) = fragments[position]
}
