package king

// The companion objects of the extraction screens (they hold nothing of their own).

/** ResourceExtractActivity's companion. */
class Companion(@Suppress("UNUSED_PARAMETER") marker: Any?)

/** MultiResourceExtractActivity's companion. */
class ExtractCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?)

/** ResourcePreviewActivity's companion. */
class ResourcePreviewCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?)
