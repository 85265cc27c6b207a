package king

import java.io.RandomAccessFile

/**
 * Reads the channel block that a distributor may pack into an APK: the comment at the end of the
 * APK's zip directory (its "end of central directory" record).
 */
object ApkChannelReader {
    private const val END_RECORD_SIGNATURE = 0x06054b50
    private const val END_RECORD_SIZE = 22

    /** The comment's bytes, or null when the APK has none. */
    @JvmStatic
    fun readChannelBlock(file: RandomAccessFile): ByteArray? {
        val length = file.length()
        // The comment is at most 65535 bytes, so the record starts within that much of the end.
        var at = length - END_RECORD_SIZE
        val lowest = maxOf(0, at - 0xffff)
        while (at >= lowest) {
            file.seek(at)
            if (Integer.reverseBytes(file.readInt()) == END_RECORD_SIGNATURE) {
                file.seek(at + END_RECORD_SIZE - 2)
                val commentLength = file.readUnsignedByte() or (file.readUnsignedByte() shl 8)
                if (commentLength == 0 || at + END_RECORD_SIZE + commentLength > length) return null
                return ByteArray(commentLength).also { file.readFully(it) }
            }
            at--
        }
        return null
    }
}
