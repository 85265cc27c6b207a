/*
 * Builds the duration screen's views and wires its range selector and confirm button. Moving the
 * range seeks the preview to the range's start and shows the range's length in seconds. On
 * confirm, the chosen operate type picks an output extension and an FFmpeg filter. VideoToolTask
 * then turns the saved start and end fractions into seconds for the input file.
 */
package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoDurationSelectionActivity
import kotlin.jvm.internal.DefaultConstructorMarker
import java.util.Locale

/** View binding of activity_video_duration_selection. */
class VideoDurationSelectionBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val tvDurationPrefix: TextView = root.findViewById(R.id.tv_duration_prefix)
    @JvmField val tvOperateHint: TextView = root.findViewById(R.id.tv_operate_hint)
    @JvmField val rangeSelector: RangeSelectorView = root.findViewById(R.id.range_selector)
    @JvmField val btnConfirm: View = root.findViewById(R.id.btn_confirm)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            VideoDurationSelectionBinding(inflater.inflate(R.layout.activity_video_duration_selection, null, false))
    }
}

class VideoDurationSelectionCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoDurationSelectionActivity::class.java)

/** A new range: the preview goes to its start, and the label shows its length. */
class VideoDurationSelectionRangeListener(private val activity: VideoDurationSelectionActivity) : RangeListener {
    /**
     * Read once, when the listener is created, so each update replaces the text after the prefix
     * instead of adding to it.
     */
    private val prefix = activity.binding.tvDurationPrefix.text.toString()

    override fun onRangeChanged(start: Float, end: Float) {
        // start and end are fractions of the video, so start 0.2, end 0.5 and a 10000 ms duration
        // seek to 2000 ms and show the prefix followed by "3.0s".
        val player = activity.getMediaPlayService() as ResourceLoader
        val duration = player.getDuration()
        player.seekTo((start * duration).toLong(), true)
        activity.binding.tvDurationPrefix.text = prefix + String.format("%.1fs", (end - start) * duration / 1000f)
    }
}

/**
 * The duration screen's confirm (index 7): the selected range is cut out (operate type 1), made
 * into a GIF (2) or its sound extracted (3).
 */
class VideoDurationSelectionClickListener(private val activity: VideoDurationSelectionActivity, @Suppress("unused") private val index: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val selector = activity.binding.rangeSelector
        val start = selector.start
        val end = selector.end
        val type = activity.operateType
        // Any type other than 2 or 3, including 1, gives an mp4 video.
        val (extension, mediaType) = when (type) {
            2 -> "gif" to "image"
            3 -> "mp3" to "audio"
            else -> "mp4" to "video"
        }
        VideoToolTask.run(activity, activity.localMedia, extension, mediaType, activity.resultLauncher) { input, output ->
            val seconds = (VideoToolTask.mediaInfo(input)["format_duration"]?.substringBefore(' ')?.toDoubleOrNull() ?: 0.0) / 1000
            // With the 12.0 s example and a range of 0.2 to 0.5, this gives "-ss 2.400 -t 3.600".
            // Locale.US keeps a dot as the decimal mark for FFmpeg.
            val range = arrayOf("-ss", String.format(Locale.US, "%.3f", start * seconds), "-t", String.format(Locale.US, "%.3f", (end - start) * seconds), "-i", input.absolutePath)
            val operation = when (type) {
                // At 10 frames a second and 320 pixels wide, one copy of the picture builds a
                // palette and the other copy is drawn with it, in one pass.
                2 -> arrayOf("-vf", "fps=10,scale=320:-1:flags=lanczos,split[a][b];[a]palettegen[p];[b][p]paletteuse")
                3 -> arrayOf("-vn", "-c:a", "libmp3lame")
                else -> arrayOf("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac")
            }
            // The range comes before the filter arguments, and the output path comes last.
            ffmpegCommand(*range, *operation, output.absolutePath)
        }
    }
}
