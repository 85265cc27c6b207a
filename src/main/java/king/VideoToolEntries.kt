package king

import android.Manifest
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ModifyMD5Activity
import com.bravilin.king.downloader.ui.activity.VideoCompressActivity
import com.bravilin.king.downloader.ui.activity.VideoDimensionCropActivity
import com.bravilin.king.downloader.ui.activity.VideoDurationSelectionActivity
import com.bravilin.king.downloader.ui.activity.VideoEraseActivity
import com.bravilin.king.downloader.ui.activity.VideoMirrorActivity
import com.bravilin.king.downloader.ui.activity.VideoSpeedActivity
import com.bravilin.king.downloader.ui.activity.VideoWatermarkActivity

/**
 * The Home tab's video tools: each entry asks for a video in the picker (after the permission to
 * read the gallery) and opens its tool on it.
 */
class VideoToolEntries(private val fragment: Fragment) {
    private class Entry(val icon: Int, val title: Int, val starter: LocalMediaStarter, val operateType: Int = 0)

    private val entries = listOf(
        Entry(R.drawable.assets_images_home_video_compress, R.string.v_compress_title, VideoCompressActivity.Companion),
        Entry(R.drawable.assets_images_home_video_crop, R.string.vdc_title, VideoDimensionCropActivity.Companion),
        Entry(R.drawable.assets_images_home_video_duration_crop, R.string.vc_title, VideoDurationSelectionActivity.Companion, 1),
        Entry(R.drawable.assets_images_home_video_2_gif, R.string.v2g_title, VideoDurationSelectionActivity.Companion, 2),
        Entry(R.drawable.assets_images_home_video_extract_audio, R.string.ae_title, VideoDurationSelectionActivity.Companion, 3),
        Entry(R.drawable.assets_images_home_video_erase, R.string.ve_title, VideoEraseActivity.Companion),
        Entry(R.drawable.assets_images_home_video_mirror, R.string.vm_title, VideoMirrorActivity.Companion),
        Entry(R.drawable.assets_images_home_video_speed_up, R.string.vs_title, VideoSpeedActivity.Companion),
        Entry(R.drawable.assets_images_home_video_watermark, R.string.vwm_title, VideoWatermarkActivity.Companion),
        Entry(R.drawable.assets_images_home_video_modify_md5, R.string.mm_title, ModifyMD5Activity.Companion),
    )
    private var pending: Entry? = null

    private val picker = fragment.registerForActivityResult(PickMediaContract()) { media ->
        val entry = pending
        if (media != null && entry != null) entry.starter.start(fragment.requireContext(), media, entry.operateType)
    }

    private val permission = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { picker.launch("video") }

    /** Adds an entry view for each tool to [grid]. */
    fun addTo(grid: GridLayout) {
        for (entry in entries) {
            val view = TextView(grid.context)
            view.setCompoundDrawablesWithIntrinsicBounds(0, entry.icon, 0, 0)
            view.setText(entry.title)
            view.gravity = Gravity.CENTER
            view.setPadding(8, 16, 8, 16)
            view.setOnClickListener {
                pending = entry
                permission.launch(
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            grid.addView(view, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            })
        }
    }
}
