package king

import com.bravilin.king.downloader.entity.BaseResponse

/** What the redeem-VIP screen's listeners and observers call on it. */
interface RedeemVipView : BaseView {
    fun onRedeemResponse(response: BaseResponse<*>)

    fun onUserInfo(userInfo: UserInfo?)

    /** Keeps the user as it is before a redeem, and reads it again from the server. */
    fun loadUserInfo()

    fun onError(baseResponse: BaseResponse<*>)
}
