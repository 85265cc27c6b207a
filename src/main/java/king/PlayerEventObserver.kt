/*
 * Wires a ResourceLoader's events to the preview screen's controls. Once the item is prepared, the
 * seek bar range and total time are set from the duration and playback starts. Each progress tick
 * moves the bar and the current time, and play-state changes switch the button label.
 * SurfaceCallback attaches the screen's SurfaceView to the media play service while the surface
 * exists, and detaches it when the surface is destroyed.
 */
package king

import android.view.SurfaceHolder
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ResourcePreviewActivity
import java.util.Locale

/** "mm:ss" of [ms]. */
internal fun playTime(ms: Long): String = String.format(Locale.ROOT, "%02d:%02d", ms / 60_000, ms / 1000 % 60)

/** The preview's video player state: fits the surface, starts playing, moves the seek bar and times. */
class PlayerEventObserver(private val activity: ResourcePreviewActivity) : PlayerStateListener {
    private val binding get() = activity.binding

    override fun onPrepared(loader: ResourceLoader) {
        ResourcePreviewActivity.fitVideoAspect(activity)
        // The bar counts milliseconds, so a 185000 ms item gives max 185000 and the total reads
        // "03:05".
        binding.seekBar.max = loader.getDuration().toInt()
        binding.tvTimeTotal.text = playTime(loader.getDuration())
        loader.play()
    }

    override fun onProgress(loader: ResourceLoader, positionMs: Long, durationMs: Long) {
        // The bar is left alone while the user holds it, so a tick cannot yank the thumb away
        // mid-drag.
        if (!binding.seekBar.isPressed) binding.seekBar.progress = positionMs.toInt()
        binding.tvTimeCurrent.text = playTime(positionMs)
    }

    override fun onPlayingChanged(loader: ResourceLoader, playing: Boolean) {
        binding.btnPlay.setText(if (playing) R.string.re_pause else R.string.re_play)
    }

    override fun onCompletion(loader: ResourceLoader) {
        binding.btnPlay.setText(R.string.re_play)
    }

    override fun onError(loader: ResourceLoader, error: Exception) {
        activity.showToast(error.message ?: activity.getString(R.string.common_request_failed))
    }
}

/** Shows the preview's video on its surface while the surface exists. */
class SurfaceCallback(private val activity: ResourcePreviewActivity) : SurfaceHolder.Callback {
    /**
     * The service is looked up and cast on each call rather than kept.
     */
    private val loader get() = activity.getMediaPlayService() as ResourceLoader

    override fun surfaceCreated(holder: SurfaceHolder) = loader.setSurfaceView(activity.binding.surfaceView)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Detaching here keeps the loader from drawing to a surface that no longer exists.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) = loader.setSurfaceView(null)
}
