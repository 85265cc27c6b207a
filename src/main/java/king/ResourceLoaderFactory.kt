package king

/** The player service that the screens hold as `mediaPlayService`; [ResourceLoader] is the one implementation. */
interface ResourceLoaderFactory

/**
 * Player state reported by [ResourceLoader] to the one listener that BitmapViewUtils.setPlayerListener
 * registers. Called on the main thread.
 */
interface PlayerStateListener {
    /** The media is ready: duration and video size are known. */
    fun onPrepared(loader: ResourceLoader)

    /** Every [ResourceLoader.progressIntervalMs] while playing, and after a seek. */
    fun onProgress(loader: ResourceLoader, positionMs: Long, durationMs: Long)

    fun onPlayingChanged(loader: ResourceLoader, playing: Boolean)

    fun onCompletion(loader: ResourceLoader)

    fun onError(loader: ResourceLoader, error: Exception)
}

/** The playback position, every [ResourceLoader.progressIntervalMs] while playing (ResourceLoader.progressListener). */
fun interface PlaybackProgressListener {
    fun onProgress(positionMs: Long)
}

/** Makes the player service for a screen: a new [ResourceLoader] each time. */
object ResourceLoaderFactoryProvider {
    @JvmStatic
    fun provide(@Suppress("UNUSED_PARAMETER") module: AppModule): ResourceLoaderFactory = ResourceLoader()
}
