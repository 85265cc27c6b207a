package king

import androidx.lifecycle.Observer
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import com.bravilin.king.downloader.ui.activity.BindPhoneActivity

/**
 * The bind-phone screen's answers. [id] 1, the bind: a failure ends the wait with the server's
 * error; on success the user is read again. [id] 0, that user: the screen closes with "bound", or
 * shows the error.
 */
class UserResultObserver(private val activity: BindPhoneActivity, private val id: Int) : Observer<BaseResponse<*>> {
    override fun onChanged(value: BaseResponse<*>) {
        if (id == 1 && value.isSuccess) return
        activity.hideLoading()
        if (!value.isSuccess) {
            activity.showError(value)
        } else if (id == 0) {
            activity.showToast(activity.getString(R.string.bp_success))
            activity.finish()
        }
    }
}
