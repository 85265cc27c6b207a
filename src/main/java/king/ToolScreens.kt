package king

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.doOnNextLayout

/** The extras with which the tool screens are started. */
object ToolExtras {
    const val COMMON_LOCAL_MEDIA_EXTRA = "COMMON_LOCAL_MEDIA_EXTRA"
    const val OPERATE_TYPE_EXTRA = "OPERATE_TYPE_EXTRA"

    /** The result screen's code when the user saved the file and left: the tool is done. */
    const val RESULT_SAVED = 2
}

/**
 * The tool screens' activity results: the result screen's (saved and left: the tool closes too),
 * or a newly picked media (the screen opens again on it).
 */
class ResultCallback<T>(private val activity: Activity, @Suppress("unused") private val index: Int) : ActivityResultCallback<T> {
    override fun onActivityResult(result: T) {
        when (result) {
            is ActivityResult -> if (result.resultCode == ToolExtras.RESULT_SAVED) activity.finish()
            is LocalMedia -> {
                activity.startActivity(Intent(activity, activity.javaClass).putExtra(ToolExtras.COMMON_LOCAL_MEDIA_EXTRA, result))
                activity.finish()
            }
        }
    }
}

/** Shows the player's video on [view] while its surface exists. */
class PreviewSurfaceCallback(private val loader: ResourceLoaderFactory, private val view: SurfaceView) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) = (loader as ResourceLoader).setSurfaceView(view)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = (loader as ResourceLoader).setSurfaceView(view)

    override fun surfaceDestroyed(holder: SurfaceHolder) = (loader as ResourceLoader).setSurfaceView(null)
}

/** A drag of the progress bar seeks the player (the bar counts milliseconds). */
class ProgressSeekListener(private val loader: ResourceLoaderFactory) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) (loader as ResourceLoader).seekTo(progress.toLong(), false)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/**
 * The player's state on a tool screen: the progress bar follows the position, the play button
 * shows whether it plays, and the surface keeps the video's aspect ratio; a playback error is toasted.
 */
open class PlayerViewsListener(
    private val surfaceView: SurfaceView?, private val seekBar: SeekBar?, private val playButton: View?,
) : PlayerStateListener {
    override fun onPrepared(loader: ResourceLoader) {
        seekBar?.max = loader.getDuration().toInt()
        surfaceView?.let { fitVideoAspect(it, loader.getVideoWidth(), loader.getVideoHeight()) }
    }

    override fun onProgress(loader: ResourceLoader, positionMs: Long, durationMs: Long) {
        seekBar?.max = durationMs.toInt()
        seekBar?.progress = positionMs.toInt()
    }

    override fun onPlayingChanged(loader: ResourceLoader, playing: Boolean) {
        playButton?.isSelected = playing
    }

    override fun onCompletion(loader: ResourceLoader) {
        playButton?.isSelected = false
    }

    override fun onError(loader: ResourceLoader, error: Exception) {
        (surfaceView ?: playButton)?.let { BitmapViewUtils.showToast(it.context, error.message) }
    }

    companion object {
        /** Shrinks the view's width or height so that it shows a [width] x [height] video undistorted. */
        @JvmStatic
        fun fitVideoAspect(view: View, width: Int, height: Int) {
            if (width <= 0 || height <= 0) return
            // prepared before the view has its size: fit it once its first layout is done
            if (view.width <= 0 || view.height <= 0) return view.doOnNextLayout { it.post { fitVideoAspect(it, width, height) } }
            val ratio = height.toFloat() / width
            val params = view.layoutParams
            if (ratio > view.height.toFloat() / view.width) params.width = (view.height / ratio).toInt()
            else params.height = (view.width * ratio).toInt()
            view.layoutParams = params
        }
    }
}

/** Play or pause the player. */
fun togglePlay(loader: ResourceLoaderFactory) {
    val player = loader as ResourceLoader
    if (player.isPlaying()) player.pause() else player.play()
}

/** Selects the one tab of [tabs] that was clicked. */
fun selectTab(tabs: Iterable<View>, clicked: View) = tabs.forEach { it.isSelected = it === clicked }

/** Starts a tool screen on a picked media (the screens' companions). */
open class LocalMediaStarter(private val screen: Class<out Activity>) {
    @JvmOverloads
    fun start(context: Context, media: LocalMedia, operateType: Int = 0) {
        val intent = Intent(context, screen).putExtra(ToolExtras.COMMON_LOCAL_MEDIA_EXTRA, media)
        if (operateType != 0) intent.putExtra(ToolExtras.OPERATE_TYPE_EXTRA, operateType)
        context.startActivity(intent)
    }
}
