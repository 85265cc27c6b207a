package king

import android.content.Context
import com.bravilin.king.downloader.entity.BaseResponse

/** What the view model needs of the login screen. */
interface LoginView {
    fun getContext(): Context

    fun showToast(s: String)

    fun showLoading(s: String, listener: ExtractCallback?)

    fun hideLoading()

    fun showResponseError(baseResponse: BaseResponse<*>)

    fun onSendCodeResult(response: BaseResponse<*>)
}
