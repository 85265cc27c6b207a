/*
 * Extracts bit depth, range and color description from H.264 sequence parameter sets, given either
 * an avcC configuration record or an Annex B byte stream. parse splits the input into SPS NAL
 * units with sequenceParameters, decodes each one with parseSps, and returns a result only when
 * all SPS entries yield the same metadata. parseSps removes emulation prevention bytes and reads
 * the RBSP through the bit reader Bits, checking each field it passes. Any failed require throws
 * IllegalArgumentException, which parse turns into null.
 */
package expo.modules.mediacore

object AvcSpsColorMetadataParser {
  fun parse(csd: ByteArray): AvcSpsColorMetadata? {
    if (csd.isEmpty() || csd.size > 64 * 1024) return null
    return try {
      // Null comes back when there is no SPS or when the SPS entries disagree; entries that give
      // the same metadata collapse through distinct.
      sequenceParameters(csd).map(::parseSps).distinct().singleOrNull()
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * Masks the signed byte to 0..255. An out-of-range index throws IllegalArgumentException, which
   * parse catches as malformed input.
   */
  private fun unsigned(bytes: ByteArray, index: Int): Int {
    require(index in bytes.indices)
    return bytes[index].toInt() and 0xFF
  }

  private fun sequenceParameters(data: ByteArray): List<ByteArray> {
    // avcC configuration record: length-prefixed SPS entries
    if (unsigned(data, 0) == 1) {
      // The first six bytes are the record header, and the low five bits of byte 5 give the SPS
      // count.
      require(data.size >= 7)
      val result = mutableListOf<ByteArray>()
      var offset = 6
      repeat(unsigned(data, 5) and 0x1F) {
        // Each entry starts with a big-endian 16-bit length, so bytes 00 1A give 26.
        val length = ((unsigned(data, offset) shl 8) or unsigned(data, offset + 1)).also { offset += 2 }
        require(length > 0 && offset + length <= data.size)
        result += data.copyOfRange(offset, offset + length).also { offset += length }
      }
      return result
    }

    // Annex B stream: locate 3- and 4-byte start codes
    val starts = mutableListOf<Pair<Int, Int>>()
    var cursor = 0
    while (cursor < data.size - 2) {
      when {
        unsigned(data, cursor) == 0 && unsigned(data, cursor + 1) == 0 &&
          unsigned(data, cursor + 2) == 1 -> {
          starts += cursor to 3
          cursor += 3
        }

        // A four-byte code 00 00 00 01 fails the first branch because its third byte is zero, so
        // this branch matches it.
        cursor + 3 < data.size && unsigned(data, cursor) == 0 &&
          unsigned(data, cursor + 1) == 0 && unsigned(data, cursor + 2) == 0 &&
          unsigned(data, cursor + 3) == 1 -> {
          starts += cursor to 4
          cursor += 4
        }

        else -> cursor += 1
      }
    }
    if (starts.isEmpty()) {
      // With no start codes, the whole buffer is treated as one NAL unit. It is kept only if its
      // type field (the low five bits) is 7, the SPS type.
      return if ((unsigned(data, 0) and 0x1F) == 7) listOf(data) else emptyList()
    }

    val result = mutableListOf<ByteArray>()
    starts.forEachIndexed { index, (start, prefix) ->
      val nalStart = start + prefix
      // A NAL unit runs up to the next start code or to the end of the data.
      val end = starts.getOrNull(index + 1)?.first ?: data.size
      if (nalStart < end && (unsigned(data, nalStart) and 0x1F) == 7) {
        result += data.copyOfRange(nalStart, end)
      }
    }
    return result
  }

  private fun parseSps(nal: ByteArray): AvcSpsColorMetadata {
    // Mask 0x9F checks that the forbidden bit is clear and the type is 7, while ignoring the
    // reference-priority bits.
    require(nal.size >= 5 && (nal[0].toInt() and 0x9F) == 7)
    // Strip emulation prevention bytes (00 00 03) to get the RBSP
    val rbsp = mutableListOf<Byte>()
    for (index in 1 until nal.size) {
      // The index >= 3 test keeps the header byte out of the zero-zero match. The byte after a
      // removed 03 must exist and be at most 3.
      if (index >= 3 && unsigned(nal, index) == 3 &&
        nal[index - 1].toInt() == 0 && nal[index - 2].toInt() == 0
      ) {
        require(index + 1 < nal.size && unsigned(nal, index + 1) <= 3)
      } else {
        rbsp += nal[index]
      }
    }
    val reader = Bits(rbsp.toByteArray())
    // Reads profile_idc, then skips the constraint-flag byte and the level byte; the following ue
    // value is the SPS id.
    val profile = reader.read(8)
    reader.read(8)
    reader.read(8)
    require(reader.ue() <= 31)

    var bitDepth = 8
    // Only these profiles carry the chroma format, bit depth and scaling matrix fields, and luma
    // and chroma depth must match.
    if (profile in setOf(44, 83, 86, 100, 110, 118, 122, 128, 134, 135, 138, 139, 144, 244)) {
      val chromaFormat = reader.ue()
      require(chromaFormat <= 3)
      if (chromaFormat == 3) reader.flag()
      bitDepth = 8 + reader.ue()
      require(bitDepth in 8..14 && 8 + reader.ue() == bitDepth)
      reader.flag()
      if (reader.flag()) {
        repeat(if (chromaFormat == 3) 12 else 8) { index ->
          if (reader.flag()) {
            val count = if (index < 6) 16 else 64
            var last = 8
            var next = 8
            repeat(count) {
              if (next != 0) {
                val delta = reader.se()
                require(delta in -128..127)
                // With last 8 and delta -3, next becomes (8 - 3 + 256) % 256 = 5. Once next
                // reaches 0, no more deltas are read and the remaining entries repeat last.
                next = (last + delta + 256) % 256
              }
              last = if (next == 0) last else next
            }
          }
        }
      }
    } else {
      require(profile in setOf(66, 77, 88))
    }

    // This is log2_max_frame_num_minus4; pic_order_cnt_type then selects which picture order
    // fields follow.
    require(reader.ue() <= 12)
    when (reader.ue()) {
      0 -> require(reader.ue() <= 12)
      1 -> {
        reader.flag(); reader.se(); reader.se()
        val count = reader.ue()
        require(count <= 255)
        repeat(count) { reader.se() }
      }

      2 -> Unit
      else -> throw IllegalArgumentException("invalid AVC picture order type")
    }
    // Skips the reference frame count, the gaps flag, width and height. The field-coding flag is
    // read only when frame_mbs_only is clear, and the cropping offsets only when cropping is
    // flagged.
    reader.ue(); reader.flag(); reader.ue(); reader.ue()
    if (!reader.flag()) reader.flag()
    reader.flag()
    if (reader.flag()) repeat(4) { reader.ue() }
    // Without VUI parameters, only the bit depth is known.
    if (!reader.flag()) return AvcSpsColorMetadata(bitDepth = bitDepth)
    // Aspect ratio index 255 is followed by an explicit 16-bit width and height.
    if (reader.flag() && reader.read(8) == 255) {
      reader.read(16)
      reader.read(16)
    }
    if (reader.flag()) reader.flag()
    // When the video signal type is present, a 3-bit video format comes before the full-range flag
    // and the optional color description.
    if (!reader.flag()) return AvcSpsColorMetadata(bitDepth = bitDepth)
    reader.read(3)
    val fullRange = reader.flag()
    return if (reader.flag()) {
      AvcSpsColorMetadata(
        bitDepth = bitDepth,
        fullRange = fullRange,
        colorPrimaries = reader.read(8),
        colorTransfer = reader.read(8),
        colorMatrix = reader.read(8),
      )
    } else {
      AvcSpsColorMetadata(bitDepth = bitDepth, fullRange = fullRange)
    }
  }

  /**
   * Reads bits most-significant first and keeps its bit offset across calls, so the order of calls
   * must match the field order.
   */
  private class Bits(private val data: ByteArray) {
    private var offset = 0

    fun read(count: Int): Int {
      // Counts above 30 are refused so that results fit a non-negative Int. Reading past the end
      // throws.
      require(count in 0..30 && offset + count <= data.size * 8)
      var result = 0
      repeat(count) {
        val byte = data[offset / 8].toInt() and 0xFF
        result = (result shl 1) or ((byte ushr (7 - (offset % 8))) and 1)
        offset += 1
      }
      return result
    }

    fun flag() = read(1) == 1
    fun ue(): Int {
      var leading = 0
      while (read(1) == 0) require(++leading <= 30)
      // Exp-Golomb decoding: bits 00111 give leading 2, then read(2) = 3, so the value is (4 - 1)
      // + 3 = 6.
      return (((1L shl leading) - 1L) + read(leading)).also { require(it <= Int.MAX_VALUE) }.toInt()
    }

    /**
     * Maps codes 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
     */
    fun se(): Int = ue().let { if (it and 1 == 0) -(it shr 1) else (it shr 1) + 1 }
  }
}
