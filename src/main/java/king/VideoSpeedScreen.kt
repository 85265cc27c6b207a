/*
 * Builds the speed screen's views and handles the speed slider and clicks. Moving the slider
 * refreshes the hint from the activity's speedText. Confirm reads playbackSpeedFromProgress once.
 * It then builds a command that speeds up the picture timestamps and, when the input has sound,
 * chains atempo steps.
 */
package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoSpeedActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_video_speed. */
class ActivityVideoSpeedBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val sbProgress: SeekBar = root.findViewById(R.id.sb_progress)
    @JvmField val btnPlay: View = root.findViewById(R.id.btn_play)
    @JvmField val btnConfirm: View = root.findViewById(R.id.btn_confirm)
    @JvmField val tvSpeedHint: TextView = root.findViewById(R.id.tv_speed_hint)
    @JvmField val sbSpeed: SeekBar = root.findViewById(R.id.sb_speed)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ActivityVideoSpeedBinding(inflater.inflate(R.layout.activity_video_speed, null, false))
    }
}

class VideoSpeedActivityCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoSpeedActivity::class.java)

/** The speed slider: the hint shows the speed it stands for. */
class VideoSpeedRateListener(private val activity: VideoSpeedActivity) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The hint text comes from the activity's speedText, not from the progress value passed
        // here.
        activity.binding.tvSpeedHint.text = activity.getString(R.string.vs_hint_value, activity.speedText)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

/** The speed screen's clicks: 0 play or pause, 1 change the speed to the slider's. */
class VideoSpeedClickListener(private val activity: VideoSpeedActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (index == 0) {
            togglePlay(activity.getMediaPlayService())
            return
        }
        // The speed is read on the UI thread before the background work starts.
        val speed = activity.playbackSpeedFromProgress
        VideoToolTask.run(activity, activity.localMedia, "mp4", "video", activity.launcher) { input, output ->
            speedCommand(input.absolutePath, output.absolutePath, speed, VideoToolTask.mediaInfo(input).containsKey("audiostream_avcodocname"))
        }
    }

    companion object {
        /** The picture's timestamps divided by [speed]; the sound's tempo changed in steps FFmpeg's atempo takes (0.5 to 2). */
        @JvmStatic
        fun speedCommand(input: String, output: String, speed: Double, hasAudio: Boolean): Array<String> {
            val tempo = ArrayList<String>()
            var rest = speed
            // Each step is at most a factor of 2, and the leftover goes into a last atempo. For
            // speed 0.25, this gives "atempo=0.5,atempo=0.5".
            while (rest < 0.5) {
                tempo += "atempo=0.5"
                rest /= 0.5
            }
            // For speed 5, this gives atempo=2.0 twice and then atempo=1.25, whose product is 5.
            while (rest > 2.0) {
                tempo += "atempo=2.0"
                rest /= 2.0
            }
            tempo += "atempo=$rest"
            // "-an" writes no audio stream, so a silent input gets no atempo filter.
            val audio = if (hasAudio) arrayOf("-af", tempo.joinToString(",")) else arrayOf("-an")
            // Dividing PTS by the speed shortens the picture's time, so speed 2 halves a 10 s
            // video to 5 s.
            return ffmpegCommand("-i", input, "-vf", "setpts=PTS/$speed", *audio, output)
        }
    }
}
