package king

import android.content.Context
import com.bravilin.king.downloader.entity.BaseResponse

/** A screen that asks for an SMS code and gets the server's answer (the bind-phone screen). */
interface SmsCodeCallback {
    fun context(): Context

    fun showToast(title: String)

    fun onSmsCodeResult(response: BaseResponse<*>)

    fun showLoading(title: String, callback: ExtractCallback?)

    fun hideLoading()

    fun showError(baseResponse: BaseResponse<*>)
}
