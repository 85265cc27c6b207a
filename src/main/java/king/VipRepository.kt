package king

import com.bravilin.king.downloader.entity.BaseResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST

/** The app server's VIP order endpoints (signed in: the session token in "token"). */
interface VipApi {
    @FormUrlEncoded
    @POST("/king/api/vip/createOrder")
    suspend fun createOrder(@Header("token") token: String?, @Field("planId") planId: String, @Field("payType") payType: String): BaseResponse<VipOrder>

    @FormUrlEncoded
    @POST("/king/api/vip/orderStatus")
    suspend fun orderStatus(@Header("token") token: String?, @Field("orderNo") orderNo: String): BaseResponse<VipOrderState>
}

/**
 * An order as the server creates it: its number, and what the pay method needs: Alipay's order
 * string ([orderInfo]), or WeChat Pay's request fields.
 */
data class VipOrder(
    val orderNo: String? = null,
    val payType: String? = null,
    val orderInfo: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val nonceStr: String? = null,
    val timeStamp: String? = null,
    val packageValue: String? = null,
    val sign: String? = null,
)

/** Whether the server has seen the order paid. */
data class VipOrderState(val orderNo: String? = null, val paid: Boolean = false)

/** VIP orders and the VIP state (the signed-in user, read again). Failures come back as a BaseResponse with networkError. */
class VipRepository(private val api: VipApi, private val userRepository: UserRepository) {
    suspend fun createOrder(planId: String, payType: String) = callServer { api.createOrder(userRepository.session.token, planId, payType) }

    suspend fun orderStatus(orderNo: String) = callServer { api.orderStatus(userRepository.session.token, orderNo) }

    suspend fun vipInfo() = userRepository.refreshUserInfo()
}
