/*
 * Builds a map of color descriptors for a video track. It first reads the MediaFormat color keys
 * and then, for AVC only, the SPS in csd-0. Later puts replace earlier ones, so the SPS values
 * override the format's values for any key both supply. Codes the when blocks do not list add
 * nothing.
 */
package expo.modules.mediacore

import android.media.MediaFormat

/** Derives color metadata from Android codec format fields. */
object AndroidVideoColorMetadata {
  fun read(mime: String, format: MediaFormat): Map<String, Any> = buildMap {
    when (format.number(MediaFormat.KEY_COLOR_STANDARD)) {
      MediaFormat.COLOR_STANDARD_BT709 -> {
        put("colorPrimaries", "bt709")
        put("colorMatrix", "bt709")
      }
      MediaFormat.COLOR_STANDARD_BT2020 -> put("colorPrimaries", "bt2020")
    }
    when (format.number(MediaFormat.KEY_COLOR_RANGE)) {
      MediaFormat.COLOR_RANGE_FULL -> put("colorRange", "pc")
      MediaFormat.COLOR_RANGE_LIMITED -> put("colorRange", "tv")
    }
    when (format.number(MediaFormat.KEY_COLOR_TRANSFER)) {
      MediaFormat.COLOR_TRANSFER_ST2084 -> put("colorTransfer", "smpte2084")
      MediaFormat.COLOR_TRANSFER_HLG -> put("colorTransfer", "arib-std-b67")
      MediaFormat.COLOR_TRANSFER_LINEAR -> put("colorTransfer", "linear")
    }
    if (mime == MediaFormat.MIMETYPE_VIDEO_AVC) {
      // duplicate gives its own position, so copying the bytes leaves the format's buffer as it
      // was; buffers that are empty or over 65,536 bytes are skipped.
      format.getByteBuffer("csd-0")?.duplicate()
        ?.takeIf { it.remaining() in 1..65_536 }
        ?.let { buffer -> ByteArray(buffer.remaining()).also(buffer::get) }
        ?.let(AvcSpsColorMetadataParser::parse)
        ?.let { color ->
          put("bitDepth", color.bitDepth)
          // Only runs when parse returned metadata, and bitDepth is then always set.
          when (color.colorPrimaries) {
            1 -> put("colorPrimaries", "bt709")
            6 -> put("colorPrimaries", "smpte170m")
            5 -> put("colorPrimaries", "bt470bg")
            9 -> put("colorPrimaries", "bt2020")
          }
          when (color.colorTransfer) {
            // Example: transfer 6 maps to smpte170m and 1 to bt709.
            1, 6 -> put("colorTransfer", if (color.colorTransfer == 1) "bt709" else "smpte170m")
            13 -> put("colorTransfer", "iec61966-2-1")
            16 -> put("colorTransfer", "smpte2084")
            18 -> put("colorTransfer", "arib-std-b67")
            8 -> put("colorTransfer", "linear")
          }
          when (color.colorMatrix) {
            0 -> put("colorMatrix", "gbr")
            5 -> put("colorMatrix", "bt470bg")
            6 -> put("colorMatrix", "smpte170m")
            9 -> put("colorMatrix", "bt2020nc")
            10 -> put("colorMatrix", "bt2020c")
            1 -> put("colorMatrix", "bt709")
          }
          // A null fullRange leaves any range taken from the format keys in place.
          color.fullRange?.let { put("colorRange", if (it) "pc" else "tv") }
        }
    }
  }

  /**
   * Missing keys give null so no branch matches, instead of calling getInteger on an absent key.
   */
  private fun MediaFormat.number(key: String): Int? =
    if (containsKey(key)) getInteger(key) else null
}
