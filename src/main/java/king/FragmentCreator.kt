package king

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentCreator {
    /**
     * The page at [index]: the fragment that the pager restored under its tag "f" + index, or a new
     * one.
     */
    @JvmStatic
    fun create(fm: FragmentManager, type: Class<out Fragment>, index: Int): Fragment =
        fm.findFragmentByTag("f$index") ?: type.getDeclaredConstructor().newInstance()
}
