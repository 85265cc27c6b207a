/*
 * Builds H.264 sequence parameter sets bit by bit with SpsWriter and checks that
 * AvcSpsColorMetadataParser reads bit depth, colour description and range from a bare NAL unit, a
 * start-code stream or an avcC record. AndroidVideoColorMetadata.read is checked to take the SPS
 * in csd-0 over the format's colour keys. Malformed or conflicting input must give null, and
 * hasEncryptedAudioSample is checked on its own.
 */
package expo.modules.mediacore

import android.media.MediaExtractor
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class AvcSpsColorMetadataTest {
    /** Writes an H.264 sequence parameter set bit by bit. */
    private class SpsWriter {
        /**
         * One '0' or '1' character per bit, in stream order; nal() packs them into bytes.
         */
        private val bits = StringBuilder()
        /**
         * Appends the low count bits of value, highest first: u(3, 5) appends "101".
         */
        fun u(count: Int, value: Int) = apply { for (i in count - 1 downTo 0) bits.append((value shr i) and 1) }
        /**
         * Exp-Golomb code: value + 1 in binary after one zero fewer than its length, so ue(2)
         * writes "011" and ue(0) writes "1".
         */
        fun ue(value: Int) = apply {
            val code = Integer.toBinaryString(value + 1)
            bits.append("0".repeat(code.length - 1)).append(code)
        }

        /** The NAL unit: header 0x67, the RBSP with its stop bit, emulation prevention bytes added. */
        fun nal(): ByteArray {
            // The stop bit, then zeros up to the next byte boundary.
            bits.append('1')
            while (bits.length % 8 != 0) bits.append('0')
            val out = mutableListOf<Byte>(0x67)
            var zeros = 0
            bits.chunked(8).map { it.toInt(2) }.forEach { byte ->
                if (zeros >= 2 && byte <= 3) { out += 3; zeros = 0 }
                out += byte.toByte()
                zeros = if (byte == 0) zeros + 1 else 0
            }
            return out.toByteArray()
        }
    }

    /** A 10-bit High profile 1920x1088 SPS; the colour description is written when given. */
    private fun sps(profile: Int = 100, colour: Triple<Int, Int, Int>? = Triple(9, 16, 9), fullRange: Int = 0): ByteArray {
        // Only profile 100 gets the block that carries the bit depths, so other profiles leave the
        // parser to its default depth.
        val w = SpsWriter().u(8, profile).u(8, 0).u(8, 40).ue(0)
        if (profile == 100) w.ue(1).ue(2).ue(2).u(1, 0).u(1, 0)
        w.ue(0).ue(0).ue(0).ue(1).u(1, 0).ue(119).ue(67).u(1, 1).u(1, 1).u(1, 0)
        w.u(1, 1).u(1, 0).u(1, 0).u(1, 1).u(3, 5).u(1, fullRange)
        if (colour == null) w.u(1, 0) else w.u(1, 1).u(8, colour.first).u(8, colour.second).u(8, colour.third)
        return w.nal()
    }

    @Test
    fun readsTheColourOfAnAvcTrackFromItsSpsOverTheFormatKeys() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
        format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL)
        // csd-0 holds a four-byte start code and then the NAL.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + sps()))

        val color = AndroidVideoColorMetadata.read(MediaFormat.MIMETYPE_VIDEO_AVC, format)

        // The format keys say BT709 and full range, yet the expected map follows the SPS: (9, 16,
        // 9) reads as bt2020, smpte2084 and bt2020nc, range flag 0 as "tv", and depth 10 comes
        // from the profile-100 block.
        assertEquals(
            mapOf(
                "bitDepth" to 10, "colorPrimaries" to "bt2020", "colorTransfer" to "smpte2084",
                "colorMatrix" to "bt2020nc", "colorRange" to "tv",
            ),
            color,
        )
    }

    @Test
    fun parsesBothContainersAndTheSpsWithoutColourDescription() {
        val nal = sps(colour = Triple(1, 1, 1), fullRange = 1)
        // The two bytes before the NAL give its length, nal.size.
        val avcc = byteArrayOf(1, 100, 0, 40, 0xFF.toByte(), 0xE1.toByte(), 0, nal.size.toByte()) + nal
        // The same SPS must read the same from the avcC record and as a bare NAL.
        assertEquals(AvcSpsColorMetadata(10, 1, 1, 1, true), AvcSpsColorMetadataParser.parse(avcc))
        assertEquals(AvcSpsColorMetadata(10, 1, 1, 1, true), AvcSpsColorMetadataParser.parse(nal))
        // Profile 77 writes neither the depth block nor a colour description, so the depth is the
        // default 8 and the colour fields keep their defaults.
        assertEquals(AvcSpsColorMetadata(8, fullRange = false), AvcSpsColorMetadataParser.parse(sps(profile = 77, colour = null)))
    }

    @Test
    fun malformedOrConflictingInputGivesNull() {
        val nal = sps()
        assertNull(AvcSpsColorMetadataParser.parse(ByteArray(0)))
        // Cut to 9 bytes, the SPS is incomplete and gives null, not a partial result.
        assertNull(AvcSpsColorMetadataParser.parse(nal.copyOf(9)))
        // An SPS with profile 99 is expected to give null.
        assertNull(AvcSpsColorMetadataParser.parse(sps(profile = 99)))
        // an avcC record whose length runs past the end
        assertNull(AvcSpsColorMetadataParser.parse(byteArrayOf(1, 100, 0, 40, -1, -31, 0, 99) + nal))
        // two different SPS in one stream
        val start = byteArrayOf(0, 0, 1)
        assertNull(AvcSpsColorMetadataParser.parse(start + nal + start + sps(colour = Triple(1, 1, 1))))
    }

    @Test
    fun onlyARealSampleCanBeEncrypted() {
        // The encrypted flag counts only with a first argument of 10; with -1 it does not, and the
        // sync flag never counts.
        assertTrue(hasEncryptedAudioSample(10, MediaExtractor.SAMPLE_FLAG_ENCRYPTED))
        assertFalse(hasEncryptedAudioSample(10, MediaExtractor.SAMPLE_FLAG_SYNC))
        assertFalse(hasEncryptedAudioSample(-1, MediaExtractor.SAMPLE_FLAG_ENCRYPTED))
    }
}
