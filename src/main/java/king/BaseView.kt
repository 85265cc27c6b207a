package king

import android.app.Activity
import android.content.Context

/**
 * What a screen's tasks and view-model callbacks call on it: its context, a toast and the loading
 * dialog ([showDialog] shows it, [onBackRequested] hides it).
 */
interface BaseView {
    fun getContext(): Context

    fun showToast(message: String)

    fun showDialog(message: String, callback: ExtractCallback?)

    fun onBackRequested() = BitmapViewUtils.hideLoading(getContext() as Activity)
}
