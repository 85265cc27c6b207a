package king

/** The QQ open SDK's settings: whether the user has granted the SDK its permissions. */
object OpenSdkSettings {
    @JvmField
    var permissionGranted = false
}
