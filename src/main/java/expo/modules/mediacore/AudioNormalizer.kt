/*
 * Converts a local audio file into a single AAC track in an MPEG-4 file under the app cache:
 * MediaExtractor pulls compressed samples, a MediaCodec decoder turns them into PCM, a second
 * MediaCodec encodes AAC and MediaMuxer writes the result. normalizeAudio registers a Job under
 * its request id in a map guarded by one lock, runs transcode on the calling thread and returns
 * the output path. cancel and close set the job's atomic flag, which the loop polls between steps,
 * and cancel also remembers ids whose job has not started yet. remove deletes a finished output
 * only from the cache subdirectory, and refuses while a running job owns that file.
 */
package expo.modules.mediacore

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

internal class AudioNormalizer(context: Context) {
  /**
   * Canonical cache root; outputDirectory compares against it to keep the output folder inside the
   * cache.
   */
  private val cacheRoot = context.applicationContext.cacheDir.canonicalFile
  /**
   * Guards active, cancelledBeforeStart, closed and every Job.output.
   */
  private val lock = Any()
  /**
   * Running jobs keyed by request id, never more than MAX_ACTIVE entries.
   */
  private val active = mutableMapOf<String, Job>()
  /**
   * Ids cancelled before their job began, mapped to elapsedRealtime at cancel time; insertion
   * order lets cancel evict the earliest inserted id first.
   */
  private val cancelledBeforeStart = LinkedHashMap<String, Long>()
  /**
   * Set by close; after that, new requests fail as cancelled and cancel stops remembering ids.
   */
  private var closed = false

  /**
   * Runs one request synchronously and returns the absolute path of a non-empty .m4a; every
   * failure leaves as a CodedException, and the finally deletes a partial output and unregisters
   * the job.
   */
  fun normalizeAudio(inputPath: String, requestId: String): String {
    // The id is 1 to 80 letters, digits, underscores or hyphens, which also makes it usable inside
    // the output file name.
    if (!REQUEST_ID.matches(requestId)) {
      throw coded(
        "ERR_MEDIA_INVALID_PATH",
        "request",
        IllegalArgumentException("invalid normalization request id")
      )
    }
    // Registration below is atomic: a pending pre-start cancel is consumed, duplicate ids are
    // refused and a request beyond MAX_ACTIVE (2) is refused.
    val job = Job()
    synchronized(lock) {
      pruneCancelled()
      // Removing the remembered id means a pre-start cancel applies to one request only.
      if (closed || cancelledBeforeStart.remove(requestId) != null) throw cancelled()
      if (active.containsKey(requestId)) {
        throw coded(
          "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
          "request",
          IllegalStateException("normalization request already active")
        )
      }
      if (active.size >= MAX_ACTIVE) {
        throw coded(
          "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
          "request",
          IllegalStateException("audio normalizer capacity reached")
        )
      }
      active[requestId] = job
    }
    var succeeded = false
    try {
      checkCancelled(job)
      val input = localInput(inputPath)
      // The UUID suffix keeps repeated requests with the same id from sharing a file.
      val output = File(outputDirectory(), "$requestId-${UUID.randomUUID()}.m4a")
      // Stored under the lock so remove can see which file is being written and the finally can
      // delete it on failure.
      synchronized(lock) { job.output = output }
      transcode(input, output, job)
      checkCancelled(job)
      if (!output.isFile || output.length() <= 0L) {
        throw coded(
          "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
          "output",
          IllegalStateException("normalized audio is empty")
        )
      }
      // Checked under the same lock that cancel and close take, so a cancellation recorded before
      // this point fails the request instead of returning the path.
      synchronized(lock) { checkCancelled(job) }
      succeeded = true
      return output.absolutePath
    } catch (error: CodedException) {
      throw error
    } catch (error: Exception) {
      throw coded("ERR_MEDIA_AUDIO_NORMALIZE_FAILED", "prepare", error)
    } finally {
      if (!succeeded) job.output?.delete()
      synchronized(lock) {
        // Removes the entry only if it still maps to this call's job.
        if (active[requestId] === job) active.remove(requestId)
      }
    }
  }

