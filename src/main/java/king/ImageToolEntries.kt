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
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity
import com.bravilin.king.downloader.ui.activity.ImageWatermarkActivity

/**
 * The Home tab's image tools: each entry asks for an image in the picker (after the permission to
 * read the gallery) and opens its tool on it.
 */
class ImageToolEntries(private val fragment: Fragment) {
    private class Entry(val icon: Int, val title: Int, val open: (LocalMedia) -> Unit)

    private val entries = listOf(
        Entry(R.drawable.assets_images_home_image_erase, R.string.home_image_erase) {
            ImageEraseActivity.Companion.start(fragment.requireContext(), it.uri)
        },
        Entry(R.drawable.assets_images_home_image_watermark, R.string.home_image_watermark) {
            ImageWatermarkActivity.Companion.start(fragment.requireContext(), it)
        },
    )
    private var pending: Entry? = null

    private val picker = fragment.registerForActivityResult(PickMediaContract()) { media ->
        val entry = pending
        if (media != null && entry != null) entry.open(media)
    }

    private val permission = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { picker.launch("image") }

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
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            grid.addView(view, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                width = 0
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            })
        }
    }
}
