/*
 * Holds color fields read from an AVC SPS; fields not found stay null.
 */
package expo.modules.mediacore

data class AvcSpsColorMetadata(
  val bitDepth: Int,
  val colorPrimaries: Int? = null,
  val colorTransfer: Int? = null,
  val colorMatrix: Int? = null,
  val fullRange: Boolean? = null,
)
