/*
 * Forwards each log call to Android's Log at the matching level, using the caller's tag unchanged.
 */
package king

import android.util.Log

/** The QQ open SDK's log. */
object OpenSdkLog {
    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun verbose(tag: String, message: String) {
        Log.v(tag, message)
    }
}
