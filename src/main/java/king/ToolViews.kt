package king

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.math.abs

/**
 * A rectangle over the video that the finger moves (and, on its lower right corner, resizes).
 * [selection] is in fractions (0 to 1) of the view's width and height.
 */
open class SelectionFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val selection = RectF(0.25f, 0.25f, 0.75f, 0.75f)
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = Color.WHITE
    }
    private var lastX = 0f
    private var lastY = 0f
    private var resizing = false

    /** Sets the selection (fractions of the view) and tells [onSelectionChanged]. */
    fun select(left: Float, top: Float, right: Float, bottom: Float) {
        selection.set(left.coerceIn(0f, 1f), top.coerceIn(0f, 1f), right.coerceIn(0f, 1f), bottom.coerceIn(0f, 1f))
        invalidate()
        onSelectionChanged()
    }

    protected open fun onSelectionChanged() {}

    override fun onDraw(canvas: Canvas) =
        canvas.drawRect(selection.left * width, selection.top * height, selection.right * width, selection.bottom * height, paint)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0 || height == 0) return false
        val x = event.x / width
        val y = event.y / height
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> resizing = abs(x - selection.right) < 0.08f && abs(y - selection.bottom) < 0.08f
            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastX
                val dy = y - lastY
                if (resizing) {
                    select(selection.left, selection.top, maxOf(selection.right + dx, selection.left + 0.05f), maxOf(selection.bottom + dy, selection.top + 0.05f))
                } else {
                    val moveX = dx.coerceIn(-selection.left, 1 - selection.right)
                    val moveY = dy.coerceIn(-selection.top, 1 - selection.bottom)
                    select(selection.left + moveX, selection.top + moveY, selection.right + moveX, selection.bottom + moveY)
                }
            }
        }
        lastX = x
        lastY = y
        return true
    }
}

/** The crop frame of the picture-crop screen. */
class CropFrameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SelectionFrameView(context, attrs)

/** Hears the erase area change. */
fun interface SelectionListener {
    fun onSelectionChanged(selection: RectF)
}

/** The area to erase on the video-erase screen. */
class EraseAreaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SelectionFrameView(context, attrs) {
    private var listener: SelectionListener? = null

    fun setListener(listener: SelectionListener) {
        this.listener = listener
    }

    override fun onSelectionChanged() {
        listener?.onSelectionChanged(selection)
    }
}

/** Hears the selected time range change (fractions, 0 to 1, of the video's length). */
fun interface RangeListener {
    fun onRangeChanged(start: Float, end: Float)
}

/** A time range over the video's length, chosen with two handles. */
class RangeSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var start = 0f
        private set
    var end = 1f
        private set
    private var listener: RangeListener? = null
    private val paint = Paint().apply { color = Color.WHITE }
    private val rangePaint = Paint().apply { color = 0x66FF6A00 }

    fun setListener(listener: RangeListener) {
        this.listener = listener
    }

    fun setRange(start: Float, end: Float) {
        this.start = start.coerceIn(0f, 1f)
        this.end = end.coerceIn(this.start, 1f)
        invalidate()
        listener?.onRangeChanged(this.start, this.end)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        canvas.drawRect(start * w, 0f, end * w, height.toFloat(), rangePaint)
        val handle = 4 * resources.displayMetrics.density
        canvas.drawRect(start * w, 0f, start * w + handle, height.toFloat(), paint)
        canvas.drawRect(end * w - handle, 0f, end * w, height.toFloat(), paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0) return false
        val x = event.x / width
        // The handle nearer the finger follows it.
        if (abs(x - start) <= abs(x - end)) setRange(minOf(x, end), end) else setRange(start, maxOf(x, start))
        return true
    }
}

/** Hears the user let go of the timeline (or the touch be cancelled). */
fun interface UserCancelTouchListener {
    fun onUserCancelTouch()
}

/**
 * The video's timeline, scrolled by the finger to a time: its scroll range stands for the whole
 * length ([scrollFraction]).
 */
class TimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private var cancelTouchListener: UserCancelTouchListener? = null
    private val track = LinearLayout(context)

    /** Whether the finger is on the timeline (playback does not move it then). */
    var touching = false
        private set

    init {
        isHorizontalScrollBarEnabled = false
        addView(track, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        track.setBackgroundColor(0xFF444444.toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The track is twice the view's width: a half-width margin on each side of the video's length.
        track.minimumWidth = w * 2
        track.setPadding(w / 2, 0, w / 2, 0)
    }

    fun setOnUserCancelTouchListener(listener: UserCancelTouchListener) {
        cancelTouchListener = listener
    }

    /** The scroll position as a fraction of the video's length. */
    val scrollFraction: Float get() = if (width == 0) 0f else (scrollX.toFloat() / width).coerceIn(0f, 1f)

    fun scrollToFraction(fraction: Float) = scrollTo((fraction * width).toInt(), 0)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        touching = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
        if (!touching) cancelTouchListener?.onUserCancelTouch()
        return super.onTouchEvent(event)
    }
}
