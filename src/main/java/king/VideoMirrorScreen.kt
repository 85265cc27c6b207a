/*
 * Builds the mirror screen's views and handles its clicks. Play toggles the player. The tab clicks
 * go to selectTab over the activity's tabs. Confirm reads the selected tab's mode and exports the
 * video through the matching filter in MODES, copying the sound unchanged.
 */
package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoMirrorActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_video_mirror. */
class ActivityVideoMirrorBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val sbProgress: SeekBar = root.findViewById(R.id.sb_progress)
    @JvmField val btnPlay: View = root.findViewById(R.id.btn_play)
    @JvmField val btnConfirm: View = root.findViewById(R.id.btn_confirm)
    @JvmField val tvMode1: TextView = root.findViewById(R.id.tv_mode1)
    @JvmField val tvMode2: TextView = root.findViewById(R.id.tv_mode2)
    @JvmField val tvMode3: TextView = root.findViewById(R.id.tv_mode3)
    @JvmField val tvMode4: TextView = root.findViewById(R.id.tv_mode4)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityVideoMirrorBinding(inflater.inflate(R.layout.activity_video_mirror, null, false))
    }
}

class VideoMirrorActivityCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoMirrorActivity::class.java)

/** The mirror screen's clicks: 0 play or pause, 1 mirror in the selected mode, 2 select a mode tab. */
class VideoMirrorClickListener(private val activity: VideoMirrorActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> togglePlay(activity.getMediaPlayService())
            1 -> {
                // The selected tab's tag must be an Int from 1 to 4, because it indexes MODES from
                // 0. If no tab is selected, first throws NoSuchElementException.
                val mode = activity.tabs.first { it.isSelected }.tag as Int
                VideoToolTask.run(activity, activity.localMedia, "mp4", "video", activity.launcher) { input, output ->
                    ffmpegCommand("-i", input.absolutePath, "-vf", MODES[mode - 1], "-c:a", "copy", output.absolutePath)
                }
            }
            // The clicked view is passed in so selectTab can mark it among the tabs.
            2 -> selectTab(activity.tabs, view)
        }
    }

    companion object {
        /**
         * The four modes: 1 left-right mirror, 2 upside down, 3 both (a half turn), 4 the left half
         * mirrored onto the right half.
         */
        @JvmField
        val MODES = arrayOf("hflip", "vflip", "hflip,vflip", "crop=iw/2:ih:0:0,split[left][right];[right]hflip[mirrored];[left][mirrored]hstack")
    }
}
