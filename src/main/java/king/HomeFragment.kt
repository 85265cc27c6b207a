/*
 * Shows the Home tab: it inflates fragment_home, adds the video and image tool entries to their
 * two containers, and makes two entries open the single and multi resource extract screens.
 */
package king

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MultiResourceExtractActivity
import com.bravilin.king.downloader.ui.activity.ResourceExtractActivity

/** The Home tab: the entries to the app's tools. */
class HomeFragment : Fragment() {
    private val videoTools = ToolEntries(this, "video", videoToolEntries)
    private val imageTools = ToolEntries(this, "image", imageToolEntries)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false).also {
            // The entries are added inside also, before the view is returned, so they are in place
            // by the time onViewCreated runs.
            videoTools.addTo(it.findViewById(R.id.home_video_tools))
            imageTools.addTo(it.findViewById(R.id.home_image_tools))
        }

    /**
     * fragment_home must contain both ids, because open calls setOnClickListener on what
     * findViewById returns.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        open(view, R.id.tvHomeResourceExtract, ResourceExtractActivity::class.java)
        open(view, R.id.tvHomeMultiResourceExtract, MultiResourceExtractActivity::class.java)
    }

    /** The entry [id] opens the screen [screen]. */
    private fun open(view: View, id: Int, screen: Class<*>) =
        view.findViewById<View>(id).setOnClickListener { startActivity(Intent(requireContext(), screen)) }
}
