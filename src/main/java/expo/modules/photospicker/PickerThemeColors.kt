package expo.modules.photospicker

import java.io.Serializable

/** Colours (hex strings such as "#FF101010") that a caller hands the picker in its theme extra. */
data class PickerThemeColors(
  val background: String? = null,
  val surface: String? = null,
  val foreground: String? = null,
  val secondary: String? = null,
  val primary: String? = null,
) : Serializable
