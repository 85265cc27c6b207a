package expo.modules.backgrounddownloader

import okhttp3.Call

/** Cancels the HTTP call when invoked with a non-null cause. */
class CallCancellation(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // A null cause leaves the call running untouched.
        if (cause != null) {
            call.cancel()
        }
    }
}
