/*
 * Holds the views of the image erase screen, each found by id under root once when inflate creates
 * the binding, so every field stays fixed for the binding's life. The screen reaches these views
 * through it: the ImageEraseEditor, the previous-step, next-step and reset buttons, the preview,
 * the brush-size SeekBar with its label, and the touch and circle erase-mode buttons.
 */
package king

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.bravilin.king.downloader.R
import com.bravilin.king.downloader.widget.ImageEraseEditor

/** View binding of activity_image_erase. */
class ActivityImageEraseBinding private constructor(@JvmField val root: View) {
    @JvmField
    val ivBack: ImageView = root.findViewById(R.id.ivBack)

    @JvmField
    val tvIeSave: TextView = root.findViewById(R.id.tvIeSave)

    @JvmField
    val vBottomDivide: View = root.findViewById(R.id.vBottomDivide)

    @JvmField
    val ivPreview: ImageView = root.findViewById(R.id.ivPreview)

    @JvmField
    val tvPreview: TextView = root.findViewById(R.id.tvPreview)

    @JvmField
    val ivPrevStep: ImageView = root.findViewById(R.id.ivPrevStep)

    @JvmField
    val ivNextStep: ImageView = root.findViewById(R.id.ivNextStep)

    @JvmField
    val ivReset: ImageView = root.findViewById(R.id.ivReset)

    @JvmField
    val tvPaintSize: TextView = root.findViewById(R.id.tvPaintSize)

    @JvmField
    val sbPaintSize: SeekBar = root.findViewById(R.id.sbPaintSize)

    @JvmField
    val tvCircleEraseHint: TextView = root.findViewById(R.id.tvCircleEraseHint)

    @JvmField
    val ivTouchErase: ImageView = root.findViewById(R.id.ivTouchErase)

    @JvmField
    val ivCircleErase: ImageView = root.findViewById(R.id.ivCircleErase)

    @JvmField
    val imageEraseEditor: ImageEraseEditor = root.findViewById(R.id.imageEraseEditor)

    @JvmField
    val vTouchArea: View = root.findViewById(R.id.vTouchArea)

    companion object {
        // The layout is inflated without a parent and is not attached, so the caller must set root
        // as its content view before anything shows.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityImageEraseBinding(inflater.inflate(R.layout.activity_image_erase, null, false))
    }
}
