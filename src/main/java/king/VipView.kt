package king

import android.content.Context
import com.bravilin.king.downloader.entity.BaseResponse

/** What the VIP screen's observers call on it. */
interface VipView {
    val context: Context

    fun showToast(msg: String)

    fun showLoading(msg: String, callback: ExtractCallback?)

    fun showError(baseResponse: BaseResponse<*>)

    fun hideLoading()
}

/** An Observer that hands each value to [onChange]. */
class LiveDataObserver<T>(private val onChange: (T) -> Unit) : androidx.lifecycle.Observer<T> {
    override fun onChanged(value: T) = onChange(value)
}
