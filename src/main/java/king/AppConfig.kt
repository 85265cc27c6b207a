package king

/** The app's remote configuration, as the app server sends it. */
data class AppConfig(
    val reTip: String? = null,
    val mreTip: String? = null,
    val vipConfig: VipConfig = VipConfig(),
    val payWayConfig: PayWayConfig = PayWayConfig(),
)

/** The VIP plans on sale. */
data class VipConfig(val plans: List<VipPlan> = emptyList())

/** The pay methods that the VIP screen offers. */
data class PayWayConfig(val alipayEnabled: Boolean = false, val wechatEnabled: Boolean = false)
