/*
 * Exposes the library version string as a compile-time constant.
 */
package expo.modules.mediacore

object MediaCoreVersion {
  const val value = "0.2.1"
}
