package king

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

/**
 * The screens' player: one audio or video item at a time on ExoPlayer 2.14.2, from a local Uri or
 * a remote URL with its HTTP headers (progressive files and HLS playlists), shown on a SurfaceView.
 * State goes to one [PlayerStateListener]; the position also to [progressListener]. Main thread only.
 */
class ResourceLoader : ResourceLoaderFactory {
    @JvmField
    var released = false

    @JvmField
    var progressListener: PlaybackProgressListener? = null

    @JvmField
    var progressIntervalMs = 200L

    var listener: PlayerStateListener? = null

    private var player: SimpleExoPlayer? = null
    private var surfaceView: SurfaceView? = null
    private var prepared = false
    private val handler = Handler(Looper.getMainLooper())

    private val ticker = object : Runnable {
        override fun run() {
            reportProgress()
            if (isPlaying()) handler.postDelayed(this, progressIntervalMs)
        }
    }

    private val events = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY && !prepared) {
                prepared = true
                listener?.onPrepared(this@ResourceLoader)
            } else if (state == Player.STATE_ENDED) {
                listener?.onCompletion(this@ResourceLoader)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            listener?.onPlayingChanged(this@ResourceLoader, isPlaying)
            handler.removeCallbacks(ticker)
            if (isPlaying) handler.post(ticker)
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            listener?.onError(this@ResourceLoader, error)
        }
    }

    /** Loads a local (or content) item. */
    fun load(context: Context, uri: Uri) = open(context, uri, emptyMap())

    /** Loads a remote item, sending [headers] with every request. */
    fun load(context: Context, url: String, headers: Map<*, *>?) =
        open(context, Uri.parse(url), headers.orEmpty().entries.associate { it.key.toString() to it.value.toString() })

    private fun open(context: Context, uri: Uri, headers: Map<String, String>) {
        if (released) return
        val http = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setDefaultRequestProperties(headers)
        val sources = DefaultMediaSourceFactory(DefaultDataSourceFactory(context, http))
        val exo = player ?: SimpleExoPlayer.Builder(context).build().also {
            it.addListener(events)
            player = it
        }
        prepared = false
        surfaceView?.let { exo.setVideoSurfaceView(it) }
        exo.setMediaSource(sources.createMediaSource(MediaItem.fromUri(uri)))
        exo.prepare()
    }

    /** Shows the video on [view]; null detaches it. */
    fun setSurfaceView(view: SurfaceView?) {
        if (view == null) surfaceView?.let { player?.clearVideoSurfaceView(it) } else player?.setVideoSurfaceView(view)
        surfaceView = view
    }

    /** Starts or resumes playback; at the end it starts again from the beginning. */
    fun play() {
        val exo = player ?: return
        if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0)
        exo.playWhenReady = true
    }

    fun pause() {
        player?.playWhenReady = false
    }

    fun isPlaying() = player?.isPlaying == true

    /** The loudness, 0 (mute) to 1. */
    var volume: Float
        get() = player?.volume ?: 1f
        set(value) {
            player?.volume = value
        }

    /** Seeks to [positionMs]: to that exact frame when [exact], else to the nearest key frame (faster). */
    fun seekTo(positionMs: Long, exact: Boolean) {
        val exo = player ?: return
        exo.setSeekParameters(if (exact) SeekParameters.EXACT else SeekParameters.CLOSEST_SYNC)
        exo.seekTo(positionMs.coerceAtLeast(0))
        reportProgress()
    }

    /** Duration in ms, 0 while unknown. */
    fun getDuration(): Long = player?.duration?.takeIf { it > 0 } ?: 0L

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    fun getVideoWidth(): Int = player?.videoFormat?.width?.takeIf { it > 0 } ?: 0

    fun getVideoHeight(): Int = player?.videoFormat?.height?.takeIf { it > 0 } ?: 0

    /** Stops and forgets the item, ready for another load. */
    fun reset() {
        handler.removeCallbacks(ticker)
        player?.stop()
        player?.clearMediaItems()
        prepared = false
    }

    fun release() {
        if (released) return
        released = true
        handler.removeCallbacks(ticker)
        player?.release()
        player = null
        listener = null
        progressListener = null
    }

    private fun reportProgress() {
        val position = getCurrentPosition()
        listener?.onProgress(this, position, getDuration())
        progressListener?.onProgress(position)
    }
}
