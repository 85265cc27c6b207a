/*
 * Horizontal hue slider: a rounded rainbow track with a white ring that follows the finger. The
 * touch x position is mapped onto six equal segments of the gradient, a color is interpolated
 * within that segment, and the result is pushed to the ColorPickerView reached through
 * onColorChangedListener.
 */
package com.bravilin.king.downloader.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import king.OnColorChangedListener
import king.PickerColorUpdater
import king.dp2px

class BaseColorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    companion object {
        @JvmStatic
        fun blendColors(c1: Int, ratio: Float, c2: Int): Int {
            val red = Color.red(c1)
            val green = Color.green(c1)
            val blue = Color.blue(c1)
            return Color.rgb(
                ((Color.red(c2) - red) * ratio + red).toInt(),
                ((Color.green(c2) - green) * ratio + green).toInt(),
                blue + ((Color.blue(c2) - blue) * ratio).toInt()
            )
        }

    }
    private val paint = Paint()
    private val strokeWidth = 2.6f.dp2px().toFloat()
    /**
     * Seven stops make six equal segments, which match the six branches of getCurColor; the first
     * and last stops are equal.
     */
    private val gradientColors = intArrayOf(
        Color.parseColor("#FF0000"),
        Color.parseColor("#FFED2C"),
        Color.parseColor("#56FF3A"),
        Color.parseColor("#42C6FF"),
        Color.parseColor("#3145FF"),
        Color.parseColor("#C039FF"),
        Color.parseColor("#FF0000")
    )

    var onColorChangedListener: OnColorChangedListener? = null

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = Color.WHITE

        val bg = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors)
        bg.cornerRadius = Float.MAX_VALUE
        // The top and bottom insets make the track slightly thinner than the view, so the ring
        // stands out past its edges.
        background = InsetDrawable(bg, 0, 1.3f.dp2px(), 0, 1.3f.dp2px())
    }

    private var touchX = 0f

    private fun getCurColor(): Int {
        // Example: touchX 150 on a width of 600 gives c = 0.25, which is the second segment with
        // ratio (0.25 − 1/6) × 6 = 0.5. A zero width gives NaN, every comparison fails, and the
        // result is 0.
        val c = touchX / width.toFloat()
        return when {
            c < 1 / 6f -> {
                blendColors(gradientColors[0], (c * 6), gradientColors[1])
            }
            c < 2 / 6f -> {
                blendColors(gradientColors[1], ((c - 1 / 6f) * 6), gradientColors[2])
            }
            c < 3 / 6f -> {
                blendColors(gradientColors[2], ((c - 2 / 6f) * 6), gradientColors[3])
            }
            c < 4 / 6f -> {
                blendColors(gradientColors[3], ((c - 3 / 6f) * 6), gradientColors[4])
            }
            c < 5 / 6f -> {
                blendColors(gradientColors[4], ((c - 4 / 6f) * 6), gradientColors[5])
            }
            c <= 6 / 6f -> {
                blendColors(gradientColors[5], ((c - 5 / 6f) * 6), gradientColors[6])
            }
            else -> 0
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Shrinks the radius so the stroke, which is centred on the circle's edge, fits inside the
        // view's height.
        val radius = (height.toFloat() - strokeWidth) / 2f
        val center = height.toFloat() / 2f

        // Keeps the whole ring on the track, so near either end it stops at one radius from the
        // edge even while touchX keeps moving.
        val cx = touchX.coerceAtLeast(center).coerceAtMost(width.toFloat() - center)
        canvas.drawCircle(cx, center, radius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        (parent as ViewGroup).requestDisallowInterceptTouchEvent(true)

        val oldX = touchX
        touchX = event.x.coerceAtLeast(0f).coerceAtMost(width.toFloat())

        if (oldX != touchX) {
            onColorChangedListener?.let {
                val color = getCurColor()
                (it as PickerColorUpdater).colorPickerView.setDisplayColor(color)
            }
        }
        invalidate()
        return true
    }
}
