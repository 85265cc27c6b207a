package com.bravilin.king.downloader.module.tools

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.io.File

/** Runs a command (ffmpeg or ffprobe) and returns what it printed; fails on a non-zero exit. */
fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
}

/** A test video made for the run: moving test pattern and a tone, H.264 + AAC in MP4. */
fun makeVideo(file: File, seconds: Int = 3, size: String = "320x240", audio: Boolean = true): File {
    file.parentFile?.mkdirs()
    val tone = if (audio) arrayOf("-f", "lavfi", "-i", "sine=frequency=440", "-c:a", "aac") else arrayOf()
    run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10", *tone, "-t", "$seconds",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
    return file
}

/** ffprobe's view of a file: stream and format entries as "key=value" lines. */
fun probe(file: File): String =
    run("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "default=noprint_wrappers=1", file.path)

/**
 * The device's decoders, as Robolectric plays them: H.264 and AAC codecs that pass the data
 * through, so that ExoPlayer selects the tracks, reports their formats and plays.
 */
fun installDecoders() {
    for ((mime, name) in listOf(MediaFormat.MIMETYPE_VIDEO_AVC to "fake.avc", MediaFormat.MIMETYPE_AUDIO_AAC to "fake.aac")) {
        val format = MediaFormat()
        format.setString(MediaFormat.KEY_MIME, mime)
        if (mime.startsWith("video")) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1920)
            format.setInteger(MediaFormat.KEY_HEIGHT, 1080)
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(if (mime.startsWith("video")) arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }) else arrayOf())
            .setColorFormats(if (mime.startsWith("video")) intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) else intArrayOf())
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output ->
            output.put(ByteArray(minOf(input.remaining(), output.remaining())))
        })
    }
}
