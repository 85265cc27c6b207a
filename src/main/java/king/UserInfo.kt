package king

/**
 * The signed-in user as the app server sends it: the session [token] (sent back in the header
 * "token"), the profile, and the VIP expiry in epoch milliseconds (0 when never VIP).
 */
data class UserInfo(
    val token: String? = null,
    val id: String? = null,
    val nickname: String? = null,
    val phone: String? = null,
    val vipExpireTime: Long = 0,
)
