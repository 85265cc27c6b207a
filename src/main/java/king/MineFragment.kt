/*
 * Builds the Mine tab from fragment_mine and ties it to the user view model taken from the
 * dependency component. The user line and the VIP line follow the model's user info for as long as
 * the view lives. Taps open the sign-in, VIP, settings or download-list screens.
 */
package king

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.DownloadListActivity
import com.bravilin.king.downloader.ui.activity.LoginActivity
import com.bravilin.king.downloader.ui.activity.SettingsActivity
import com.bravilin.king.downloader.ui.activity.VipActivity
import java.util.Date

/** The Mine tab: the user's account, VIP and settings. */
class MineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // the user (a tap signs in when signed out), the VIP expiry (a tap opens the VIP screen), the
        // settings
        val userViewModel = DependencyInjector.component().userViewModelProvider.get()
        val user = view.findViewById<TextView>(R.id.tvMineUser)
        val vip = view.findViewById<TextView>(R.id.tvMineVip)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, even though
        // the fragment itself may live on.
        userViewModel.userInfoData.observe(viewLifecycleOwner) { info ->
            user.text = info?.nickname ?: getString(R.string.mine_login)
            // With no info the VIP title is shown. A positive vipExpireTime is read as epoch
            // milliseconds by Date and shown in yyyy/MM/dd form. Zero or a negative value shows
            // the no-VIP text.
            vip.text = when {
                info == null -> getString(R.string.vip_title)
                info.vipExpireTime > 0 -> getString(R.string.mine_vip_expire_time, DateUtils.createDateFormat().apply { applyPattern("yyyy/MM/dd") }.format(Date(info.vipExpireTime)))
                else -> getString(R.string.settings_no_vip_desc)
            }
        }
        // A tap on the name does nothing while the model reports a login.
        user.setOnClickListener { if (!userViewModel.isLogin()) startActivity(Intent(requireContext(), LoginActivity::class.java)) }
        vip.setOnClickListener { startActivity(Intent(requireContext(), VipActivity::class.java)) }
        view.findViewById<View>(R.id.tvMineSettings).setOnClickListener { SettingsActivity.Companion.start(requireContext()) }
        view.findViewById<View>(R.id.tv_mine_downloads).setOnClickListener {
            startActivity(Intent(requireContext(), DownloadListActivity::class.java))
        }
    }
}
