package king

import com.bravilin.king.downloader.entity.BaseResponse
import kotlinx.coroutines.CancellationException
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** The app server's account endpoints. A signed-in call carries the session token in "token". */
interface UserApi {
    @FormUrlEncoded
    @POST("/king/api/user/sendSmsCode")
    suspend fun sendSmsCode(@Field("phone") phone: String): BaseResponse<Any>

    @FormUrlEncoded
    @POST("/king/api/user/smsLogin")
    suspend fun smsLogin(@Field("phone") phone: String, @Field("code") code: String): BaseResponse<UserInfo>

    @FormUrlEncoded
    @POST("/king/api/user/qqLogin")
    suspend fun qqLogin(@Field("openid") openid: String, @Field("accessToken") accessToken: String): BaseResponse<UserInfo>

    @FormUrlEncoded
    @POST("/king/api/user/wechatLogin")
    suspend fun wechatLogin(@Field("code") code: String): BaseResponse<UserInfo>

    @GET("/king/api/user/info")
    suspend fun userInfo(@Header("token") token: String?): BaseResponse<UserInfo>

    @FormUrlEncoded
    @POST("/king/api/user/bindPhone")
    suspend fun bindPhone(@Header("token") token: String?, @Field("phone") phone: String, @Field("code") code: String): BaseResponse<UserInfo>

    @FormUrlEncoded
    @POST("/king/api/user/redeem")
    suspend fun redeem(@Header("token") token: String?, @Field("code") code: String): BaseResponse<UserInfo>

    @POST("/king/api/user/logOff")
    suspend fun logOff(@Header("token") token: String?): BaseResponse<Any>
}

/**
 * The account calls to the app server, and the session that they change: a sign-in stores the
 * user and its token (and the way in, "LAST_LOGIN_WAY"); every answer that carries the user
 * refreshes it. A failed request comes back as a BaseResponse with networkError set, never as an
 * exception.
 */
class UserRepository(private val api: UserApi, val session: UserSession) {
    suspend fun sendSmsCode(phone: String) = callServer { api.sendSmsCode(phone) }

    suspend fun smsLogin(phone: String, code: String) = login("phone") { api.smsLogin(phone, code) }

    suspend fun qqLogin(openid: String, accessToken: String) = login("qq") { api.qqLogin(openid, accessToken) }

    suspend fun wechatLogin(code: String) = login("wechat") { api.wechatLogin(code) }

    suspend fun refreshUserInfo() = userCall { api.userInfo(session.token) }

    suspend fun bindPhone(phone: String, code: String) = userCall { api.bindPhone(session.token, phone, code) }

    suspend fun redeem(code: String) = userCall { api.redeem(session.token, code) }

    /** Deletes the account on the server; the session ends with it. */
    suspend fun logOff() = callServer { api.logOff(session.token) }.also { if (it.isSuccess) session.clear() }

    private suspend fun login(way: String, request: suspend () -> BaseResponse<UserInfo>) =
        userCall(request).also { if (it.isSuccess) AppPreferences.getInstance().putString("LAST_LOGIN_WAY", way) }

    private suspend fun userCall(request: suspend () -> BaseResponse<UserInfo>): BaseResponse<UserInfo> {
        val response = callServer(request)
        val user = response.data as UserInfo?
        if (response.isSuccess && user != null) {
            session.user = user
            session.lastCheckTime = System.currentTimeMillis()
        }
        return response
    }
}

/** Runs a request to the app server; a failure comes back as a BaseResponse with networkError set. */
suspend fun <T> callServer(request: suspend () -> BaseResponse<T>): BaseResponse<T> = try {
    request()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    BaseResponse(-1, e.message, null, true)
}
