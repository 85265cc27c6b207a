package king

import android.content.Context

/** What the QQ sign-in asks of the system: whether QQ is installed, and where this app's APK is. */
object QqSystemUtils {
    @JvmStatic
    fun isQqInstalled(context: Context): Boolean =
        DependencyInjector.component().tencentProvider.get().tencent.isQQInstalled(context)

    @JvmStatic
    fun getApkPath(context: Context): String? = context.applicationInfo?.sourceDir
}
