/*
 * Builds the video-compress screen's pieces. A binding finds the screen's views, and a companion
 * starts the screen on a picked media. A click listener, picked by index, plays or pauses, selects
 * one quality tab, or runs the compression. The compress click reads the quality from the selected
 * tab's tag, then passes VideoToolTask.run a lambda that turns the input and output files into
 * ffmpeg arguments.
 */
package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoCompressActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_video_compress. */
class VideoCompressBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val btnPlay: View = root.findViewById(R.id.btn_play)
    @JvmField val btnCompress: View = root.findViewById(R.id.btn_compress)
    @JvmField val tab1: TextView = root.findViewById(R.id.tab1)
    @JvmField val tab2: TextView = root.findViewById(R.id.tab2)
    @JvmField val tab3: TextView = root.findViewById(R.id.tab3)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = VideoCompressBinding(inflater.inflate(R.layout.activity_video_compress, null, false))
    }
}

class VideoCompressCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoCompressActivity::class.java)

/** The compress screen's clicks: 0 play or pause, 1 compress at the selected quality, 2 select a quality tab. */
class VideoCompressClickListener(private val activity: VideoCompressActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> togglePlay(activity.getMediaPlayService())
            1 -> {
                // Needs exactly one selected tab whose tag is an Int from 1 to 3. With no tab
                // selected, first throws; with a tag that is not an Int, the cast throws.
                val quality = activity.tabViews.filterIsInstance<View>().first { it.isSelected }.tag as Int
                VideoToolTask.run(activity, activity.localMedia, "mp4", "video", activity.pickLauncher) { input, output ->
                    compressCommand(input.absolutePath, output.absolutePath, quality)
                }
            }
            2 -> selectTab(activity.tabViews.filterIsInstance<View>(), view)
        }
    }

    companion object {
        /**
         * Quality 1 (high) keeps the picture size at x264's default quality; 2 and 3 compress harder
         * and scale the picture down to at most 720 and 480 lines, with a lower sound bit rate.
         */
        @JvmStatic
        fun compressCommand(input: String, output: String, quality: Int): Array<String> {
            // Each table is indexed by quality - 1, so a quality outside 1 to 3 throws. For
            // example, quality 2 gives crf 30, at most 720 lines and 96k sound.
            val crf = arrayOf("23", "30", "36")[quality - 1]
            // The comma is escaped so that ffmpeg does not read it as a filter separator. At
            // quality 3, a 1080-line video is scaled to 480 lines.
            val lines = arrayOf("ih", "min(ih\\,720)", "min(ih\\,480)")[quality - 1]
            val audio = arrayOf("128k", "96k", "64k")[quality - 1]
            // A scale width of -2 keeps the aspect ratio and rounds the width to an even number,
            // which yuv420p output needs.
            return ffmpegCommand(
                "-i", input, "-vf", "scale=-2:'$lines'", "-c:v", "libx264", "-preset", "veryfast", "-crf", crf,
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", audio, output,
            )
        }
    }
}
