/*
 * Holds the views of the preview screen's layout, each found once by id when the binding is built.
 * The screen then uses these fields to reach the player surface, the still image, the playback
 * controls and the save, share and info buttons.
 */
package king

import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R

/** View binding of resource_preview. */
class ResourcePreviewBinding private constructor(@JvmField val root: View) {
    /**
     * The toolbar gets its own binding, so its children are reached through that object.
     */
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val surfaceView: SurfaceView = root.findViewById(R.id.surface_view)
    @JvmField val imageView: ImageView = root.findViewById(R.id.image_view)
    @JvmField val btnPlay: TextView = root.findViewById(R.id.btn_play)
    @JvmField val tvTimeCurrent: TextView = root.findViewById(R.id.tv_time_current)
    @JvmField val seekBar: SeekBar = root.findViewById(R.id.seek_bar)
    @JvmField val tvTimeTotal: TextView = root.findViewById(R.id.tv_time_total)
    @JvmField val cbMute: CheckBox = root.findViewById(R.id.cb_mute)
    @JvmField val btnSave: View = root.findViewById(R.id.btn_save)
    @JvmField val btnShare: View = root.findViewById(R.id.btn_share)
    @JvmField val btnInfo: View = root.findViewById(R.id.btn_info)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ResourcePreviewBinding(inflater.inflate(R.layout.resource_preview, null, false))
    }
}
