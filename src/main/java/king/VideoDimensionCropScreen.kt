package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.VideoDimensionCropActivity
import kotlin.jvm.internal.DefaultConstructorMarker

/** View binding of activity_video_dimension_crop. */
class VideoDimensionCropBinding private constructor(@JvmField val root: View) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val btnConfirm: View = root.findViewById(R.id.btn_confirm)
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val cropFrameView: CropFrameView = root.findViewById(R.id.crop_frame_view)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val btnPlay: View = root.findViewById(R.id.btn_play)
    @JvmField val tvVdcCustom: TextView = root.findViewById(R.id.tv_vdc_custom)
    @JvmField val tvVdc11: TextView = root.findViewById(R.id.tv_vdc_1_1)
    @JvmField val tvVdc34: TextView = root.findViewById(R.id.tv_vdc_3_4)
    @JvmField val tvVdc43: TextView = root.findViewById(R.id.tv_vdc_4_3)
    @JvmField val tvVdc916: TextView = root.findViewById(R.id.tv_vdc_9_16)
    @JvmField val tvVdc169: TextView = root.findViewById(R.id.tv_vdc_16_9)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = VideoDimensionCropBinding(inflater.inflate(R.layout.activity_video_dimension_crop, null, false))
    }
}

class VideoDimensionCropCompanion(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) :
    LocalMediaStarter(VideoDimensionCropActivity::class.java)

/** The crop screen's clicks: 0 crop the picture, 1 play or pause, 2 select a ratio (tag 0 free, 1 to 5 fixed). */
class VideoDimensionCropClickListener(private val activity: VideoDimensionCropActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (index) {
            0 -> {
                val ratio = activity.ratioViews.filterIsInstance<View>().first { it.isSelected }.tag as Int
                val frame = activity.binding.cropFrameView.selection
                VideoToolTask.run(activity, activity.localMedia, "mp4", "video", activity.resultLauncher) { input, output ->
                    val size = VideoToolTask.videoSize(input)
                    val crop = cropRect(size.x.toInt(), size.y.toInt(), ratio, floatArrayOf(frame.left, frame.top, frame.right, frame.bottom))
                    ffmpegCommand("-i", input.absolutePath, "-vf", "crop=${crop[2]}:${crop[3]}:${crop[0]}:${crop[1]}", "-c:a", "copy", output.absolutePath)
                }
            }
            1 -> togglePlay(activity.getMediaPlayService())
            2 -> {
                selectTab(activity.ratioViews.filterIsInstance<View>(), view)
                // The frame shows the ratio's centred crop; a free one keeps what the user drew.
                if (view.tag as Int != 0) activity.binding.cropFrameView.select(0f, 0f, 1f, 1f)
            }
        }
    }

    companion object {
        /** Width over height of the fixed ratios (tags 1 to 5): 1:1, 3:4, 4:3, 9:16, 16:9. */
        private val RATIOS = arrayOf(1f to 1f, 3f to 4f, 4f to 3f, 9f to 16f, 16f to 9f)

        /**
         * The crop (x, y, width, height, in even pixels) of a [width] x [height] picture: for a fixed
         * [ratio] the largest centred one of that ratio, for the free one (0) the [frame] drawn
         * (left, top, right, bottom as fractions of the picture).
         */
        @JvmStatic
        fun cropRect(width: Int, height: Int, ratio: Int, frame: FloatArray): IntArray {
            fun even(value: Float) = (value.toInt() / 2) * 2
            if (ratio == 0) {
                return intArrayOf(even(frame[0] * width), even(frame[1] * height), even((frame[2] - frame[0]) * width), even((frame[3] - frame[1]) * height))
            }
            val (w, h) = RATIOS[ratio - 1]
            val cropWidth = even(minOf(width.toFloat(), height * w / h))
            val cropHeight = even(minOf(height.toFloat(), width * h / w))
            return intArrayOf(even((width - cropWidth) / 2f), even((height - cropHeight) / 2f), cropWidth, cropHeight)
        }
    }
}
