package king

import com.bravilin.king.downloader.widget.ColorPickerView

/** dp to px on the screen's density. */
fun Float.dp2px(): Int = BitmapViewUtils.dpToPx(this)

/** Hears a colour picked on a hue bar (BaseColorView). */
interface OnColorChangedListener {
    fun onColorChanged(color: Int)
}

/** Takes the hue bar's colour into the saturation and brightness square. */
class PickerColorUpdater(@JvmField val colorPickerView: ColorPickerView) : OnColorChangedListener {
    override fun onColorChanged(color: Int) = colorPickerView.setDisplayColor(color)
}
