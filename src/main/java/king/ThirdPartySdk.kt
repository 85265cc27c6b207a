package king

/** Holder of the third-party SDKs' set-up (Bugly, Umeng, QQ); KingApp starts them. */
object ThirdPartySdk
