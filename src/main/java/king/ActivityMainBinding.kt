/*
 * Holds the main screen's views, looked up by id when inflate builds the binding: the ViewPager2
 * that shows the pages, and the home and mine tabs of the bottom bar.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bravilin.king.downloader.R

/** View binding of activity_main. */
class ActivityMainBinding private constructor(@JvmField val root: View) {
    @JvmField
    val viewPager: ViewPager2 = root.findViewById(R.id.viewPager)

    @JvmField
    val tvBottomNavHome: TextView = root.findViewById(R.id.tvBottomNavHome)

    @JvmField
    val tvBottomNavMine: TextView = root.findViewById(R.id.tvBottomNavMine)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
