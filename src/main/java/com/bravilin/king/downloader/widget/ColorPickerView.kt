/*
 * Saturation and brightness square for a single base color. The view's own background is a solid
 * fill of displayColor. Two private child views drawn over it add a white fade toward the left and
 * a black fade toward the bottom. These children are not in the view tree, so this view measures,
 * lays them out and draws them itself. Dragging moves a ring, and getCurColor computes the color
 * under it from the same two fades.
 */
package com.bravilin.king.downloader.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.bravilin.king.downloader.R
import king.dp2px

class ColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val circlePaint = Paint()
    private var pickerX = 0f
    private var pickerY = 0f
    private val saturationView: View
    private val brightnessView: View
    private val ringRadius: Float
    private var displayColor: Int
    private val gradientDrawable: GradientDrawable

    /**
     * Ensures the picker is placed at the right edge only on the first layout, so later relayouts
     * keep the user's position.
     */
    private var hasLaidOut = false

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        saturationView.layout(left, top, right, bottom)
        brightnessView.layout(left, top, right, bottom)
        if (!hasLaidOut) {
            hasLaidOut = true
            // Starts top-right, with no white and no black mixed in, so the initial getCurColor
            // equals displayColor.
            pickerX = (right - left).toFloat()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        saturationView.measure(widthMeasureSpec, heightMeasureSpec)
        brightnessView.measure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setDisplayColor(color: Int) {
        displayColor = color
        // Reuses the background drawable; two equal stops give a solid fill.
        gradientDrawable.colors = intArrayOf(displayColor, displayColor)
        invalidate()
    }

    fun getCurColor(): Int {
        val r = (displayColor shr 16 and 0xFF)
        val g = (displayColor shr 8 and 0xFF)
        val b = displayColor and 0xFF

        val rx = pickerX / width
        val rb = pickerY / height

        // rx runs from 0 at the left, which gives white, to 1 at the right, which gives the base
        // channel. Example: r = 200, rx = 0.5 gives 255 − 55 × 0.5 = 227.
        val tr = (255 - (255 - r) * rx).toInt()
        val tg = (255 - (255 - g) * rx).toInt()
        val tb = (255 - (255 - b) * rx).toInt()

        // Scales each channel by (1 − rb) toward black at the bottom. Example: 227 with rb = 0.5
        // gives 113 after truncation.
        return Color.rgb((tr - tr * rb).toInt(), (tg - tg * rb).toInt(), (tb - tb * rb).toInt())
    }

    /**
     * The background with displayColor is drawn before onDraw, then the white fade, the black fade
     * and the ring on top.
     */
    override fun onDraw(canvas: Canvas) {
        saturationView.draw(canvas)
        brightnessView.draw(canvas)

        canvas.drawCircle(pickerX, pickerY, ringRadius, circlePaint)
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        // The children share the same params, so they size exactly as this view does.
        saturationView.layoutParams = params
        brightnessView.layoutParams = params
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        (parent as ViewGroup).requestDisallowInterceptTouchEvent(true)

        // Only moves the ring; callers read the color by calling getCurColor.
        pickerX = event.x.coerceAtLeast(0f).coerceAtMost(width.toFloat())
        pickerY = event.y.coerceAtLeast(0f).coerceAtMost(height.toFloat())
        invalidate()
        return true
    }

    init {
        // The radius is in raw pixels, while the corner radius is converted from dp.
        val radius = 16f   // 圆形画笔的半径
        val cornerRadius = 8f.dp2px().toFloat()    // 颜色渐变的边界半径

        circlePaint.isAntiAlias = true    // 启用抗锯齿
        circlePaint.style = Paint.Style.STROKE
        circlePaint.strokeWidth = 3f
        circlePaint.color = Color.WHITE

        saturationView = View(context)
        saturationView.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFFFFFFFF.toInt(), 0x00000000)
        ).apply {
            this.cornerRadius = cornerRadius
        }

        brightnessView = View(context)
        // Opaque black at the bottom fading to transparent at the top gives the brightness axis.
        brightnessView.background = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(0xFF000000.toInt(), 0x00000000)
        ).apply {
            this.cornerRadius = cornerRadius
        }

        ringRadius = radius

        // Reads the first attribute of the ColorPickerView styleable, defaulting to red, and
        // recycles the TypedArray before returning the value.
        displayColor = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView).run {
            val tmp = getColor(0, Color.RED)
            recycle()
            tmp
        }

        // Kept as a field so setDisplayColor can recolor it in place.
        gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(displayColor, displayColor)
        ).apply {
            this.cornerRadius = cornerRadius
        }
        this.background = gradientDrawable
    }
}
