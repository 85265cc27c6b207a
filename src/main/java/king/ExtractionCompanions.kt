package king

// The companion objects of the extraction screens (they hold nothing of their own).

/** ResourceExtractActivity's companion. */
class ResourceExtractCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?)

/** MultiResourceExtractActivity's companion. */
class MultiResourceExtractCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?)

/** ResourcePreviewActivity's companion. */
class ResourcePreviewCompanion(@Suppress("UNUSED_PARAMETER") marker: Any?)
