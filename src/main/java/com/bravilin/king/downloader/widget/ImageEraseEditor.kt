/*
 * A ConstraintLayout that stacks an image view, an erase overlay fitted to that image view's
 * bounds, and a square magnifier in a top corner. The first curStepIndex entries of steps count as
 * applied: the shown image comes from the last applied step with an image file, or else from
 * baseBitmap. During a touch, each intercepted event redraws the image and overlay into a fresh
 * bitmap for the magnifier, shifted so that the touch point sits at its centre. The magnifier
 * jumps to the opposite corner when the finger is under it. gestureBitmap turns the overlay into a
 * mask at baseBitmap's size, so baseBitmap must be set before that getter is read.
 */
package com.bravilin.king.downloader.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import king.EditListener
import king.EraseStep
import king.EraseView
import king.FadeInListener
import king.FadeOutListener
import king.FloatPoint
import king.MagnifierView
import king.PreviewImageView
import king.StepList
import king.isInside
import king.viewToBitmap

class ImageEraseEditor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    private val imageView = PreviewImageView(context)
    @JvmField
    val eraseView = EraseView(this, context)
    val magnifierView = MagnifierView(context)
    @JvmField
    var listener: EditListener? = null
    @JvmField
    var curStepIndex: Int = 0
    var baseBitmap: Bitmap? = null
    /**
     * Keeps the latest magnifier bitmap so it can be recycled when the next touch event replaces
     * it.
     */
    private var previewBitmap: Bitmap? = null
    /** The image that the applied steps give, at its full size (not as the image view scaled it). */
    val curImageBitmap: Bitmap
        get() = steps.subList(0, curStepIndex).lastOrNull { it.image != null }?.let { BitmapFactory.decodeFile(it.image!!.path()) } ?: baseBitmap!!
    @JvmField
    val steps = StepList(this)
    /**
     * Mirrored into eraseView by setEraseMode, and starts at 1.
     */
    private var eraseMode: Int = 1
    /**
     * Captures the overlay at view size and stretches it to baseBitmap's pixel size. For example,
     * a 540x960 capture against a 1080x1920 base is scaled by 2 on both axes about the origin.
     */
    val gestureBitmap: Bitmap
        get() {
            val width = baseBitmap!!.width
            val height = baseBitmap!!.height

            // The black background and the flag are set only for this capture. The flag is cleared
            // right after, so normal on-screen drawing is left as it was.
            eraseView.setBackgroundColor(Color.BLACK)
            eraseView.mColorBeWhite = true
            val bitmap = eraseView.viewToBitmap()
            eraseView.mColorBeWhite = false

            val scale = Matrix()
            scale.postScale(
                width.toFloat() / bitmap.width.toFloat(),
                height.toFloat() / bitmap.height.toFloat(),
                0f, 0f
            )
            val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newBitmap)
            canvas.drawBitmap(bitmap, scale, Paint())
            // Only newBitmap is returned, so the view-size capture is freed here.
            bitmap.recycle()

            // A transparent background lets the image show through the overlay again.
            eraseView.setBackgroundColor(Color.TRANSPARENT)
            return newBitmap
        }

    init {
        // A generated id lets the overlay constrain its four edges to the image view.
        imageView.id = View.generateViewId()
        addView(
            imageView,
            LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT).apply {
                leftToLeft = LayoutParams.PARENT_ID
                rightToRight = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                bottomToBottom = LayoutParams.PARENT_ID
            }
        )
        // Matching the image view's edges keeps overlay and image coordinates aligned.
        addView(
            eraseView,
            LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT).apply {
                leftToLeft = imageView.id
                rightToRight = imageView.id
                topToTop = imageView.id
                bottomToBottom = imageView.id
            }
        )
        // Pinned to the parent's top-left and kept square by the 1:1 ratio. The touch handler
        // later swaps its left constraint for a right one.
        addView(
            magnifierView,
            LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.MATCH_CONSTRAINT).apply {
                leftToLeft = LayoutParams.PARENT_ID
                topToTop = LayoutParams.PARENT_ID
                horizontalBias = 5f / 11f
                dimensionRatio = "1:1"
            }
        )
        // Hidden at start, and the move handler skips redrawing while it is not VISIBLE.
        magnifierView.visibility = View.INVISIBLE
        // Same paint size setter that setGestureWidth uses, so the initial value is 55.
        setMagnifierSize(55f)
    }

    /**
     * Only watches touches: it always returns the superclass result, so interception behaves as in
     * a plain ConstraintLayout.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val action = ev.actionMasked
        val imageView = this.imageView
        val eraseView = this.eraseView
        val magnifierView = this.magnifierView
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                magnifierView.animate().alpha(1f).setDuration(300L)
                    .setListener(FadeInListener(this))
                    .start()
                // A layout-sized canvas. The image view and overlay draw at its origin in their
                // own coordinates.
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                val matrix = Matrix()
                // The image view is centred, so its left edge is (width - imageView.width) / 2,
                // using integer division. For example, with width 1080, imageView 1000, magnifier
                // 200 and touch x 500, the shift is -(500 - 100) + 40 = -360, which puts the touch
                // point at the magnifier's centre.
                matrix.setTranslate(
                    -(ev.x - magnifierView.width / 2) + (width - imageView.width) / 2,
                    -(ev.y - magnifierView.height / 2) + (height - imageView.height) / 2
                )
                imageView.draw(canvas)
                eraseView.draw(canvas)
                magnifierView.imageMatrix = matrix
                val layoutParams = magnifierView.layoutParams as LayoutParams
                // The magnifier's current left edge is 0 when it is pinned left, otherwise width
                // minus its own width at the right.
                val magnifierViewLeft =
                    if (layoutParams.leftToLeft == LayoutParams.PARENT_ID) 0f else (width - magnifierView.width).toFloat()
                val magnifierViewTop = 0f
                // Move the magnifier to the other side when the touch point is under it
                if (isInside(
                        magnifierView,
                        FloatPoint(ev.x, ev.y),
                        FloatPoint(magnifierViewLeft, magnifierViewTop)
                    )
                ) {
                    // Flips between the left and right top corners. The constraint opposite to the
                    // one being set is cleared with UNSET.
                    if (layoutParams.leftToLeft == LayoutParams.PARENT_ID) {
                        layoutParams.leftToLeft = LayoutParams.UNSET
                        layoutParams.rightToRight = LayoutParams.PARENT_ID
                    } else {
                        layoutParams.leftToLeft = LayoutParams.PARENT_ID
                        layoutParams.rightToRight = LayoutParams.UNSET
                    }
                }
                // Assigning the params back makes the new constraints take effect.
                magnifierView.layoutParams = layoutParams
                magnifierView.setImageBitmap(bitmap)
                // The previous preview is recycled only after the new bitmap is set on the
                // magnifier.
                previewBitmap?.recycle()
                previewBitmap = bitmap
            }
            MotionEvent.ACTION_MOVE -> {
                // Same redraw and corner check as ACTION_DOWN, but only while the magnifier is
                // visible.
                if (magnifierView.visibility == View.VISIBLE) {
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    val matrix = Matrix()
                    matrix.setTranslate(
                        -(ev.x - magnifierView.width / 2) + (width - imageView.width) / 2,
                        -(ev.y - magnifierView.height / 2) + (height - imageView.height) / 2
                    )
                    imageView.draw(canvas)
                    eraseView.draw(canvas)
                    magnifierView.setImageBitmap(bitmap)
                    previewBitmap?.recycle()
                    previewBitmap = bitmap
                    magnifierView.imageMatrix = matrix
                    val layoutParams = magnifierView.layoutParams as LayoutParams
                    val magnifierViewLeft =
                        if (layoutParams.leftToLeft == LayoutParams.PARENT_ID) 0f else (width - magnifierView.width).toFloat()
                    val magnifierViewTop = 0f
                    if (isInside(
                            magnifierView,
                            FloatPoint(ev.x, ev.y),
                            FloatPoint(
                                magnifierViewLeft, magnifierViewTop
                            )
                        )
                    ) {
                        if (layoutParams.leftToLeft == LayoutParams.PARENT_ID) {
                            layoutParams.leftToLeft = LayoutParams.UNSET
                            layoutParams.rightToRight = LayoutParams.PARENT_ID
                        } else {
                            layoutParams.leftToLeft = LayoutParams.PARENT_ID
                            layoutParams.rightToRight = LayoutParams.UNSET
                        }
                    }
                    magnifierView.layoutParams = layoutParams
                }
            }
            // Fades to 0.3 rather than 0 over 300 ms; what follows is left to FadeOutListener.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                magnifierView.animate()
                    .alpha(0.3f)
                    .setDuration(300L)
                    .setListener(FadeOutListener(this))
                    .start()
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Uses the same latest-image-step rule as curImageBitmap, but Glide loads the file into the
     * view instead of decoding it at full size.
     */
    fun refreshImage() {
        var curErase: EraseStep? = null
        val doneSteps = steps.subList(0, curStepIndex)
        val iterator = doneSteps.listIterator(doneSteps.size)
        while (iterator.hasPrevious()) {
            val item = iterator.previous()
            if (item.image != null) {
                curErase = item
                break
            }
        }
        if (curErase == null) {
            // With no applied image step this shows baseBitmap, and shows nothing if baseBitmap is
            // still null.
            imageView.setImageBitmap(baseBitmap)
        } else {
            Glide.with(this).load(curErase.image!!.path()).into(imageView)
        }
    }

    /**
     * Keeps the editor's copy and the overlay's mode in step.
     */
    fun setEraseMode(eraseMode: Int) {
        this.eraseMode = eraseMode
        this.eraseView.eraseMode = eraseMode
    }

    /**
     * The brush width also sets the magnifier's paint size, so the two stay equal.
     */
    fun setGestureWidth(width: Float) {
        this.eraseView.gestureWidth = width
        this.setMagnifierSize(width)
    }

    /**
     * Does the same as assigning the public listener field.
     */
    fun setListener(listener: EditListener) {
        this.listener = listener
    }

    fun setMagnifierSize(size: Float) {
        this.magnifierView.setPaintSize(size)
    }

    companion object
}
