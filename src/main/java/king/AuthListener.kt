package king

import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.LoginActivity
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

/**
 * The answer of a QQ sign-in on the login screen: QQ's openid and access token go to the app
 * server, which signs the user in (the screen's loginResult); an error or a cancel ends the wait.
 */
class AuthListener(private val activity: LoginActivity) : IUiListener {
    override fun onComplete(response: Any?) {
        val json = response as? JSONObject
        val openid = json?.optString("openid").orEmpty()
        val accessToken = json?.optString("access_token").orEmpty()
        if (openid.isEmpty() || accessToken.isEmpty()) {
            activity.hideLoading()
            activity.showToast(activity.getString(R.string.login_qq_failed))
            return
        }
        activity.userViewModel.qqLogin(openid, accessToken)
    }

    override fun onError(error: UiError?) {
        activity.hideLoading()
        activity.showToast(activity.getString(R.string.login_qq_failed) + (error?.errorMessage?.let { "：$it" } ?: ""))
    }

    override fun onCancel() {
        activity.hideLoading()
        activity.showToast(activity.getString(R.string.login_qq_cancel))
    }

    override fun onWarning(code: Int) {}
}
