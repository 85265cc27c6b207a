package king

import android.view.View
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.RedeemVipActivity

/**
 * The redeem-VIP screen's clicks, by [id]: 0 the screen's background (hides the keyboard), 1 submit:
 * the user before the redeem is kept (loadUserInfo, once), then the code goes to the server.
 */
class RedeemClickListener(private val activity: RedeemVipActivity, private val id: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val input = activity.binding.edtRv
        when (id) {
            0 -> BitmapViewUtils.hideKeyboard(input)
            1 -> {
                BitmapViewUtils.hideKeyboard(input)
                if (activity.prevUserInfo == null) activity.loadUserInfo()
                activity.showDialog(activity.getString(R.string.rv_redeeming), null)
                activity.getUserViewModel().redeem(input.text.toString().trim())
            }
        }
    }
}
