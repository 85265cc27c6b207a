package king

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.widget.AppCompatImageView

/**
 * The erase editor's magnifier: the patch under the finger (its image and matrix set by the editor)
 * with a ring of the brush size at its centre.
 */
class MagnifierView(context: Context) : AppCompatImageView(context) {
    private var paintSize = 0f
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.WHITE
    }

    init {
        scaleType = ScaleType.MATRIX
        setBackgroundColor(Color.DKGRAY)
    }

    fun setPaintSize(size: Float) {
        paintSize = size
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(width / 2f, height / 2f, paintSize / 2, ring)
    }
}
