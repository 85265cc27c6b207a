package expo.modules.mediacore

import android.media.MediaExtractor

/**
 * True when flags carry the encrypted bit; negative size or flags give false.
 */
fun hasEncryptedAudioSample(size: Int, flags: Int): Boolean =
  size >= 0 &&
    flags >= 0 &&
    flags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED != 0
