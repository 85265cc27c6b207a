package king

/** The app's remote configuration, as the app server sends it. */
data class AppConfig(
    val reTip: String? = null,
    val mreTip: String? = null,
)
