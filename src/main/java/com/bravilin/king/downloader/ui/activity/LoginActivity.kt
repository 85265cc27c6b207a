/*
 * Runs a sign-in screen with three routes: phone number plus SMS code, QQ authorization and WeChat
 * authorization. The send-code and login buttons are enabled by updateViewState from the phone
 * length, the code field and the canSendSms flag. A scheduled once-per-second tick holds
 * canSendSms false for sixty seconds after a code is sent. The login button and both third-party
 * icons go ahead only when the agreement text is selected; otherwise an AgreementChecker is shown
 * with that route's dialog. QQ results come back through onActivityResult to a listener, and
 * WeChat replies arrive as message 4 from EventCenter; SMS and WeChat logins finish through
 * userViewModel.loginResult.
 */
package com.bravilin.king.downloader.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.UiError
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.entity.BaseResponse
import king.ActivityLoginBinding
import king.AgreementCallback
import king.AgreementChecker
import king.AgreementDialog
import king.AgreementDialogQq
import king.AgreementDialogWechat
import king.AgreementSpan
import king.ApkChannelReader
import king.AppPreferences
import king.AuthListener
import king.ChannelInfo
import king.DependencyInjector
import king.EventCenter
import king.ExtractCallback
import king.LoginView
import king.MessageHandler
import king.OpenSdkLog
import king.PhoneTextWatcher
import king.PrivacySpan
import king.QqLoginConfig
import king.QqSystemUtils
import king.ReportHelper
import king.SmsCodeTextWatcher
import king.Strings
import king.TencentLogin
import king.TaskExecutors
import king.UiListenerManager
import king.UserViewModel
import king.Utils
import king.dismissLoadingDialog
import king.hideKeyboard
import king.finishOnClick
import king.setVisibleIf
import king.showLoadingDialog
import king.toast
import king.showErrorResponse
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Implements LoginView and MessageHandler so it can pass itself to userViewModel.sendSmsCode and
 * register itself with EventCenter.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener, LoginView, MessageHandler {
    /**
     * Built with this activity; it is the listener handed to the QQ agent's doLogin and the
     * fallback listener in onActivityResult.
     */
    private val authListener = AuthListener(this)
    lateinit var userViewModel: UserViewModel
    private lateinit var tencent: TencentLogin
    private lateinit var wxApi: IWXAPI
    lateinit var binding: ActivityLoginBinding
    /**
     * Touch-down coordinates that the send-code touch listener compares against the lift-off
     * point.
     */
    private var downY = 0f
    private var downX = 0f
    /**
     * Seconds left before another code may be requested; tick lowers it by one and resets it to 60
     * when it reaches zero.
     */
    private var countdownSeconds = 60
    /**
     * Handle to the repeating tick task; it is non-null only while a countdown runs and is
     * cancelled by tick at zero or by onDestroy.
     */
    private var countdownFuture: ScheduledFuture<*>? = null
    /**
     * Cleared when a code is requested and set again on a send failure or at the end of the
     * countdown; while false, the send-code button stays disabled.
     */
    private var canSendSms = true

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fills the three lateinit fields; every later method here reads them, so this block has
        // to run before the listeners and observers below can fire.
        DependencyInjector.component().also {
            userViewModel = it.userViewModelProvider.get()
            tencent = it.tencentProvider.get()
            wxApi = it.wxApiProvider.get()
        }
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.ivLoginClose.finishOnClick()
        val phoneTextWatcher = PhoneTextWatcher(this)
        binding.edtLoginPhone.addTextChangedListener(phoneTextWatcher)
        val smsTextWatcher = SmsCodeTextWatcher(this)
        binding.edtLoginSmsCode.addTextChangedListener(smsTextWatcher)
        with(binding.tvLoginAgreement) {
            val spannableString = SpannableString(text)
            // Fixed character offsets: indices 7 to 12 become the agreement span and 14 to the end
            // the privacy span, and index 13 stays plain; the same ranges get the primary colour.
            // Changing the label text shifts these ranges, and a text shorter than 14 characters
            // makes setSpan throw.
            spannableString.setSpan(AgreementSpan(this@LoginActivity), 7, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            spannableString.setSpan(PrivacySpan(this@LoginActivity), 14, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(getColor(R.color.colorPrimary)), 7, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(getColor(R.color.colorPrimary)), 14, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // Lets clickable spans in the label react to taps; the transparent highlight hides the
            // tint a tapped span would otherwise show.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            text = spannableString
        }
        // All five views share onClick, which tells them apart by identity.
        binding.tvLoginSendSmsCode.setOnClickListener(this)
        binding.tvLoginAction.setOnClickListener(this)
        binding.tvLoginAgreement.setOnClickListener(this)
        binding.ivLoginQq.setOnClickListener(this)
        binding.ivLoginWechat.setOnClickListener(this)
        // This listener returns true for every event, so the view's own click handling never runs.
        // While the view is clickable (updateViewState), a click is fired by hand on ACTION_UP when
        // the finger moved at most 10 px on each axis; a cancelled gesture (ACTION_CANCEL) is none.
        binding.tvLoginSendSmsCode.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }

                MotionEvent.ACTION_UP -> {
                    // Worked example: down at x=100 and up at x=108 is 8 px, so a click fires; up
                    // at x=112 is 12 px, so nothing happens.
                    if (abs(downX - event.x) > 10 || abs(downY - event.y) > 10) {}
                    else if (v.isClickable) v.performClick()
                }
            }
            return@setOnTouchListener true
        }
        // On success the countdown starts with zero initial delay, so the first tick runs at once
        // and the counter reads 59; on failure the button is re-enabled and the error shown.
        userViewModel.sendCodeResult.observe(this, Observer {
            if (it.isSuccess()) {
                countdownFuture = TaskExecutors.scheduler().scheduleAtFixedRate(::tick, 0, 1, TimeUnit.SECONDS)
            } else {
                canSendSms = true
                showResponseError(it)
                updateViewState()
            }
        })
        // Hides the loading dialog shown by loginWithSms or handleMessage; a successful login
        // closes the screen, a failed one shows the error and keeps it open.
        userViewModel.loginResult.observe(this, Observer { loginResponse ->
            hideLoading()
            if (loginResponse.isSuccess()) {
                finish()
            } else showResponseError(loginResponse)
        })
        // Marks the previous sign-in method. Only "phone", "qq" and "wechat" are recognised; none
        // (empty) or any other value hides all three marks.
        val lastLoginWay = AppPreferences.getInstance().getString("LAST_LOGIN_WAY", "")
        binding.ivLastLoginWayPhone.setVisibleIf(TextUtils.equals(lastLoginWay, "phone"))
        binding.ivLastLoginWayQq.setVisibleIf(TextUtils.equals(lastLoginWay, "qq"))
        binding.ivLastLoginWayWechat.setVisibleIf(TextUtils.equals(lastLoginWay, "wechat"))
        // Sets the initial button state; with an empty phone field both buttons start disabled.
        updateViewState()
        // Subscribes to event 4, which handleMessage treats as a WeChat auth reply; onDestroy
        // unregisters it.
        EventCenter.instance().register(4, this)
    }

    /**
     * Runs on the scheduler thread, not the UI thread, so the view update is posted with
     * runOnUiThread. Starting from 60, the sixtieth tick brings the counter to 0, which resets it,
     * allows sending again and cancels this task.
     */
    private fun tick() {
        countdownSeconds--
        if (countdownSeconds <= 0) {
            countdownSeconds = 60
            canSendSms = true
            countdownFuture?.cancel(true)
            countdownFuture = null
        }
        runOnUiThread { updateViewState() }
    }

    /**
     * Both buttons need a phone text of exactly 11 characters: send-code also needs canSendSms,
     * and login needs a non-empty code. With 10 characters both are disabled. isClickable is what
     * the send-code touch listener checks, so a disabled button ignores taps.
     */
    fun updateViewState() {
        binding.tvLoginSendSmsCode.run {
            val isEnabled = binding.edtLoginPhone.text.length == 11 && canSendSms
            setBackgroundResource(if (isEnabled) R.drawable.shape_rect_solid_primary_cmax else R.drawable.shape_rect_solid_ffcbbeff_cmax)
            isClickable = isEnabled
        }
        binding.tvLoginAction.run {
            val isEnabled = binding.edtLoginPhone.text.length == 11 && binding.edtLoginSmsCode.text.isNotEmpty()
            setBackgroundResource(if (isEnabled) R.drawable.shape_rect_solid_primary_cmax else R.drawable.shape_rect_solid_ffcbbeff_cmax)
            isClickable = isEnabled
        }
    }

    /**
     * Cancelling the countdown stops ticks from touching views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        countdownFuture?.cancel(true)
        EventCenter.instance().unregister(this)
    }

    override fun onClick(v: View) {
        if (v == binding.tvLoginSendSmsCode) {
            // Hides the keyboard of whichever input currently has focus before the request goes
            // out.
            if (binding.edtLoginPhone.hasFocus()) {
                binding.edtLoginPhone.hideKeyboard()
            }
            if (binding.edtLoginSmsCode.hasFocus()) {
                binding.edtLoginSmsCode.hideKeyboard()
            }
            // Disables the button before the request so a second tap cannot send another code
            // while the first is pending.
            canSendSms = false
            updateViewState()
            userViewModel.sendSmsCode(binding.edtLoginPhone.text.toString(), this)
        } else if (v == binding.tvLoginAction) {
            // The selected state of the agreement label acts as the accepted flag; without it, the
            // checker is shown with the SMS dialog instead of logging in.
            if (binding.tvLoginAgreement.isSelected) loginWithSms() else {
                val dialog = AgreementDialog(this)
                val checker = AgreementChecker(this)
                checker.callback = AgreementCallback(this, dialog)
                checker.show()
            }
        } else if (v == binding.tvLoginAgreement) {
            // Toggles the accepted flag that the login button and both third-party icons read.
            v.isSelected = !v.isSelected
        } else if (v == binding.ivLoginQq) {
            if (binding.tvLoginAgreement.isSelected) loginWithQq() else {
                val dialog = AgreementDialogQq(this)
                val checker = AgreementChecker(this)
                checker.callback = AgreementCallback(this, dialog)
                checker.show()
            }
        } else if (v == binding.ivLoginWechat) {
            if (binding.tvLoginAgreement.isSelected) loginWithWechat() else {
                val dialog = AgreementDialogWechat(this)
                val checker = AgreementChecker(this)
                checker.callback = AgreementCallback(this, dialog)
                checker.show()
            }
        }
    }

    /**
     * Shows the loading dialog; the result arrives through the loginResult observer, which hides
     * it.
     */
    fun loginWithSms() {
        showLoading(getString(R.string.login_actioning), null)
        userViewModel.smsLogin(binding.edtLoginPhone.text.toString(), binding.edtLoginSmsCode.text.toString())
    }

    /**
     * Proceeds only when QQ is installed, otherwise it shows a toast. It shows the loading dialog,
     * then starts the agent's login in either the OEM or the plain mode, depending on whether a
     * channel id can be read from the installed APK.
     */
    fun loginWithQq() {
        val tencent = getTencent()
        val isQQInstalled = QqSystemUtils.isQqInstalled(this)
        OpenSdkLog.debug("openSDK_LOG.Tencent", "isQQInstalled() installed=$isQQInstalled")
        ReportHelper.instance().setExtras("isQQInstalled", "", isQQInstalled)
        if (isQQInstalled) {
            showLoading(getString(R.string.login_actioning), null)
            OpenSdkLog.debug("openSDK_LOG.Tencent", "login() with activity, scope is all")
            TencentLogin.report("login_qrcode", "scope", "all", "qrcode", true)
            val agent = tencent.auth.agent
            OpenSdkLog.debug("openSDK_LOG.QQAuth", "login()")
            // A channel id packed into the installed APK switches the login to the OEM flow
            var channelId: String? = null
            try {
                val apkPath = QqSystemUtils.getApkPath(this)
                if (apkPath != null) {
                    // use closes the file even when reading the channel block throws.
                    RandomAccessFile(File(apkPath), "r").use { file ->
                        val block = ApkChannelReader.readChannelBlock(file)
                        if (block != null) {
                            val channelInfo = ChannelInfo(null)
                            channelInfo.decode(block)
                            channelId = channelInfo.properties.getProperty("channelNo")
                        }
                    }
                    // A non-empty channel id switches on the OEM mode, sets the primary and
                    // secondary channel to that id and the extra channel to "null", then returns
                    // before the plain login below.
                    if (!TextUtils.isEmpty(channelId)) {
                        OpenSdkLog.info("openSDK_LOG.QQAuth", "-->login channelId: $channelId")
                        OpenSdkLog.debug("openSDK_LOG.QQAuth", "loginWithOEM")
                        QqLoginConfig.oemLogin = true
                        val channel = if (channelId == "") "null" else channelId
                        QqLoginConfig.secondaryChannel = channel
                        QqLoginConfig.primaryChannel = channel
                        QqLoginConfig.extraChannel = "null"
                        agent.doLogin(this, authListener)
                        return
                    }
                }
            } catch (e: Throwable) {
                // Any failure while reading the APK is only logged, and the plain login below
                // still runs.
                OpenSdkLog.error("openSDK_LOG.QQAuth", "-->login get channel id exception.", e)
            }
            OpenSdkLog.warn("openSDK_LOG.QQAuth", "-->login channelId is null ")
            // The flag is written explicitly because the OEM branch above sets the same shared
            // config to true.
            QqLoginConfig.oemLogin = false
            agent.doLogin(this, authListener)
        } else {
            showToast(getString(R.string.common_qq_not_installed))
        }
    }

    /**
     * Sends a WeChat authorization request with the user-info scope; no result returns here, and
     * the reply is handled in handleMessage when it arrives as message 4.
     */
    fun loginWithWechat() {
        if (!wxApi.isWXAppInstalled) {
            showToast(getString(R.string.common_wechat_not_installed))
            return
        }
        val request = SendAuth.Req()
        request.scope = "snsapi_userinfo"
        request.state = "wechat_sdk_demo_test"
        wxApi.sendReq(request)
    }

    private fun getTencent() = tencent

    /**
     * Routes a returned result to the listener registered for the request code, or to
     * authListener. Non-OK codes become onCancel, missing data becomes a -6 error, and otherwise
     * the key_action extra selects how the response is parsed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        OpenSdkLog.debug(
            "openSDK_LOG.Tencent",
            "onActivityResultData() reqcode = " + requestCode + ", resultcode = "
                    + resultCode + ", data = null ? " + (data == null) + ", listener = null ? " + (authListener == null)
        )
        TencentLogin.report("onActivityResultData", "requestCode", requestCode, "resultCode", resultCode)
        val listenerManager = UiListenerManager.instance()
        OpenSdkLog.debug("openSDK_LOG.UIListenerManager", "onActivityResult req=$requestCode res=$resultCode")
        // Falls back to the login listener when no registered listener matches the request code
        var listener = listenerManager.getListener(requestCode)
        if (listener == null) {
            val message = "onActivityResult can't find the listener"
            if (authListener == null) {
                OpenSdkLog.verbose("openSDK_LOG.UIListenerManager", message)
                return
            }
            // These request codes are only logged; the fallback listener is used for them as for
            // any other code.
            if (requestCode == 11101) {
                OpenSdkLog.verbose(
                    "openSDK_LOG.UIListenerManager",
                    "登录的接口回调不能重新构建，暂时无法提供，先记录下来这种情况是否存在"
                )
            } else if (requestCode == 11105) {
                OpenSdkLog.verbose(
                    "openSDK_LOG.UIListenerManager",
                    "Social Api 的接口回调需要使用param来重新构建，暂时无法提供，先记录下来这种情况是否存在"
                )
            } else if (requestCode == 11106) {
                OpenSdkLog.verbose(
                    "openSDK_LOG.UIListenerManager",
                    "Social Api 的H5接口回调需要使用param来重新构建，暂时无法提供，先记录下来这种情况是否存在"
                )
            }
            listener = authListener
        }
        // Any code other than RESULT_OK, including RESULT_CANCELED, is reported as a cancel before
        // the data is read.
        if (resultCode != RESULT_OK) {
            listener.onCancel()
            return
        }
        if (data == null) {
            listener.onError(UiError(-6, "onActivityResult intent data is null.", "onActivityResult intent data is null."))
            return
        }
        // Four branches: action_login, a group of share and avatar actions, action_common_channel,
        // and every other action, including a missing one.
        val action = data.getStringExtra("key_action")
        if ("action_login" == action) {
            // A missing error-code extra reads as 0 and so is treated as success.
            val errCode = data.getIntExtra("key_error_code", 0)
            if (errCode == 0) {
                val response = data.getStringExtra("key_response")
                if (response != null) {
                    try {
                        listener.onComplete(Utils.parseJson(response))
                    } catch (e: JSONException) {
                        listener.onError(UiError(-4, "服务器返回数据格式有误!", response))
                        OpenSdkLog.error("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, json error", e)
                    }
                } else {
                    OpenSdkLog.warn("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, onComplete")
                    // A success without a response string completes with an empty JSON object.
                    listener.onComplete(JSONObject())
                }
            } else {
                OpenSdkLog.verbose("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, onError = $errCode")
                val errMsg = data.getStringExtra("key_error_msg")
                val detail = data.getStringExtra("key_error_detail")
                listener.onError(UiError(errCode, errMsg, detail))
            }
        } else if ("action_share" == action || "action_request_avatar" == action || "action_request_dynamic_avatar" == action || "action_request_set_emotion" == action || "guildOpen" == action) {
            // These actions report their outcome in the result extra; a result other than cancel,
            // error or complete calls no listener method at all.
            val result = data.getStringExtra("result")
            val shareResponse = data.getStringExtra("response")
            if ("cancel" == result) {
                listener.onCancel()
            } else if ("error" == result) {
                listener.onError(UiError(-6, "unknown error", Strings.nullToDefault(shareResponse, "")))
            } else if ("complete" == result) {
                try {
                    // A missing response completes with a default object whose ret is 0.
                    listener.onComplete(JSONObject(shareResponse ?: "{\"ret\": 0}"))
                } catch (e: JSONException) {
                    OpenSdkLog.error("openSDK_LOG.UIListenerManager", "JSONException", e)
                    listener.onError(UiError(-4, "json error", Strings.nullToDefault(shareResponse, "")))
                }
            }
        } else if ("action_common_channel" == action) {
            val errCode = data.getIntExtra("key_error_code", 0)
            if (errCode == 0) {
                val response = data.getStringExtra("response")
                if (response != null) {
                    try {
                        val message = data.getStringExtra("message")
                        val jsonObj = Utils.parseJson(response)
                        // With org.json, putting a null message removes the key, so a missing
                        // message extra leaves no message entry.
                        jsonObj.put("message", message)
                        listener.onComplete(jsonObj)
                    } catch (e: JSONException) {
                        listener.onError(UiError(-4, "服务器返回数据格式有误!", response))
                    }
                } else {
                    listener.onComplete(JSONObject())
                }
            } else {
                val errMsg = data.getStringExtra("key_error_msg")
                val detail = data.getStringExtra("key_error_detail")
                listener.onError(UiError(errCode, errMsg, detail))
            }
        } else {
            // Same parsing as the action_login branch, without its log lines.
            val errCode = data.getIntExtra("key_error_code", 0)
            if (errCode == 0) {
                val response = data.getStringExtra("key_response")
                if (response != null) {
                    try {
                        listener.onComplete(Utils.parseJson(response))
                    } catch (e: JSONException) {
                        listener.onError(UiError(-4, "服务器返回数据格式有误!", response))
                    }
                } else {
                    listener.onComplete(JSONObject())
                }
            } else {
                val errMsg = data.getStringExtra("key_error_msg")
                val detail = data.getStringExtra("key_error_detail")
                listener.onError(UiError(errCode, errMsg, detail))
            }
        }
    }

    /**
     * LoginView methods delegate to this activity and its dialog and toast helpers.
     */
    override fun getContext(): Context = this

    override fun showToast(s: String) = toast(s)

    override fun showLoading(s: String, listener: ExtractCallback?) =
        showLoadingDialog(s, listener)

    override fun hideLoading() = dismissLoadingDialog()

    /**
     * Only message 4 is handled, and its obj must be a SendAuth.Resp or the cast throws. An OK
     * reply sends its code to wechatLogin behind a loading dialog; any other error code shows
     * errStr as a toast.
     */
    override fun handleMessage(msg: Message) {
        if (msg.what == 4) {
            val response = msg.obj as SendAuth.Resp
            if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                showLoading(getString(R.string.common_loading), null)
                userViewModel.wechatLogin(response.code)
            } else {
                showToast(response.errStr)
            }
        }
    }

    override fun showResponseError(baseResponse: BaseResponse<*>) = showErrorResponse(baseResponse)

    /**
     * LoginView callback with the same branches as the sendCodeResult observer: success starts the
     * countdown, failure re-enables sending and shows the error.
     */
    override fun onSendCodeResult(response: BaseResponse<*>) {
        if (response.isSuccess()) {
            countdownFuture = TaskExecutors.scheduler().scheduleAtFixedRate(::tick, 0, 1, TimeUnit.SECONDS)
        } else {
            canSendSms = true
            showResponseError(response)
            updateViewState()
        }
    }
}
