/*
 * Exception that carries a string error code alongside its message and optional cause.
 */
package expo.modules.mediacore

class VideoFrameTimeException(
  val code: String,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
