/*
 * Extension functions that let Kotlin screens call the BitmapViewUtils toast, loading, error,
 * visibility, back-button and keyboard helpers as members of Context, Activity or View. Each one
 * passes its receiver and arguments straight through.
 */
package king

import android.app.Activity
import android.content.Context
import android.view.View
import com.bravilin.king.downloader.entity.BaseResponse

// The Kotlin screens' forms of the common UI helpers in BitmapViewUtils.

fun Context.toast(message: String?) = BitmapViewUtils.showToast(this, message)

/**
 * The callback is passed on as given, and it may be null.
 */
fun Activity.showLoadingDialog(message: String?, callback: ExtractCallback?) =
    BitmapViewUtils.showLoading(this, message, callback)

fun Activity.dismissLoadingDialog() = BitmapViewUtils.hideLoading(this)

fun Context.showErrorResponse(response: BaseResponse<*>) = BitmapViewUtils.showErrorResponse(this, response)

fun View.setVisibleIf(visible: Boolean) = BitmapViewUtils.setVisible(this, visible)

fun View.finishOnClick() = BitmapViewUtils.setupBackButton(this)

fun View.hideKeyboard() = BitmapViewUtils.hideKeyboard(this)
