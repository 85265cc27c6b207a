/*
 * Holds the watermark editor's views, found by id once under root when inflate builds the binding.
 * BaseWatermarkActivity wires them together: the text field feeds the watermark view's text, the
 * hue bar and the colour square set its colour, and the export button starts the export.
 */
package king

import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.widget.BaseColorView
import com.bravilin.king.downloader.widget.ColorPickerView

/** View binding of activity_watermark, the watermark editor screens' layout. */
class ActivityWatermarkBinding private constructor(@JvmField val root: ConstraintLayout) {
    @JvmField val toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar))
    @JvmField val btnExport: TextView = root.findViewById(R.id.btn_export)
    @JvmField val watermarkView: WatermarkView = root.findViewById(R.id.watermark_view)
    @JvmField val ivWatermarkPath: ImageView = root.findViewById(R.id.iv_watermark_path)
    @JvmField val etWatermarkText: EditText = root.findViewById(R.id.et_watermark_text)
    @JvmField val colorBar: BaseColorView = root.findViewById(R.id.color_bar)
    @JvmField val colorPicker: ColorPickerView = root.findViewById(R.id.color_picker)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityWatermarkBinding(inflater.inflate(R.layout.activity_watermark, null, false) as ConstraintLayout)
    }
}
