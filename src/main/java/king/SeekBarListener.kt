package king

import android.widget.SeekBar
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity

/** The brush slider: 0..100 gives a brush (and magnifier) of 10..100 px. */
class SeekBarListener private constructor(private val onChange: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
    constructor(activity: ImageEraseActivity) : this({ activity.binding.imageEraseEditor.setGestureWidth(it * 90f / 100 + 10f) })

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