  /**
   * Ids with no running job are remembered so a later normalizeAudio with that id fails at once;
   * malformed ids are ignored without error.
   */
  fun cancel(requestId: String) {
    if (!REQUEST_ID.matches(requestId)) return
    synchronized(lock) {
      pruneCancelled()
      val job = active[requestId]
      if (job != null) {
        job.cancelled.set(true)
      } else if (!closed) {
        cancelledBeforeStart[requestId] = SystemClock.elapsedRealtime()
        // Caps memory at MAX_CANCELLED (256) by dropping the earliest inserted ids.
        while (cancelledBeforeStart.size > MAX_CANCELLED) {
          cancelledBeforeStart.remove(cancelledBeforeStart.keys.first())
        }
      }
    }
  }

  /**
   * Only a file directly inside the output directory with an .m4a suffix is accepted; the path is
   * canonicalised first, so ".." segments or links resolving elsewhere fail. An already-missing
   * file is not an error.
   */
  fun remove(path: String) {
    val file = localFile(path)
    if (file.parentFile != outputDirectory() || !file.name.endsWith(".m4a")) {
      throw coded(
        "ERR_MEDIA_INVALID_PATH",
        "remove",
        IllegalArgumentException("invalid normalized audio path")
      )
    }
    synchronized(lock) {
      // Refuse while a running job is still writing this file.
      if (active.values.any { it.output == file }) {
        throw coded(
          "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
          "remove",
          IllegalStateException("normalized audio is still being written")
        )
      }
      if (file.exists() && !file.delete()) {
        throw coded(
          "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
          "remove",
          IllegalStateException("cannot remove normalized audio")
        )
      }
    }
  }

  /**
   * Running jobs notice the flag at their next checkCancelled and clean up themselves; remembered
   * ids are dropped because closed already rejects every new request.
   */
  fun close() {
    synchronized(lock) {
      closed = true
      active.values.forEach { it.cancelled.set(true) }
      cancelledBeforeStart.clear()
    }
  }

  /**
   * Drops entries older than CANCEL_TTL_MS (5 minutes): a cancel stamped at 1,000,000 ms expires
   * once elapsedRealtime passes 1,300,000.
   */
  private fun pruneCancelled() {
    val threshold = SystemClock.elapsedRealtime() - CANCEL_TTL_MS
    cancelledBeforeStart.entries.removeIf { it.value < threshold }
  }

  private fun checkCancelled(job: Job) {
    // Thread interruption counts as cancellation too, so interrupting the worker ends the job the
    // same way cancel does.
    if (job.cancelled.get() || Thread.currentThread().isInterrupted) throw cancelled()
  }

  private fun localFile(path: String): File {
    val uri = Uri.parse(path)
    if (
      (uri.scheme != null && uri.scheme != "file") ||
      (uri.scheme == null && !path.startsWith("/")) ||
      uri.query != null ||
      uri.fragment != null
    ) {
      throw coded(
        "ERR_MEDIA_INVALID_PATH",
        "input",
        IllegalArgumentException("audio normalization requires an absolute local path")
      )
    }
    if (uri.scheme == "file" && !uri.authority.isNullOrEmpty() && uri.authority != "localhost") {
      throw coded(
        "ERR_MEDIA_INVALID_PATH",
        "input",
        IllegalArgumentException("remote file authorities are not allowed")
      )
    }
    // For file URIs the decoded URI path is used, otherwise the raw string, and the result is
    // canonical.
    return File(if (uri.scheme == "file") uri.path.orEmpty() else path).canonicalFile
  }

  /**
   * A missing file gives ERR_MEDIA_FILE_NOT_FOUND; a directory or zero-length file gives
   * ERR_MEDIA_INVALID_FILE.
   */
  private fun localInput(path: String): File {
    val file = localFile(path)
    if (!file.exists()) {
      throw coded("ERR_MEDIA_FILE_NOT_FOUND", "input", IllegalArgumentException("audio input does not exist"))
    }
    if (!file.isFile || file.length() <= 0L) {
      throw coded("ERR_MEDIA_INVALID_FILE", "input", IllegalArgumentException("audio input is empty or not regular"))
    }
    return file
  }

