package expo.modules.photospicker

/** What the picker lists: images or videos. */
enum class MediaKind {
  IMAGE,
  VIDEO;

  companion object {
    /** "video" (any case) is VIDEO; anything else is IMAGE. */
    @JvmStatic
    fun from(value: String): MediaKind = if (value.equals("video", ignoreCase = true)) VIDEO else IMAGE
  }
}
