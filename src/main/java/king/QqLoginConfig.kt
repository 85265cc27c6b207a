package king

/** The QQ sign-in's OEM settings, set by the login screen from the APK's channel block. */
object QqLoginConfig {
    @JvmField
    var oemLogin = false

    @JvmField
    var primaryChannel: String? = null

    @JvmField
    var secondaryChannel: String? = null

    @JvmField
    var extraChannel: String? = null
}