  /**
   * Called on every request and every remove, so a deleted folder is recreated on demand.
   */
  private fun outputDirectory(): File {
    val directory = File(cacheRoot, "exampleapp-media-audio-normalized")
    // Canonicalising catches a link at this name that resolves outside the cache root.
    if (directory.canonicalFile.parentFile != cacheRoot) {
      throw coded(
        "ERR_MEDIA_INVALID_PATH",
        "cache",
        IllegalStateException("normalizer directory escapes cache")
      )
    }
    if ((!directory.exists() && !directory.mkdirs()) || !directory.isDirectory) {
      throw coded(
        "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
        "cache",
        IllegalStateException("cannot create normalized audio directory")
      )
    }
    // Canonical so remove's parentFile equality check matches.
    return directory.canonicalFile
  }

  /**
   * A single-threaded polling loop with zero-timeout dequeues drives decoder input, decoder
   * output, encoder input and encoder output until the encoder emits end-of-stream. stage names
   * the current step for error messages. At most one decoder output buffer (pcm) is held until it
   * is fully fed to the encoder, which throttles decoding to the encoder's pace.
   */
  private fun transcode(input: File, output: File, job: Job) {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    var muxerStarted = false
    var muxerTrack = -1
    var stage = "extractor"
    var stageCode = "ERR_MEDIA_AUDIO_NORMALIZE_FAILED"
    // The encoder is built from the first decoded PCM format, since sample rate and channel count
    // are known only once decoding starts.
    var encoderFormat: PcmFormat? = null
    var lastEncodedPtsUs = -1L
    var encodedSamples = 0L
    var encoderEos = false
    var fedFrames = 0L
    val info = MediaCodec.BufferInfo()
    val encoderInfo = MediaCodec.BufferInfo()
    try {
      extractor.setDataSource(input.absolutePath)
      require(extractor.trackCount <= 64) { "audio input has too many tracks" }
      var index = -1
      for (track in 0 until extractor.trackCount) {
        // Only the first audio track is used; all other tracks are ignored.
        if (extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
          index = track
          break
        }
      }
      if (index < 0) throw coded("ERR_MEDIA_UNSUPPORTED_CODEC", "extractor", IllegalArgumentException("input contains no audio track"))
      val sourceFormat = extractor.getTrackFormat(index)
      extractor.selectTrack(index)
      // Asks the decoder for 16-bit PCM; pcmFormat still accepts float output if the decoder
      // produces it.
      sourceFormat.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      stage = "decoder-start"
      decoder = startCodec(sourceFormat, encoding = false, job)
      // Created now but started only when the encoder reports its output format.
      muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

      // Calling this again with the same format does nothing; a different format aborts, because
      // the encoder and muxer track are already fixed.
      fun configureEncoder(format: PcmFormat) {
        val current = encoderFormat
        if (current != null) {
          if (format != current) {
            throw coded(
              "ERR_MEDIA_UNSUPPORTED_CODEC",
              "decoder-format",
              IllegalArgumentException("audio PCM format changed during normalization")
            )
          }
          return
        }
        val target = MediaFormat.createAudioFormat(
          MediaFormat.MIMETYPE_AUDIO_AAC,
          format.sampleRate,
          format.channels
        )
        target.setInteger(
          MediaFormat.KEY_AAC_PROFILE,
          MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        target.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        // Bitrate is 96 kbps per channel, capped at 3 bits per sample, then clamped to 16 to 320
        // kbps. Stereo 44,100 Hz gives min(192,000, 264,600) = 192,000; mono 8,000 Hz gives
        // 24,000; 8 channels at 48 kHz gives 768,000, clamped to 320,000.
        target.setInteger(
          MediaFormat.KEY_BIT_RATE,
          min(format.channels * 96_000, format.sampleRate * format.channels * 3)
            .coerceIn(16_000, 320_000)
        )
        target.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_PCM_BUFFER_BYTES)
        encoder = startCodec(target, encoding = true, job)
        encoderFormat = format
      }

      // Handles at most MAX_DRAIN_PER_LOOP (8) encoder events per call so the other stages still
      // get turns; the return value feeds the idle timeout.
      fun drainEncoder(): Boolean {
        val activeEncoder = encoder ?: return false
        var progressed = false
        repeat(MAX_DRAIN_PER_LOOP) {
          if (encoderEos) return progressed
          when (val status = activeEncoder.dequeueOutputBuffer(encoderInfo, 0)) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> return progressed
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
              // An MPEG-4 track can be added only before the muxer starts, so a second format
              // change cannot be honoured.
              check(!muxerStarted) { "AAC encoder output format changed twice" }
              muxerTrack = muxer!!.addTrack(activeEncoder.outputFormat)
              muxer!!.start()
              muxerStarted = true
              progressed = true
            }
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
              progressed = true
            }
            else -> {
              // Other negative statuses are skipped.
              if (status < 0) return@repeat
              try {
                val buffer = activeEncoder.getOutputBuffer(status)
                  ?: error("AAC encoder output buffer unavailable")
                // Codec-config buffers are not written as samples; the format passed to addTrack
                // carries that configuration.
                if (encoderInfo.size > 0 && (encoderInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                  check(muxerStarted) { "AAC data arrived before output format" }
                  check(encoderInfo.presentationTimeUs >= lastEncodedPtsUs) {
                    "AAC encoder timestamps went backwards"
                  }
                  muxer!!.writeSampleData(muxerTrack, buffer, encoderInfo)
                  lastEncodedPtsUs = encoderInfo.presentationTimeUs
                  encodedSamples += 1
                }
                if ((encoderInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) encoderEos = true
              } finally {
                // The buffer goes back to the encoder even when a check above throws.
                activeEncoder.releaseOutputBuffer(status, false)
              }
              progressed = true
            }
          }
        }
        return progressed
      }

      var decoderInputEos = false
      var decoderOutputEos = false
      // While this is non-null the decoder output is not dequeued again.
      var pcm: PendingPcm? = null
      // Time just past the last fed frame, used as the encoder's end-of-stream timestamp.
      var endOfPcmUs = 0L
      var lastProgressMs = SystemClock.elapsedRealtime()
      // Last sample time, reused as the timestamp of the decoder's end-of-stream buffer.
      var decoderInputUs = 0L
      var encoderInputEos = false

      while (!encoderEos) {
        checkCancelled(job)
        stage = "encoder-output"
        var progressed = drainEncoder()
        if (encoderEos) break

        if (pcm != null) {
          stage = "encoder-input"
          val activeEncoder = encoder
            ?: error("PCM arrived before AAC encoder started")
          val index = activeEncoder.dequeueInputBuffer(0)
          if (index >= 0) {
            val buffer = activeEncoder.getInputBuffer(index)
              ?: error("AAC encoder input buffer unavailable")
            buffer.clear()
            val pendingPcm = pcm!!
            // Frames are limited by PCM left, room in the encoder buffer at 2 bytes per output
            // sample, and MAX_PCM_FRAMES_PER_INPUT. Stereo float with 8,192 bytes left is 1,024
            // frames; an 8,192-byte buffer holds 2,048; so 1,024 frames, 2,048 shorts and 4,096
            // bytes are queued.
            val availableFrames = pendingPcm.bytes.remaining() / pendingPcm.format.frameBytes
            val framesByInput = buffer.remaining() / (pendingPcm.format.channels * 2)
            val frames = min(availableFrames, min(framesByInput, MAX_PCM_FRAMES_PER_INPUT))
            check(frames > 0) { "AAC input buffer cannot hold one PCM frame" }
            val samples = frames * pendingPcm.format.channels
            // Both buffers use native order, so 16-bit samples copied byte by byte keep their
            // values.
            buffer.order(ByteOrder.nativeOrder())
            if (pendingPcm.format.encoding == AudioFormat.ENCODING_PCM_FLOAT) {
              repeat(samples) {
                val value = pendingPcm.bytes.float
                require(value.isFinite()) { "decoder produced non-finite PCM" }
                // Clamps to [-1, 1] and scales by 32767: 0.5 becomes 16383, 1.5 becomes 32767 and
                // -1 becomes -32767.
                val scaled = (value.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                buffer.putShort(scaled.toShort())
              }
            } else {
              // The copy reads through a duplicate limited to the byte window, so the original
              // position is advanced by hand afterwards.
              val byteLimit = samples * 2
              val source = pendingPcm.bytes.duplicate()
              source.limit(source.position() + byteLimit)
              buffer.put(source)
              pendingPcm.bytes.position(pendingPcm.bytes.position() + byteLimit)
            }
            // Timestamp is the buffer's own time plus frames already consumed divided by the rate:
            // 1,000,000 µs with 2,048 frames consumed at 48,000 Hz gives 1,042,666 µs.
            val presentationUs = pendingPcm.presentationUs +
              pendingPcm.consumedFrames * 1_000_000L / pendingPcm.format.sampleRate
            activeEncoder.queueInputBuffer(
              index,
              0,
              samples * 2,
              presentationUs.coerceAtLeast(0L),
              0
            )
            pendingPcm.consumedFrames += frames
            fedFrames += frames
            endOfPcmUs = presentationUs + frames * 1_000_000L / pendingPcm.format.sampleRate
            progressed = true
            // The decoder buffer is released only after all its PCM is fed, because the pending
            // bytes are a view of that buffer.
            if (!pendingPcm.bytes.hasRemaining()) {
              decoder.releaseOutputBuffer(pendingPcm.index, false)
              pcm = null
            }
          }
        }

        // Encoder end-of-stream is sent only after decoder output has ended and the last PCM is
        // fed; a missing encoder at this point means the decoder produced no PCM.
        if (pcm == null && decoderOutputEos && !encoderInputEos) {
          stage = "encoder-eos"
          val activeEncoder = encoder
            ?: throw IllegalArgumentException("audio decoder produced no PCM")
          val index = activeEncoder.dequeueInputBuffer(0)
          if (index >= 0) {
            activeEncoder.queueInputBuffer(index, 0, 0, endOfPcmUs.coerceAtLeast(0L), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            encoderInputEos = true
            progressed = true
          }
        }

        if (!decoderInputEos) {
          stage = "decoder-input"
          val activeDecoder = decoder
          val index = activeDecoder.dequeueInputBuffer(0)
          if (index >= 0) {
            val buffer = activeDecoder.getInputBuffer(index)
              ?: error("audio decoder input buffer unavailable")
            buffer.clear()
            // Reject oversized samples before reading them where the sample size is available.
            if (
              Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
              extractor.sampleSize > minOf(buffer.capacity(), MAX_COMPRESSED_BUFFER_BYTES)
            ) {
              throw IllegalArgumentException("compressed audio sample exceeds bounded decoder input")
            }
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) {
              // A negative size means the extractor has no more samples.
              activeDecoder.queueInputBuffer(index, 0, 0, decoderInputUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              decoderInputEos = true
            } else {
              val sampleFlags = extractor.sampleFlags
              if (hasEncryptedAudioSample(size, sampleFlags)) {
                throw coded(
                  "ERR_MEDIA_UNSUPPORTED_CODEC",
                  "decoder-input",
                  IllegalArgumentException("encrypted audio is not supported")
                )
              }
              // Also bounds the sample on API levels where the size check above is not made.
              if (size > MAX_COMPRESSED_BUFFER_BYTES) {
                throw IllegalArgumentException("compressed audio sample exceeds buffer limit")
              }
              decoderInputUs = extractor.sampleTime.coerceAtLeast(0L)
              var codecFlags = 0
              // The extractor's partial-frame flag is passed to the decoder on API 26 and later.
              if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                sampleFlags >= 0 &&
                (sampleFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0
              ) {
                codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
              }
              activeDecoder.queueInputBuffer(index, 0, size, decoderInputUs, codecFlags)
              extractor.advance()
            }
            progressed = true
          }
        }

        // Dequeued only while no PCM is pending, keeping at most one decoder output buffer in
        // hand.
        if (pcm == null && !decoderOutputEos) {
          stage = "decoder-output"
          val activeDecoder = decoder
          when (val status = activeDecoder.dequeueOutputBuffer(info, 0)) {
            MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
              progressed = true
            }
            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
              // The format-change event configures the encoder early; each data buffer repeats the
              // check and catches later changes.
              configureEncoder(pcmFormat(activeDecoder.outputFormat))
              progressed = true
            }
            else -> {
              if (status >= 0) {
                if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                  val format = pcmFormat(activeDecoder.getOutputFormat(status))
                  configureEncoder(format)
                  val produced = activeDecoder.getOutputBuffer(status)
                    ?: error("audio decoder output buffer unavailable")
                  // Bounds are checked before slicing, so a bad offset or size cannot reach past
                  // the decoder buffer.
                  if (
                    info.offset < 0 ||
                    info.size > MAX_PCM_BUFFER_BYTES ||
                    info.offset.toLong() + info.size > produced.capacity()
                  ) {
                    throw IllegalArgumentException("decoded PCM exceeds bounded buffer")
                  }
                  // Stereo 16-bit frames are 4 bytes, so a size of 4,098 is rejected.
                  if (info.size % format.frameBytes != 0) {
                    throw IllegalArgumentException("decoded PCM contains a partial frame")
                  }
                  produced.position(info.offset)
                  produced.limit(info.offset + info.size)
                  // The slice shares the decoder's memory, so it stays valid only until that
                  // output buffer is released.
                  val copy = produced.slice().order(ByteOrder.nativeOrder())
                  pcm = PendingPcm(status, copy, info.presentationTimeUs, format)
                } else {
                  activeDecoder.releaseOutputBuffer(status, false)
                }
                // Decoder output ending before input end-of-stream was queued is treated as a
                // failure.
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                  if (!decoderInputEos) {
                    throw IllegalArgumentException("audio decoder ended before input EOS")
                  }
                  decoderOutputEos = true
                }
                progressed = true
              }
            }
          }
        }

