/*
 * Exposes a native media module to JavaScript that inspects local media files with the platform
 * MediaExtractor and returns per-track metadata. It also hands out and deletes temporary probe
 * file paths under the cache directory, and reports a build identifier as a constant. Audio
 * normalization calls go to one lazily created AudioNormalizer, which OnDestroy closes. Frame-time
 * resolution is delegated to VideoFrameTimeResolver, and its failures are mapped to coded errors.
 * The `audioNormalizer` and `destroyed` fields are read and written only inside synchronized
 * methods on the module instance.
 */
package expo.modules.mediacore

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import kotlin.math.max

class MediaCoreModule : Module() {
  /**
   * Created on first use and then shared by every normalize, cancel and remove call.
   */
  private var audioNormalizer: AudioNormalizer? = null
  /**
   * Never reset once set, so after destroy every normalizer-based call fails rather than building
   * a new instance.
   */
  private var destroyed = false

  @Synchronized
  private fun normalizer(): AudioNormalizer {
    // Checked under the lock before the cached instance is returned, so a closed normalizer left
    // in the field is never handed out again.
    if (destroyed) {
      throw CodedException("ERR_MEDIA_AUDIO_CANCELLED", "media module has been destroyed", null)
    }
    audioNormalizer?.let { return it }
    val context = appContext.reactContext?.applicationContext 
      ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
    return AudioNormalizer(context).also { audioNormalizer = it }
  }

  @Synchronized
  private fun closeNormalizer() {
    destroyed = true
    audioNormalizer?.close()
  }

  override fun definition() = ModuleDefinition {
    Name("MediaCore")

    Constants {
      mapOf("buildId" to nativeBuildId())
    }

    AsyncFunction("createProbeFile") {
      val context = appContext.reactContext
        ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
      // Only a fresh random `.mp4` path is returned; the file itself is not created here.
      val directory = File(context.cacheDir, "acme-media-probe")
      if (!directory.exists() && !directory.mkdirs()) {
        throw CodedException("ERR_MEDIA_PROBE_FAILED", "cannot create probe directory", null)
      }
      File(directory, UUID.randomUUID().toString() + ".mp4").absolutePath
    }

    AsyncFunction("removeProbeFile") { path: String ->
      val context = appContext.reactContext
        ?: throw CodedException("ERR_MEDIA_PROBE_FAILED", "ReactContext unavailable", null)
      // Both sides are canonicalized, so `probeDir/../x.mp4` resolves outside the directory and
      // fails the parent check.
      val base = File(context.cacheDir, "acme-media-probe").canonicalFile
      val target = File(path).canonicalFile
      // Only files directly inside the probe directory may be removed.
      if (target.parentFile != base) {
        throw CodedException("ERR_MEDIA_INVALID_PATH", "invalid temporary probe file", null)
      }
      // A path that no longer exists is accepted without error.
      if (target.exists() && !target.delete()) {
        throw CodedException("ERR_MEDIA_PROBE_FAILED", "cannot remove probe temporary file", null)
      }
    }

    AsyncFunction("normalizeAudio") { sourcePath: String, requestId: String -> 
      normalizer().normalizeAudio(sourcePath, requestId) 
    }

    // A synchronous function; if no normalizer exists yet, this call creates one before
    // cancelling.
    Function("cancelNormalizeAudio") { requestId: String -> 
      normalizer().cancel(requestId) 
    }

    AsyncFunction("removeNormalizedAudio") { outputPath: String -> 
      normalizer().remove(outputPath) 
    }

    OnDestroy {
      closeNormalizer()
    }

    AsyncFunction("probe") { path: String ->
      probe(path)
    }

    AsyncFunction("resolveVideoFrameTime") { sourcePath: String, requestedSeconds: Double ->
      try {
        VideoFrameTimeResolver.resolve(sourcePath, requestedSeconds)
      } catch (error: VideoFrameTimeException) {
        throw CodedException(error.code, error.message, error.cause)
      } catch (error: Exception) {
        throw CodedException("ERR_MEDIA_FRAME_TIME_FAILED", error.message ?: error.javaClass.simpleName, error)
      }
    }
  }

