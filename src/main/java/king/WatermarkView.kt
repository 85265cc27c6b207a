package king

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The watermark editor: an optional logo and a text over the media, dragged by the finger to where
 * they go. [renderBitmap] draws the same watermark, at the same place, on a transparent bitmap of
 * the media's size.
 */
class WatermarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var text: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /** The text's colour. */
    var color: Int = Color.WHITE
        set(value) {
            field = value
            paint.color = value
            invalidate()
        }

    var logo: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    /** The watermark's top-left corner, as fractions of the view's width and height. */
    var position = FloatPoint(0.05f, 0.05f)
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        setShadowLayer(2f, 1f, 1f, Color.BLACK)
    }
    private val textSizePx = 18 * resources.displayMetrics.scaledDensity
    private var lastX = 0f
    private var lastY = 0f

    override fun onDraw(canvas: Canvas) = drawWatermark(canvas, width.toFloat(), height.toFloat(), 1f)

    private fun drawWatermark(canvas: Canvas, width: Float, height: Float, scale: Float) {
        val left = position.x * width
        val top = position.y * height
        val size = textSizePx * scale
        var textLeft = left
        logo?.let {
            canvas.drawBitmap(it, null, RectF(left, top, left + size * 1.5f, top + size * 1.5f), paint)
            textLeft += size * 1.8f
        }
        paint.textSize = size
        canvas.drawText(text, textLeft, top + size * 1.1f, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_MOVE && width > 0 && height > 0) {
            position = FloatPoint(
                (position.x + (event.x - lastX) / width).coerceIn(0f, 0.95f),
                (position.y + (event.y - lastY) / height).coerceIn(0f, 0.95f),
            )
            invalidate()
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    /**
     * The watermark on a transparent [size] bitmap (the media's pixels), scaled from the view;
     * while the media's size is unknown (0), at the view's own size.
     */
    fun renderBitmap(size: FloatPoint): Bitmap {
        val known = size.x > 0 && size.y > 0
        val bitmapWidth = if (known) size.x else width.coerceAtLeast(1).toFloat()
        val bitmapHeight = if (known) size.y else height.coerceAtLeast(1).toFloat()
        val bitmap = Bitmap.createBitmap(bitmapWidth.toInt(), bitmapHeight.toInt(), Bitmap.Config.ARGB_8888)
        val scale = if (width > 0) bitmapWidth / width else 1f
        drawWatermark(Canvas(bitmap), bitmapWidth, bitmapHeight, scale)
        return bitmap
    }
}
