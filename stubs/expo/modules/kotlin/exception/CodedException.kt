// Stand-in for Expo Modules Core's CodedException (see ../AppContext.kt): an error with the code
// that JavaScript sees on the rejected promise.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