  /**
   * Produces `BUILD_ID:core-<version>:<versionName>:<versionCode>`, with `unknown` in the last two
   * places when there is no context or the package lookup throws.
   */
  private fun nativeBuildId(): String {
    val context = appContext.reactContext
      ?: return "$BUILD_ID:core-${MediaCoreVersion.value}:unknown:unknown"
    return try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      // `longVersionCode` exists from API 28; older releases fall back to the deprecated int
      // field.
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
      }
      "$BUILD_ID:core-${MediaCoreVersion.value}:${packageInfo.versionName ?: "unknown"}:$versionCode"
    } catch (error: Exception) {
      "$BUILD_ID:core-${MediaCoreVersion.value}:unknown:unknown"
    }
  }

  /**
   * Accepts either a plain absolute path or a `file:` URI, and returns the overall duration, the
   * audio and video streams, the engine name and the build id.
   */
  private fun probe(path: String): Map<String, Any?> {
    val uri = Uri.parse(path)
    if (uri.scheme != null && uri.scheme != "file") {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
    }
    // For example, `media/a.mp4` is rejected while `/data/a.mp4` passes.
    if (uri.scheme == null && !path.startsWith("/")) {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
    }
    // file:// URIs must point at the local host and carry no query or fragment.
    if (uri.scheme == "file" && ((uri.authority?.isNotEmpty() == true && uri.authority != "localhost") || uri.query != null || uri.fragment != null)) {
      throw CodedException("ERR_MEDIA_INVALID_PATH", "media probe only accepts absolute local files", null)
    }
    val file = File(if (uri.scheme == "file") uri.path.orEmpty() else path)
    if (!file.exists()) {
      throw CodedException("ERR_MEDIA_FILE_NOT_FOUND", "media file does not exist", null)
    }
    if (!file.isFile || file.length() <= 0L) {
      throw CodedException("ERR_MEDIA_INVALID_FILE", "media file is empty or not regular", null)
    }
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(file.absolutePath)
      // Files reporting more than 64 tracks are rejected before any track is read.
      if (extractor.trackCount > 64) {
        throw CodedException("ERR_MEDIA_INVALID_FILE", "media has too many tracks", null)
      }
      var maxDuration = 0L
      val streams = ArrayList<Map<String, Any?>>()

      for (index in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(index)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
        val type = when {
          mime.startsWith("video/") -> "video"
          mime.startsWith("audio/") -> "audio"
          else -> continue
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          maxDuration = max(maxDuration, format.getLong(MediaFormat.KEY_DURATION))
        }

        val stream = mutableMapOf<String, Any?>(
          "index" to index,
          "type" to type,
          "codec" to codec(mime, format)
        )

        if (format.containsKey(MediaFormat.KEY_DURATION)) {
          val durationUs = format.getLong(MediaFormat.KEY_DURATION)
          // Durations are in microseconds, so 2_500_000 becomes 2.5 seconds; zero or negative
          // values leave the key out.
          if (durationUs > 0) stream["duration"] = durationUs.toDouble() / 1_000_000.0
        }

        if (type == "video") {
          stream["width"] = format.number(MediaFormat.KEY_WIDTH)
          stream["height"] = format.number(MediaFormat.KEY_HEIGHT)
          // Defaults to 0 when the format has no rotation key.
          stream["rotation"] = format.number("rotation-degrees") ?: 0
          if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // The frame-rate key may be stored as a float or an int, and `frameRate()` handles
            // both.
            val frameRate = format.frameRate()
            if (frameRate.isFinite() && frameRate > 0.0) stream["frameRate"] = frameRate
          }
          stream.putAll(AndroidVideoColorMetadata.read(mime, format))
        } else {
          stream["sampleRate"] = format.number(MediaFormat.KEY_SAMPLE_RATE)
          stream["channels"] = format.number(MediaFormat.KEY_CHANNEL_COUNT)
          if (stream["codec"] == "xhe-aac") {
            stream["profile"] = "xHE-AAC"
          }
        }

        streams.add(stream)
      }

      if (streams.isEmpty()) {
        throw CodedException("ERR_MEDIA_UNSUPPORTED", "system parser found no audio or video tracks", null)
      }

      // The top-level duration is the longest track duration, or null when no track reported a
      // positive one.
      return mapOf(
        "duration" to if (maxDuration > 0) maxDuration.toDouble() / 1_000_000.0 else null,
        "streams" to streams,
        "engine" to "android-media-extractor",
        "buildId" to BUILD_ID
      )
    } catch (error: CodedException) {
      // Coded errors raised inside the try keep their own codes; any other exception becomes
      // ERR_MEDIA_PROBE_FAILED.
      throw error
    } catch (error: Exception) {
      throw CodedException("ERR_MEDIA_PROBE_FAILED", error.message ?: error.javaClass.simpleName, error)
    } finally {
      // Runs on success and on every error path.
      extractor.release()
    }
  }

  /**
   * Guards with `containsKey` and returns null for an absent key instead of calling `getInteger`
   * on it.
   */
  private fun MediaFormat.number(key: String): Int? = if (containsKey(key)) getInteger(key) else null

  private fun MediaFormat.frameRate(): Double =
    try {
      getFloat(MediaFormat.KEY_FRAME_RATE).toDouble()
    } catch (_: ClassCastException) {
      getInteger(MediaFormat.KEY_FRAME_RATE).toDouble()
    }

  // Reads the AAC audio object type from the format, or from the AudioSpecificConfig in csd-0
  // (5-bit type, with 31 escaping to a 6-bit extended type).
  private fun aacObjectType(format: MediaFormat): Int? {
    format.number(MediaFormat.KEY_AAC_PROFILE)?.let { return it }
    // Reads through a duplicate so that the format's own buffer position stays unchanged.
    val buffer = format.getByteBuffer("csd-0")?.duplicate() ?: return null
    if (!buffer.hasRemaining()) return null
    val first = buffer.get().toInt() and 0xFF
    val objectType = first ushr 3
    // For example, a first byte of 0x10 gives 0x10 ushr 3 = 2, which is returned directly.
    if (objectType != 31) return objectType
    if (!buffer.hasRemaining()) return null
    val second = buffer.get().toInt() and 0xFF
    // For example, first 0xF9 gives 31, so the escape applies; (0xF9 and 7) shl 3 = 8, and second
    // 0x40 ushr 5 = 2, giving 32 + 10 = 42.
    return 32 + ((first and 0x07 shl 3) or (second ushr 5))
  }

  private fun codec(mime: String, format: MediaFormat): String = when (mime) {
    MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
    MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc"
    MediaFormat.MIMETYPE_VIDEO_VP8 -> "vp8"
    MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9"
    MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1"
    // A null or unlisted object type becomes `aac-unknown`.
    MediaFormat.MIMETYPE_AUDIO_AAC -> when (aacObjectType(format)) {
      2 -> "aac"
      5 -> "he-aac"
      29 -> "he-aac-v2"
      42 -> "xhe-aac"
      else -> "aac-unknown"
    }
    MediaFormat.MIMETYPE_AUDIO_AC3 -> "ac3"
    MediaFormat.MIMETYPE_AUDIO_EAC3 -> "eac3"
    MediaFormat.MIMETYPE_AUDIO_FLAC -> "flac"
    MediaFormat.MIMETYPE_AUDIO_MPEG -> "mp3"
    MediaFormat.MIMETYPE_AUDIO_OPUS -> "opus"
    MediaFormat.MIMETYPE_AUDIO_VORBIS -> "vorbis"
    MediaFormat.MIMETYPE_AUDIO_RAW -> "pcm"
    else -> mime.substringAfter('/')
  }

  private companion object {
    /**
     * Reported both inside the constants build id and in every probe result.
     */
    const val BUILD_ID = "system-probe-v1"
  }
}
