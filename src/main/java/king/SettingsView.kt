package king

import com.bravilin.king.downloader.entity.BaseResponse

/** What the settings rows call on the settings screen. */
interface SettingsView : BaseView {
    fun onRequestSuccess(response: BaseResponse<*>)

    /** Shows [userInfo], or the signed-out rows when it is null. */
    fun updateUserInfo(userInfo: UserInfo?)

    fun onSettingsRefresh()

    fun onRequestFailed(baseResponse: BaseResponse<*>)
}
