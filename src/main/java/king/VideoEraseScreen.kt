/*
 * Builds the erase screen's views and wires its player, timeline and erase-area selection.
 * Playback progress scrolls the timeline, but only while the user isn't touching it. Dragging the
 * timeline seeks the paused video, and releasing it seeks once more. A non-empty selection enables
 * confirm. Confirm runs FFmpeg's delogo over the selected area for the whole video and copies the
 * sound unchanged.
 */
package king

import android.graphics.RectF
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoEraseActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_video_erase. */
class VideoEraseBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val btnConfirm: View = root.findViewById(R.id.btn_confirm)
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val eraseAreaView: EraseAreaView = root.findViewById(R.id.erase_area_view)
    @JvmField val btnPlay: View = root.findViewById(R.id.btn_play)
    @JvmField val timelineView: TimelineView = root.findViewById(R.id.timeline_view)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = VideoEraseBinding(inflater.inflate(R.layout.activity_video_erase, null, false))
    }
}

class VideoEraseCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoEraseActivity::class.java)

/** The erase screen's clicks: 0 erase the selected area from the whole video, 1 play or pause. */
class VideoEraseClickListener(private val activity: VideoEraseActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        if (index == 1) {
            // Index 1 only toggles playback and returns before any export starts.
            togglePlay(activity.getMediaPlayService())
            return
        }
        // The selection is copied at click time, so changing it while the export runs doesn't
        // change the command.
        val area = RectF(activity.binding.eraseAreaView.selection)
        VideoToolTask.run(activity, activity.localMedia, "mp4", "video", activity.resultLauncher) { input, output ->
            val size = VideoToolTask.videoSize(input)
            ffmpegCommand("-i", input.absolutePath, "-vf", delogo(size.x.toInt(), size.y.toInt(), area), "-c:a", "copy", output.absolutePath)
        }
    }

    companion object {
        /** FFmpeg's delogo over [area] (fractions of the picture), kept one pixel inside the picture as delogo needs. */
        @JvmStatic
        fun delogo(width: Int, height: Int, area: RectF): String {
            // x is clamped to at most width - 3, which leaves room for the smallest box (2 wide)
            // plus one pixel. With width 1280 and left 0.9, x is 1152.
            val x = (area.left * width).toInt().coerceIn(1, width - 3)
            val y = (area.top * height).toInt().coerceIn(1, height - 3)
            // The width is clamped so that x + w stays at most width - 1. In the 1280 example, an
            // area 0.2 wide (256 px) shrinks to 127.
            val w = (area.width() * width).toInt().coerceIn(2, width - x - 1)
            val h = (area.height() * height).toInt().coerceIn(2, height - y - 1)
            return "delogo=x=$x:y=$y:w=$w:h=$h:show=0"
        }
    }
}

/** Playback moves the timeline along, except while the finger holds it. */
class VideoEraseProgressListener(private val activity: VideoEraseActivity) : PlaybackProgressListener {
    override fun onProgress(positionMs: Long) {
        val duration = (activity.getMediaPlayService() as ResourceLoader).getDuration()
        // Without a known duration there is no fraction to scroll to, which also avoids dividing
        // by zero.
        if (duration > 0 && !activity.binding.timelineView.touching) activity.binding.timelineView.scrollToFraction(positionMs.toFloat() / duration)
    }
}

/** Scrolling the timeline by hand seeks the video (paused) to that time. */
class VideoEraseScrollListener(private val activity: VideoEraseActivity) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Scrolls not made by the finger, such as the ones onProgress causes, return here, so
        // playback doesn't seek against itself.
        if (!activity.binding.timelineView.touching) return
        val player = activity.getMediaPlayService() as ResourceLoader
        if (player.isPlaying()) player.pause()
        // While dragging, seekTo gets false; the release handler passes true for the same
        // position.
        player.seekTo((activity.binding.timelineView.scrollFraction * player.getDuration()).toLong(), false)
    }
}

/** Letting go of the timeline shows the exact frame there. */
class VideoEraseTouchCancelListener(private val activity: VideoEraseActivity) : UserCancelTouchListener {
    override fun onUserCancelTouch() {
        val player = activity.getMediaPlayService() as ResourceLoader
        player.seekTo((activity.binding.timelineView.scrollFraction * player.getDuration()).toLong(), true)
    }
}

/** Drawing an erase area makes the confirm button usable. */
class VideoEraseSelectionListener(private val activity: VideoEraseActivity) : SelectionListener {
    override fun onSelectionChanged(selection: RectF) {
        // A zero-width or zero-height selection keeps confirm disabled.
        activity.binding.btnConfirm.isEnabled = selection.width() > 0 && selection.height() > 0
    }
}