        // An iteration with no progress sleeps 2 ms instead of spinning; 30 seconds without
        // progress aborts with the current stage.
        if (!progressed) {
          if (SystemClock.elapsedRealtime() - lastProgressMs > IDLE_TIMEOUT_MS) {
            throw coded(
              "ERR_MEDIA_AUDIO_NORMALIZE_FAILED",
              stage,
              IllegalStateException("audio codec made no progress before timeout")
            )
          }
          Thread.sleep(2)
        } else {
          lastProgressMs = SystemClock.elapsedRealtime()
        }
      }
      checkCancelled(job)
      // Requires a started muxer, at least one PCM frame fed and one AAC sample written.
      if (!muxerStarted || fedFrames == 0L || encodedSamples == 0L) {
        throw IllegalArgumentException("audio conversion produced no samples")
      }
      stage = "muxer-finalize"
      muxer.stop()
      // Cleared so the finally does not stop the muxer a second time.
      muxerStarted = false
    } catch (error: CodedException) {
      throw error
    } catch (error: Exception) {
      // Cancellation wins over other errors, so failures caused by cancel or interruption report
      // as cancelled.
      if (job.cancelled.get() || error is InterruptedException) throw cancelled(error)
      // A permanent decoder CodecException before any PCM was fed reports as an unsupported codec;
      // later failures keep the generic code.
      if (
        error is MediaCodec.CodecException &&
        stage.startsWith("decoder") &&
        fedFrames == 0L &&
        !error.isTransient &&
        !error.isRecoverable
      ) {
        stageCode = "ERR_MEDIA_UNSUPPORTED_CODEC"
      }
      throw coded(stageCode, stage, error)
    } finally {
      // Each step has its own runCatching so one failing release does not skip the rest; the muxer
      // is stopped only if it was started.
      runCatching { decoder?.stop() }
      runCatching { decoder?.release() }
      runCatching { encoder?.stop() }
      runCatching { encoder?.release() }
      if (muxerStarted) runCatching { muxer?.stop() }
      runCatching { muxer?.release() }
      runCatching { extractor.release() }
    }
  }

  /**
   * A missing PCM encoding key means 16-bit; accepted are 8 kHz to 384 kHz, 1 to 8 channels, and
   * 16-bit or float samples.
   */
  private fun pcmFormat(format: MediaFormat): PcmFormat {
    val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    val encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
      format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    } else {
      AudioFormat.ENCODING_PCM_16BIT
    }
    if (
      sampleRate !in 8_000..384_000 ||
      channels !in 1..8 ||
      encoding !in setOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT)
    ) {
      throw coded(
        "ERR_MEDIA_UNSUPPORTED_CODEC",
        "decoder-format",
        IllegalArgumentException(
          "unsupported decoded PCM: sampleRate=$sampleRate channels=$channels encoding=$encoding"
        )
      )
    }
    return PcmFormat(sampleRate, channels, encoding)
  }

  /**
   * Candidates are the platform's own pick followed by each regular codec of the right direction
   * declaring the MIME type, deduplicated and capped at 16; the first that configures and starts
   * is returned.
   */
  private fun startCodec(format: MediaFormat, encoding: Boolean, job: Job): MediaCodec {
    val mime = format.getString(MediaFormat.KEY_MIME) ?: throw IllegalArgumentException("audio MIME missing")
    val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
    val named = listOfNotNull(
      if (encoding) list.findEncoderForFormat(format) else list.findDecoderForFormat(format)
    )
    val byType = list.codecInfos
      .filter { info -> info.isEncoder == encoding && info.supportedTypes.any { it.equals(mime, true) } }
      .map { it.name }
    val candidates = (named + byType).distinct().take(MAX_CODEC_CANDIDATES)
    var lastError: Exception? = null
    // Try each candidate by name; the last failure is reported if none starts.
    for (candidateName in candidates) {
      // A cancellation throws CodedException, which ends the search at once instead of trying the
      // next codec.
      checkCancelled(job)
      var codec: MediaCodec? = null
      try {
        codec = MediaCodec.createByCodecName(candidateName)
        codec.configure(
          format,
          null,
          null,
          if (encoding) MediaCodec.CONFIGURE_FLAG_ENCODE else 0
        )
        checkCancelled(job)
        codec.start()
        checkCancelled(job)
        return codec
      } catch (error: CodedException) {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        throw error
      } catch (error: Exception) {
        lastError = error
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
      }
    }
    // With no candidates at all, the message names the missing MIME type.
    throw coded(
      "ERR_MEDIA_UNSUPPORTED_CODEC",
      if (encoding) "encoder-start" else "decoder-start",
      lastError ?: IllegalStateException("system has no audio codec for $mime")
    )
  }

  /**
   * Every cancellation path shares ERR_MEDIA_AUDIO_CANCELLED.
   */
  private fun cancelled(cause: Throwable? = null) = CodedException(
    "ERR_MEDIA_AUDIO_CANCELLED",
    "audio normalization cancelled",
    cause
  )

  /**
   * The message carries the stage, exception class and message, plus diagnostic, native code and
   * retry hints when the cause is a CodecException.
   */
  private fun coded(code: String, stage: String, cause: Throwable): CodedException {
    val mediaCodecDetails = if (cause is MediaCodec.CodecException) {
      "; diagnostic=${cause.diagnosticInfo}" +
        "; nativeCode=${cause.errorCode}" +
        "; recoverable=${cause.isRecoverable}" +
        "; transient=${cause.isTransient}"
    } else {
      ""
    }
    return CodedException(
      code,
      "audio normalization failed at $stage: ${cause.javaClass.name}: ${cause.message}$mediaCodecDetails",
      cause
    )
  }

  /**
   * The flag is atomic so transcode can poll it without the lock; output is read and written under
   * the lock.
   */
  private class Job(val cancelled: AtomicBoolean = AtomicBoolean(false)) {
    var output: File? = null
  }

  /**
   * Data class equality lets configureEncoder detect a changed format; frameBytes is 4 for stereo
   * 16-bit and 8 for stereo float.
   */
  private data class PcmFormat(val sampleRate: Int, val channels: Int, val encoding: Int) {
    val sampleBytes: Int
      get() = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
    val frameBytes: Int
      get() = channels * sampleBytes
  }

  /**
   * Holds a decoder output buffer index, a view of its PCM, the time of its first frame and how
   * many frames have been fed so far.
   */
  private data class PendingPcm(
    val index: Int,
    val bytes: ByteBuffer,
    val presentationUs: Long,
    val format: PcmFormat,
    var consumedFrames: Int = 0,
  )

  private companion object {
    const val MAX_ACTIVE = 2
    const val MAX_CANCELLED = 256
    const val CANCEL_TTL_MS = 5L * 60L * 1000L
    const val IDLE_TIMEOUT_MS = 30L * 1000L
    const val MAX_DRAIN_PER_LOOP = 8
    const val MAX_CODEC_CANDIDATES = 16
    const val MAX_COMPRESSED_BUFFER_BYTES = 4 * 1024 * 1024
    /**
     * Serves both as the encoder's max input size and as the cap on one decoded PCM buffer.
     */
    const val MAX_PCM_BUFFER_BYTES = 2 * 1024 * 1024
    const val MAX_PCM_FRAMES_PER_INPUT = 4_096
    val REQUEST_ID = Regex("^[A-Za-z0-9_-]{1,80}$")
  }
}
