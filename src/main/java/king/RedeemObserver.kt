package king

import androidx.lifecycle.Observer
import com.bravilin.king.downloader.entity.BaseResponse
import com.bravilin.king.downloader.ui.activity.RedeemVipActivity

/**
 * The redeem-VIP screen's answers, by [id]: 0 the user read again (onUserInfo), 2 the redeem (the
 * wait ends, then onRedeemResponse).
 */
class RedeemObserver(private val activity: RedeemVipActivity, private val id: Int) : Observer<BaseResponse<*>> {
    override fun onChanged(value: BaseResponse<*>) {
        when (id) {
            0 -> activity.onUserInfo(value.data as UserInfo?)
            2 -> {
                activity.onBackRequested()
                activity.onRedeemResponse(value)
            }
        }
    }
}
