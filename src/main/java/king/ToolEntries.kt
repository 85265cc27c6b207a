/*
 * Builds the Home tab's tool grids and runs the pick flow. A tap remembers its entry, asks for the
 * gallery read permission and then opens the picker, and the picked media goes to the remembered
 * entry's tool. The two lists hold the video and image tools, and ToolEntries turns one list into
 * grid cells.
 */
package king

import android.Manifest
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity
import com.bravilin.king.downloader.ui.activity.ImageWatermarkActivity
import com.bravilin.king.downloader.ui.activity.ModifyMD5Activity
import com.bravilin.king.downloader.ui.activity.VideoCompressActivity
import com.bravilin.king.downloader.ui.activity.VideoDimensionCropActivity
import com.bravilin.king.downloader.ui.activity.VideoDurationSelectionActivity
import com.bravilin.king.downloader.ui.activity.VideoEraseActivity
import com.bravilin.king.downloader.ui.activity.VideoMirrorActivity
import com.bravilin.king.downloader.ui.activity.VideoSpeedActivity
import com.bravilin.king.downloader.ui.activity.VideoWatermarkActivity

/** A Home tab entry: its icon and title, and how its tool opens on the picked media. */
class ToolEntry(val icon: Int, val title: Int, val open: (Context, LocalMedia) -> Unit) {
    /**
     * Wraps a starter and an operate type into the open function, so a list entry can name an
     * activity's companion directly; the type defaults to 0.
     */
    constructor(icon: Int, title: Int, starter: LocalMediaStarter, operateType: Int = 0) :
        this(icon, title, { context, media -> starter.start(context, media, operateType) })
}

/**
 * Three entries share one selection screen and differ only by operate type 1, 2 or 3.
 */
val videoToolEntries = listOf(
    ToolEntry(R.drawable.assets_images_home_video_compress, R.string.v_compress_title, VideoCompressActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_crop, R.string.vdc_title, VideoDimensionCropActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_duration_crop, R.string.vc_title, VideoDurationSelectionActivity.Companion, 1),
    ToolEntry(R.drawable.assets_images_home_video_2_gif, R.string.v2g_title, VideoDurationSelectionActivity.Companion, 2),
    ToolEntry(R.drawable.assets_images_home_video_extract_audio, R.string.ae_title, VideoDurationSelectionActivity.Companion, 3),
    ToolEntry(R.drawable.assets_images_home_video_erase, R.string.ve_title, VideoEraseActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_mirror, R.string.vm_title, VideoMirrorActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_speed_up, R.string.vs_title, VideoSpeedActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_watermark, R.string.vwm_title, VideoWatermarkActivity.Companion),
    ToolEntry(R.drawable.assets_images_home_video_modify_md5, R.string.mm_title, ModifyMD5Activity.Companion),
)

val imageToolEntries = listOf(
    ToolEntry(R.drawable.assets_images_home_image_erase, R.string.home_image_erase) { context, media ->
        ImageEraseActivity.Companion.start(context, media.uri)
    },
    ToolEntry(R.drawable.assets_images_home_image_watermark, R.string.home_image_watermark, ImageWatermarkActivity.Companion),
)

/**
 * The Home tab's tools for one kind of media ("video" or "image"): each entry asks for such a media
 * in the picker (after the permission to read the gallery) and opens its tool on it.
 */
class ToolEntries(private val fragment: Fragment, private val mediaType: String, private val entries: List<ToolEntry>) {
    // The last tapped entry, kept through the permission and picker round trips, because their
    // results do not carry it.
    private var pending: ToolEntry? = null

    // The Activity Result API needs this registration before the fragment is started, so
    // ToolEntries must be built early in the fragment's life.
    private val picker = fragment.registerForActivityResult(PickMediaContract()) { media ->
        val entry = pending
        // A cancelled pick returns null media and opens nothing.
        if (media != null && entry != null) entry.open(fragment.requireContext(), media)
    }

    // The picker opens whatever the permission answer is, including a denial.
    private val permission = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { picker.launch(mediaType) }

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
                // For example, on API 33 and later "image" asks for READ_MEDIA_IMAGES and any
                // other type asks for READ_MEDIA_VIDEO. Below API 33, both types ask for
                // READ_EXTERNAL_STORAGE.
                permission.launch(
                    when {
                        Build.VERSION.SDK_INT < 33 -> Manifest.permission.READ_EXTERNAL_STORAGE
                        mediaType == "image" -> Manifest.permission.READ_MEDIA_IMAGES
                        else -> Manifest.permission.READ_MEDIA_VIDEO
                    }
                )
            }
            // A weight of 1 with width 0 splits each row's width evenly across the grid's columns.
            grid.addView(view, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            })
        }
    }
}
