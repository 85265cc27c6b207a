/*
 * Exposes QQ SDK login to JavaScript as an Expo module named Qq. registerApp creates one shared
 * Tencent instance, and isInstalled and login reject until it exists. login keeps its promise in
 * loginPromise and starts the SDK flow. The SDK result comes back through OnActivityResult to the
 * single loginListener, which takes the pending promise, clears the field and then settles it.
 */
package expo.modules.qq

import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class QqModule : Module() {
  private var tencent: Tencent? = null
  /**
   * Holds at most one pending login promise. Each listener callback takes it and sets the field to
   * null, so a late or repeated callback finds null and does nothing.
   */
  private var loginPromise: Promise? = null

  private val loginListener = object : IUiListener {
    override fun onComplete(response: Any?) {
      val promise = loginPromise ?: return
      loginPromise = null

      // A response that is not a JSONObject becomes null and is rejected below. Missing keys give
      // blank strings through optString, so the blank check catches absent and empty values alike.
      val json = response as? JSONObject
      val openid = json?.optString("openid").orEmpty()
      val accessToken = json?.optString("access_token").orEmpty()

      if (json == null || openid.isBlank() || accessToken.isBlank()) {
        promise.reject(CodedException("ERR_QQ_EMPTY", "QQ 返回缺少 openid / access_token", null))
        return
      }

      // 把登录结果写入 SDK 内部 session cache
      tencent?.initSessionCache(json)

      // expires_in falls back to 0.0 when the key is absent or not numeric.
      promise.resolve(
        QqLoginResult(
          openid,
          accessToken,
          json.optDouble("expires_in", 0.0)
        )
      )
    }

    // Warnings leave loginPromise untouched, so the login stays pending until a later complete,
    // error or cancel callback.
    override fun onWarning(code: Int) {
      // ignore
    }

    override fun onError(error: UiError?) {
      val promise = loginPromise ?: return
      loginPromise = null
      promise.reject(CodedException("ERR_QQ_AUTH_FAILED", error?.errorMessage ?: "QQ 授权失败", null))
    }

    override fun onCancel() {
      val promise = loginPromise ?: return
      loginPromise = null
      promise.reject(CodedException("ERR_USER_CANCEL", "用户取消 QQ 授权", null))
    }
  }

  override fun definition() = ModuleDefinition {
    Name("Qq")

    // 把 Activity 返回结果交给 QQ SDK 处理
    OnActivityResult { _, payload ->
      Tencent.onActivityResultData(
        payload.requestCode,
        payload.resultCode,
        payload.data,
        loginListener
      )
    }

    // MARK: - registerApp

    AsyncFunction("registerApp") { appId: String, promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject(CodedException("ERR_NO_CONTEXT", "ReactContext unavailable", null))
        return@AsyncFunction
      }
      if (appId.isBlank()) {
        promise.reject(CodedException("ERR_BAD_APP_ID", "appId must not be empty", null))
        return@AsyncFunction
      }
      try {
        // Only the first successful registerApp creates the instance. A later call with a
        // different appId keeps the first instance and still resolves.
        if (tencent == null) {
          Tencent.setIsPermissionGranted(true)
          tencent = Tencent.createInstance(appId, context.applicationContext)
        }
        promise.resolve(null)
      } catch (e: Throwable) {
        promise.reject(CodedException("ERR_REGISTER_FAILED", e.message ?: e.javaClass.simpleName, e))
      }
    }

    // MARK: - isInstalled

    AsyncFunction("isInstalled") { promise: Promise ->
      val sdk = tencent
      val context = appContext.reactContext
      // A null reactContext is also reported as ERR_NOT_REGISTERED, even when registerApp has
      // succeeded.
      if (sdk != null && context != null) {
        promise.resolve(sdk.isQQInstalled(context))
        return@AsyncFunction
      }
      promise.reject(CodedException("ERR_NOT_REGISTERED", "Call registerApp first", null))
    }

    // MARK: - login

    AsyncFunction("login") { promise: Promise ->
      val sdk = tencent
      if (sdk == null) {
        promise.reject(CodedException("ERR_NOT_REGISTERED", "Call registerApp first", null))
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(CodedException("ERR_NO_ACTIVITY", "No current Activity", null))
        return@AsyncFunction
      }

      // 未安装 QQ 直接报错
      val context = appContext.reactContext
      // When reactContext is null, the install check is skipped and login goes ahead.
      if (context != null && !sdk.isQQInstalled(context)) {
        promise.reject(CodedException("ERR_NOT_INSTALLED", "QQ 未安装", null))
        return@AsyncFunction
      }

      // 重叠调用：上一次没回调就被新请求覆盖了，上次 promise 标失败避免悬挂
      loginPromise?.reject(CodedException("ERR_SUPERSEDED", "前一次登录请求被新请求覆盖", null))

      // Stored before sdk.login so a listener callback finds this promise even if it fires at once.
      // Each callback clears the field before settling, so the promise settles only once.
      this@QqModule.loginPromise = promise
      // The promise is not settled here. It settles only when the SDK result reaches loginListener
      // through OnActivityResult.
      sdk.login(activity, "all", loginListener, true)
    }
  }
}
