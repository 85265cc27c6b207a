package king

import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.MediaPlayActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of media_play, the player screen's layout. */
class MediaPlayBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val playButton: View = root.findViewById(R.id.play_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = MediaPlayBinding(inflater.inflate(R.layout.media_play, null, false))
    }
}

class MediaPlayCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?)

/** The player screen's player state: once ready the video is fitted to the screen and plays; the bar and button follow. */
class MediaStateObserver(private val activity: MediaPlayActivity) :
    PlayerViewsListener(activity.binding.surfaceView, activity.binding.seekBar, activity.binding.playButton) {
    override fun onPrepared(loader: ResourceLoader) {
        super.onPrepared(loader)
        MediaPlayActivity.adjustAspectRatio(activity)
        loader.play()
    }
}

/** Typed intent extras. */
object IntentExtras {
    /** The HTTP headers of MediaPlayActivity's URL_EXTRA. */
    @JvmStatic
    fun getHeaderMap(intent: Intent): Map<*, *>? =
        if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra("HEADER_MAP_EXTRA", HashMap::class.java)
        else intent.getSerializableExtra("HEADER_MAP_EXTRA") as? Map<*, *>
}
