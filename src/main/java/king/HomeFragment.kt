package king

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R

/** The Home tab: the entries to the app's tools. */
class HomeFragment : Fragment() {
    private val videoTools = VideoToolEntries(this)
    private val imageTools = ImageToolEntries(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false).also {
            videoTools.addTo(it.findViewById(R.id.home_video_tools))
            imageTools.addTo(it.findViewById(R.id.home_image_tools))
        }
}
