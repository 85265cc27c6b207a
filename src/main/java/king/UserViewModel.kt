package king

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.launch

/**
 * The account view model. Each screen gets its own (AppComponent.userViewModelProvider), so the
 * result LiveData carry that screen's requests only; the user itself is the shared session
 * ([loginState], [userInfoData]).
 */
class UserViewModel(private val repository: UserRepository) : ViewModel() {
    /** The answer to sendSmsCode for the login screen. */
    @JvmField
    val sendCodeResult = MutableLiveData<BaseResponse<*>>()

    @JvmField
    val loginResult = MutableLiveData<BaseResponse<*>>()

    /** The answer to bindPhone. */
    @JvmField
    val bindPhoneState = MutableLiveData<BaseResponse<*>>()

    /** The user read again after a phone was bound. */
    @JvmField
    val userState = MutableLiveData<BaseResponse<*>>()

    /** The answer to refreshUserInfo. */
    @JvmField
    val userInfoResult = MutableLiveData<BaseResponse<*>>()

    @JvmField
    val redeemResult = MutableLiveData<BaseResponse<*>>()

    /** The signed-in user, or null; changes whenever the session does. */
    @JvmField
    val userInfoData: LiveData<UserInfo?> = repository.session.userInfoData

    val loginState: UserSession get() = repository.session

    fun getUserInfo(): UserInfo? = repository.session.user

    fun isLogin(): Boolean = getUserInfo() != null

    fun isVip(): Boolean = (getUserInfo()?.vipExpireTime ?: 0) > System.currentTimeMillis()

    /** Asks the server to send a code; the answer goes to [sendCodeResult]. */
    fun sendSmsCode(phone: String, view: LoginView) {
        viewModelScope.launch { sendCodeResult.value = repository.sendSmsCode(phone) }
    }

    /** Asks the server to send a code; the answer goes to the callback. */
    fun sendSmsCode(phone: String, callback: SmsCodeCallback) {
        viewModelScope.launch { callback.onSmsCodeResult(repository.sendSmsCode(phone)) }
    }

    fun smsLogin(phone: String, code: String) {
        viewModelScope.launch { loginResult.value = repository.smsLogin(phone, code) }
    }

    fun qqLogin(openid: String, accessToken: String) {
        viewModelScope.launch { loginResult.value = repository.qqLogin(openid, accessToken) }
    }

    fun wechatLogin(code: String) {
        viewModelScope.launch { loginResult.value = repository.wechatLogin(code) }
    }

    /** Binds the phone to the signed-in account, then reads the user again into [userState]. */
    suspend fun bindPhone(phone: String, code: String) {
        val response = repository.bindPhone(phone, code)
        bindPhoneState.value = response
        if (response.isSuccess) userState.value = repository.refreshUserInfo()
    }

    fun refreshUserInfo() {
        viewModelScope.launch { userInfoResult.value = repository.refreshUserInfo() }
    }

    fun redeem(code: String) {
        viewModelScope.launch { redeemResult.value = repository.redeem(code) }
    }

    /** Signs out on this device. */
    fun logOut() = repository.session.clear()

    /** Deletes the account on the server; the answer goes to the callback. */
    fun logOff(callback: (BaseResponse<*>) -> Unit) {
        viewModelScope.launch { callback(repository.logOff()) }
    }
}
