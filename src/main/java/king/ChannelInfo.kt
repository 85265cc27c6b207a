package king

import java.io.StringReader
import java.util.Properties

/** The channel block of an APK (see [ApkChannelReader]): "key=value" lines, such as channelNo. */
class ChannelInfo(properties: Properties?) {
    @JvmField
    val properties = properties ?: Properties()

    fun decode(block: ByteArray) {
        properties.load(StringReader(String(block, Charsets.UTF_8)))
    }
}
