package king

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson

/**
 * The session store: the signed-in user (with the session token) and when the VIP status was last
 * checked with the server, kept in the app's preferences so that the user stays signed in.
 * [userInfoData] tells every screen of a change of user.
 */
class UserSession {
    private val preferences get() = AppPreferences.getInstance()
    private val userData = MutableLiveData(readUser())

    /** The signed-in user, or null when signed out. */
    var user: UserInfo?
        get() = readUser()
        set(value) {
            preferences.putString(USER_KEY, if (value == null) "" else Gson().toJson(value))
            if (Looper.myLooper() == Looper.getMainLooper()) userData.value = value else userData.postValue(value)
        }

    val userInfoData: LiveData<UserInfo?> get() = userData

    val token: String? get() = user?.token

    /** When the VIP status was last read from the server (epoch ms; 0 before that). */
    var lastCheckTime: Long
        get() = preferences.getString(LAST_CHECK_TIME_KEY, "0").toLongOrNull() ?: 0
        set(value) = preferences.putString(LAST_CHECK_TIME_KEY, value.toString())

    /** Signs the user out. */
    fun clear() {
        user = null
        lastCheckTime = 0
    }

    private fun readUser(): UserInfo? =
        preferences.getString(USER_KEY, "").takeIf { it.isNotEmpty() }?.let { Gson().fromJson(it, UserInfo::class.java) }

    companion object {
        private const val USER_KEY = "USER_INFO"
        private const val LAST_CHECK_TIME_KEY = "VIP_LAST_CHECK_TIME"

        @JvmStatic
        fun getInstance(): UserSession = UserSessionHolder.session
    }
}

/** Holds the application's one session store (in its dependency container). */
object UserSessionHolder {
    val session: UserSession get() = DependencyInjector.component().userSessionProvider.get()
}
