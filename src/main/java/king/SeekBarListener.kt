package king

import android.widget.SeekBar
import com.bravilin.king.downloader.ui.activity.ImageEraseActivity
import com.bravilin.king.downloader.ui.activity.ResourcePreviewActivity

/**
 * The brush slider: 0..100 gives a brush (and magnifier) of 10..100 px. The preview's seek bar: the
 * time follows it, and letting it go seeks the video there.
 */
class SeekBarListener private constructor(private val onChange: (Int) -> Unit, private val onRelease: (Int) -> Unit = {}) :
    SeekBar.OnSeekBarChangeListener {
    constructor(activity: ImageEraseActivity) : this({ activity.binding.imageEraseEditor.setGestureWidth(it * 90f / 100 + 10f) })

    constructor(activity: ResourcePreviewActivity) : this(
        { activity.binding.tvTimeCurrent.text = playTime(it.toLong()) },
        { (activity.getMediaPlayService() as ResourceLoader).seekTo(it.toLong(), false) },
    )

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) = onRelease(seekBar.progress)
}
