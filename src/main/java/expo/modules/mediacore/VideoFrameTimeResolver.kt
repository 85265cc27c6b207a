/*
 * Finds the presentation timestamp of the video frame shown at or before a requested time in a
 * local media file. resolve checks the path through localFile, opens a MediaExtractor on the first
 * video track and confirms with assertZeroBasedTimeline that the timeline starts near zero. It
 * then seeks to the previous sync frame and scans samples in stream order. Both scans share a
 * sample-count limit and a wall-clock limit, every failure surfaces as a VideoFrameTimeException
 * with an error code, and the extractor is released on every path.
 */
package expo.modules.mediacore

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import java.io.File
import kotlin.math.floor
import kotlin.math.max

object VideoFrameTimeResolver {
  /**
   * These limits are shared by both scans; exceeding either one throws instead of reading a long
   * file to its end.
   */
  private const val MAX_SCANNED_SAMPLES = 200_000
  private const val MAX_SCAN_MS = 10_000L

  fun resolve(path: String, requestedSec: Double): Map<String, Any?> {
    // The upper bound keeps the microsecond conversion within Long range; negative times are
    // clamped to zero below.
    if (!requestedSec.isFinite() || requestedSec > Long.MAX_VALUE / 1_000_000.0) {
      throw VideoFrameTimeException(
        "ERR_MEDIA_FRAME_TIME_FAILED",
        "requested video frame time is invalid",
      )
    }
    val file = localFile(path)
    // For example, 1.2345678 s becomes floor(1234567.8) = 1234567 µs.
    val requestedUs = floor(max(0.0, requestedSec) * 1_000_000.0).toLong()
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(file.absolutePath)
      if (extractor.trackCount > 64) {
        throw VideoFrameTimeException(
          "ERR_MEDIA_INVALID_FILE",
          "media has too many tracks",
        )
      }
      val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
          ?.startsWith("video/") == true
      } ?: throw VideoFrameTimeException(
        "ERR_MEDIA_FRAME_TIME_UNAVAILABLE",
        "media contains no video track",
      )
      val format = extractor.getTrackFormat(videoTrack)
      val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
        format.getLong(MediaFormat.KEY_DURATION)
      } else {
        0L
      }
      // With a known duration, the seek target is clamped to the last microsecond, so 10 s into a
      // 5 s clip seeks to 4999999 µs. The scan below still compares against the unclamped request.
      val targetUs = if (durationUs > 0L) {
        minOf(requestedUs, durationUs - 1L)
      } else {
        requestedUs
      }

      extractor.selectTrack(videoTrack)
      // This check must run before the seek. It advances the extractor from the track start, and
      // the seek then repositions it.
      assertZeroBasedTimeline(extractor)
      extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      // If the seek leaves no sample available, scanning restarts from the beginning.
      if (extractor.sampleTrackIndex < 0) {
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      }
      val started = SystemClock.elapsedRealtime()
      var sampled = 0
      var futureSyncCount = 0
      var lowestPts: Long? = null
      var previousCandidate: Long? = null
      while (extractor.sampleTrackIndex >= 0) {
        sampled += 1
        if (
          sampled > MAX_SCANNED_SAMPLES ||
          SystemClock.elapsedRealtime() - started > MAX_SCAN_MS
        ) {
          throw VideoFrameTimeException(
            "ERR_MEDIA_FRAME_TIME_FAILED",
            "video frame timestamp scan exceeded its limit",
          )
        }
        val presentationUs = extractor.sampleTime
        val flags = extractor.sampleFlags
        if (flags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED != 0) {
          throw VideoFrameTimeException(
            "ERR_MEDIA_FRAME_TIME_UNAVAILABLE",
            "encrypted video frame timestamps are unsupported",
          )
        }
        // Timestamps below -2 µs are skipped and count toward neither candidate, matching the
        // tolerance in assertZeroBasedTimeline.
        if (presentationUs < -2L) {
          if (!extractor.advance()) break
          continue
        }
        lowestPts = lowestPts?.coerceAtMost(presentationUs) ?: presentationUs
        // Keeps the latest timestamp at or before the request. Samples arrive in stream order, so
        // a later sample can carry an earlier timestamp.
        if (presentationUs <= requestedUs) {
          previousCandidate =
            previousCandidate?.coerceAtLeast(presentationUs) ?: presentationUs
        }
        // Stop once two sync frames past the request have been seen
        if (
          presentationUs > requestedUs &&
          flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 &&
          ++futureSyncCount >= 2
        ) {
          break
        }
        if (!extractor.advance()) break
      }
      // If no frame precedes the request, the earliest timestamp seen after the seek is used. For
      // example, a request of 0 with the first frame at 2 µs returns 2 µs.
      val frameTimeUs = previousCandidate ?: lowestPts
      if (frameTimeUs == null) {
        throw VideoFrameTimeException(
          "ERR_MEDIA_FRAME_TIME_UNAVAILABLE",
          "video track contains no valid presentation timestamps",
        )
      }
      // frameTimeSec is the microsecond value divided by one million, while frameTimeUs keeps the
      // exact integer.
      return mapOf(
        "requestedSec" to requestedSec,
        "frameTimeSec" to frameTimeUs / 1_000_000.0,
        "frameTimeUs" to frameTimeUs,
      )
    } catch (error: VideoFrameTimeException) {
      // Errors that already have a code pass through unchanged, so the generic failure code below
      // does not replace their codes.
      throw error
    } catch (error: Exception) {
      // Any other error, including a failure in setDataSource, is wrapped with its message, or
      // with the exception class name if there is no message.
      throw VideoFrameTimeException(
        "ERR_MEDIA_FRAME_TIME_FAILED",
        error.message ?: error.javaClass.simpleName,
        error,
      )
    } finally {
      extractor.release()
    }
  }

  /**
   * Scans from the track start up to the second sync frame or the end of the track, and requires
   * the smallest timestamp seen to lie within ±2 µs of zero. It leaves the extractor advanced, so
   * the caller must seek afterwards.
   */
  @Throws(VideoFrameTimeException::class)
  private fun assertZeroBasedTimeline(extractor: MediaExtractor) {
    val started = SystemClock.elapsedRealtime()
    var sampled = 0
    var firstPts: Long? = null
    var syncCount = 0
    while (extractor.sampleTrackIndex >= 0) {
      sampled += 1
      if (
        sampled > MAX_SCANNED_SAMPLES ||
        SystemClock.elapsedRealtime() - started > MAX_SCAN_MS
      ) {
        throw VideoFrameTimeException(
          "ERR_MEDIA_FRAME_TIME_FAILED",
          "video timeline scan exceeded its limit",
        )
      }
      val presentationUs = extractor.sampleTime
      firstPts = firstPts?.coerceAtMost(presentationUs) ?: presentationUs
      if (
        extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 &&
        ++syncCount >= 2
      ) {
        break
      }
      if (!extractor.advance()) break
    }
    val startPts = firstPts
      ?: throw VideoFrameTimeException(
        "ERR_MEDIA_FRAME_TIME_UNAVAILABLE",
        "video track contains no presentation timestamps",
      )
    // Allow a couple of microseconds of rounding around zero
    if (startPts !in -2L..2L) {
      throw VideoFrameTimeException(
        "ERR_MEDIA_FRAME_TIME_UNAVAILABLE",
        "video frame timeline does not start at zero: firstPtsUs=$startPts",
      )
    }
  }

  /**
   * Accepts either a plain absolute path or a file URI, and requires an existing, non-empty
   * regular file.
   */
  @Throws(VideoFrameTimeException::class)
  private fun localFile(path: String): File {
    val uri = Uri.parse(path)
    if ((uri.scheme != null && uri.scheme != "file") ||
      (uri.scheme == null && !path.startsWith("/")) ||
      hasUnsupportedFileParts(uri)
    ) {
      throw VideoFrameTimeException(
        "ERR_MEDIA_INVALID_PATH",
        "video frame resolver only accepts absolute local files",
      )
    }
    val resolvedPath = if (uri.scheme == "file") uri.path ?: "" else path
    return File(resolvedPath).also {
      if (!it.exists()) {
        throw VideoFrameTimeException(
          "ERR_MEDIA_FILE_NOT_FOUND",
          "media file does not exist",
        )
      }
      if (!it.isFile || it.length() <= 0L) {
        throw VideoFrameTimeException(
          "ERR_MEDIA_INVALID_FILE",
          "media file is empty or not regular",
        )
      }
    }
  }

  private fun hasUnsupportedFileParts(uri: Uri): Boolean =
    uri.scheme == "file" && (
      uri.authority?.isNotEmpty() == true && uri.authority != "localhost" ||
        uri.query != null || uri.fragment != null
      )
}
