package king

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.DownloadListActivity

/** The Mine tab: the user's account, VIP and settings. */
class MineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.tv_mine_downloads).setOnClickListener {
            startActivity(Intent(requireContext(), DownloadListActivity::class.java))
        }
    }
}
