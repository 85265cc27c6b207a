/*
 * Tests MediaCore's functions through a registry built from the test application; each call passes
 * a fresh PromiseImpl and reads its value or error code at once. Real files come from the ffmpeg
 * command-line tool, written into the app cache. The tracks the platform reports are registered
 * with ShadowMediaExtractor or, for frame timing, served by ShadowVideoTimeline from its shared
 * samples list, which must be set before each call that reads it. ShadowCodec is installed for
 * every test so a codec can report an output buffer's format.
 */
package expo.modules.mediacore

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

/**
 * MediaCore called by name, as the JavaScript host calls it, on media that ffmpeg makes. Robolectric
 * parses and codes no media: its MediaExtractor reports the tracks registered for a path and its
 * codecs run the function they are given, so each test registers what the platform reports for
 * the file and the codecs copy their input.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaCoreModuleTest.ShadowCodec::class])
class MediaCoreModuleTest {
    /** Robolectric's codec, which also tells the format of one output buffer (its current one). */
    @Implements(MediaCodec::class)
    class ShadowCodec : ShadowMediaCodec() {
        /**
         * Every index gets the codec's single current output format.
         */
        @Implementation
        protected fun getOutputFormat(index: Int): MediaFormat = outputFormat
    }

    /** An extractor of one video track, its samples (time in µs, sync or not) in decode order. */
    @Implements(MediaExtractor::class)
    class ShadowVideoTimeline {
        /**
         * Index of the current sample in samples; advance and seekTo move it.
         */
        private var position = 0

        @Implementation protected fun setDataSource(path: String) = Unit
        @Implementation protected fun getTrackCount() = 1
        @Implementation protected fun getTrackFormat(index: Int) = MediaFormat.createVideoFormat("video/avc", 320, 240)
        @Implementation protected fun selectTrack(index: Int) = Unit
        /**
         * Track 0 while samples remain, -1 after the last.
         */
        @Implementation protected fun getSampleTrackIndex() = if (position < samples.size) 0 else -1
        /**
         * Valid only while position lies inside samples, so getSampleTrackIndex has to be checked
         * first.
         */
        @Implementation protected fun getSampleTime() = samples[position].first
        @Implementation protected fun getSampleFlags() = if (samples[position].second) MediaExtractor.SAMPLE_FLAG_SYNC else 0
        /**
         * Steps forward and tells whether a sample remains.
         */
        @Implementation protected fun advance() = ++position < samples.size
        @Implementation protected fun seekTo(timeUs: Long, mode: Int) {
            // Jumps to the last sync sample at or before timeUs, or to the first sample when there
            // is none; on the frame test's timeline seekTo(270_000) lands on the sync sample at
            // 160_000.
            position = samples.indexOfLast { it.second && it.first <= timeUs }.coerceAtLeast(0)
        }
        @Implementation protected fun release() = Unit

        companion object {
            /**
             * Shared by every instance of the shadow.
             */
            var samples = listOf<Pair<Long, Boolean>>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val mediaCore = AppContext(app).registry.getValue("MediaCore")

    /**
     * The promise is read as soon as call returns, so each function used here is expected to have
     * settled it by then.
     */
    private fun call(name: String, vararg args: Any?) = PromiseImpl().also { mediaCore.call(name, args.toList(), it) }

    /**
     * null when the promise resolved.
     */
    private fun errorOf(name: String, vararg args: Any?) = call(name, *args).error?.code

    /**
     * Needs ffmpeg on the PATH; -v error limits the log to errors, -y overwrites an earlier file,
     * and the output path goes last.
     */
    private fun ffmpeg(name: String, vararg args: String): File {
        val out = File(app.cacheDir, name)
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args + out.path).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the process; a
        // non-zero exit fails with that output as the message.
        assertEquals(process.inputStream.bufferedReader().readText(), 0, process.waitFor())
        return out
    }

    @Test
    fun reportsItsBuildIdAndReservesAndRemovesProbeFiles() {
        val version = app.packageManager.getPackageInfo(app.packageName, 0)
        // Fixed parts, then versionName or "unknown", then the long version code.
        assertEquals("system-probe-v1:core-0.2.1:${version.versionName ?: "unknown"}:${version.longVersionCode}", mediaCore.constants["buildId"])

        val path = File(call("createProbeFile").value as String)
        // Both sides are canonicalized, so links in the cache path do not break the comparison.
        assertEquals(File(app.cacheDir, "acme-media-probe").canonicalFile, path.parentFile!!.canonicalFile)
        path.writeText("probe")
        assertNull(call("removeProbeFile", path.path).error)
        assertFalse(path.exists())
        // A path that climbs out of the probe directory with ".." is refused as invalid.
        assertEquals("ERR_MEDIA_INVALID_PATH", errorOf("removeProbeFile", "${path.parent}/../x.mp4"))
    }

    @Test
    fun probesTheStreamsOfAMediaFile() {
        // The file has to exist and have content for probe to accept it; what probe reports comes
        // from the formats registered below.
        val mp4 = ffmpeg(
            "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1",
            "-c:v", "libx264", "-c:a", "aac", "-metadata:s:v", "rotate=90",
        )
        val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
            setLong(MediaFormat.KEY_DURATION, 1_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            setInteger("rotation-degrees", 90)
            setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
            setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
        }
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1).apply {
            setLong(MediaFormat.KEY_DURATION, 1_024_000)
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x08)))
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.path), video, ByteArray(1))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(mp4.path), audio, ByteArray(1))

        // Durations go from µs to seconds, 1_000_000 to 1.0 and 1_024_000 to 1.024, and the file's
        // duration matches the longer track. video/avc reads as h264, BT709 as both primaries and
        // matrix, limited range as "tv", and rotation comes from rotation-degrees.
        assertEquals(
            mapOf(
                "duration" to 1.024,
                "streams" to listOf(
                    mapOf(
                        "index" to 0, "type" to "video", "codec" to "h264", "duration" to 1.0, "width" to 320, "height" to 240,
                        "rotation" to 90, "frameRate" to 25.0, "colorPrimaries" to "bt709", "colorMatrix" to "bt709", "colorRange" to "tv",
                    ),
                    mapOf("index" to 1, "type" to "audio", "codec" to "aac", "duration" to 1.024, "sampleRate" to 44100, "channels" to 1),
                ),
                "engine" to "android-media-extractor",
                "buildId" to "system-probe-v1",
            ),
            call("probe", "file://${mp4.path}").value,
        )
    }

    @Test
    fun probeRejectsRemoteMissingEmptyAndTracklessFiles() {
        val empty = File(app.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        val text = File(app.cacheDir, "notes.mp4").apply { writeText("no media") }
        // A remote URL and a relative path are invalid paths, a missing file is not found, an
        // empty file is invalid and a file with no registered tracks is unsupported.
        assertEquals("ERR_MEDIA_INVALID_PATH", errorOf("probe", "https://example.com/clip.mp4"))
        assertEquals("ERR_MEDIA_INVALID_PATH", errorOf("probe", "clip.mp4"))
        assertEquals("ERR_MEDIA_FILE_NOT_FOUND", errorOf("probe", "/no/such/clip.mp4"))
        assertEquals("ERR_MEDIA_INVALID_FILE", errorOf("probe", empty.path))
        assertEquals("ERR_MEDIA_UNSUPPORTED", errorOf("probe", text.path))
    }

    @Test
    fun normalizesAudioToM4aWithCancelAndRemove() {
        // Half a second of stereo 16-bit PCM at 44.1 kHz with no header; its bytes become the raw
        // track's sample data.
        val pcm = ffmpeg("tone.pcm", "-f", "lavfi", "-i", "sine=frequency=440:duration=0.5", "-ac", "2", "-ar", "44100", "-f", "s16le")
        val raw = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(pcm.path), raw, pcm.readBytes())
        // Each codec copies its input to its output unchanged, so only the output's place, name
        // and non-zero size are checked.
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        // Each codec is registered twice, with its buffers and copy function under
        // ShadowMediaCodec and with its format and encoder flag in ShadowMediaCodecList; the two
        // names must match.
        for ((name, mime, encoder) in listOf(Triple("raw.decoder", MediaFormat.MIMETYPE_AUDIO_RAW, false), Triple("aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true))) {
            if (encoder) ShadowMediaCodec.addEncoder(name, ShadowMediaCodec.CodecConfig(4096, 4096, copy))
            else ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 4096, copy))
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(mime, 44100, 2)).setIsEncoder(encoder).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(capabilities).build())
        }

        // The second argument names the output and is the key that cancelling uses.
        val m4a = File(call("normalizeAudio", pcm.path, "clip-1").value as String)
        assertEquals(File(app.cacheDir, "exampleapp-media-audio-normalized").canonicalFile, m4a.parentFile)
        assertTrue(m4a.name.startsWith("clip-1-") && m4a.name.endsWith(".m4a") && m4a.length() > 0)
        // Cancelling clip-2 before it starts is kept, and the later normalize of clip-2 is
        // rejected as cancelled.
        mediaCore.callSync("cancelNormalizeAudio", listOf("clip-2"))
        assertEquals("ERR_MEDIA_AUDIO_CANCELLED", errorOf("normalizeAudio", pcm.path, "clip-2"))
        // Only files in the normalized-audio directory may be removed, and the PCM source lies
        // outside it.
        assertEquals("ERR_MEDIA_INVALID_PATH", errorOf("removeNormalizedAudio", pcm.path))
        assertNull(call("removeNormalizedAudio", m4a.path).error)
        assertFalse(m4a.exists())

        // After onDestroy even a new id is rejected as cancelled.
        mediaCore.onDestroy()
        assertEquals("ERR_MEDIA_AUDIO_CANCELLED", errorOf("normalizeAudio", pcm.path, "clip-3"))
    }

    /**
     * Adds ShadowVideoTimeline to the class-level codec shadow for this test only.
     */
    @Test
    @Config(shadows = [ShadowVideoTimeline::class])
    fun resolvesTheLastFrameAtOrBeforeTheRequestedTime() {
        // The file only has to exist; the samples come from ShadowVideoTimeline.
        val mp4 = ffmpeg("frames.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=0.5", "-c:v", "libx264")
        // 25 fps with B-frames: each group of pictures is I, P, B, B in decode order
        ShadowVideoTimeline.samples = (0 until 3).flatMap { gop ->
            listOf(0L to true, 120_000L to false, 40_000L to false, 80_000L to false).map { (pts, sync) -> gop * 160_000L + pts to sync }
        }
        // 0.27 s is 270_000 µs, and the times up to it run 0, 40_000 … 240_000. In decode order
        // 280_000 sits between 160_000 and 200_000, so the scan must pass a later frame to reach
        // 240_000, giving 0.24 s.
        val frame = call("resolveVideoFrameTime", mp4.path, 0.27).value
        assertEquals(mapOf("requestedSec" to 0.27, "frameTimeSec" to 0.24, "frameTimeUs" to 240_000L), frame)

        // Every sample moves 40_000 µs later, keeping the same pattern, and on that timeline the
        // test expects the frame time to be unavailable.
        ShadowVideoTimeline.samples = ShadowVideoTimeline.samples.map { (pts, sync) -> pts + 40_000L to sync }
        assertEquals("ERR_MEDIA_FRAME_TIME_UNAVAILABLE", errorOf("resolveVideoFrameTime", mp4.path, 0.27))
        // A NaN time fails with a code of its own, not the unavailable one.
        assertEquals("ERR_MEDIA_FRAME_TIME_FAILED", errorOf("resolveVideoFrameTime", mp4.path, Double.NaN))
    }
}
