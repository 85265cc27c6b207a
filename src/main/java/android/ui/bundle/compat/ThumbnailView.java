package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Selects a time range over the thumbnail strip: two handles, dragged with the finger, mark its
 * start and end. The intervals are the handles' offsets from the left edge, in pixels; the range
 * starts as the whole strip.
 */
public class ThumbnailView extends View {

    private float leftInterval;
    /** Negative until the user moves the right handle: the right edge. */
    private float rightInterval = -1;
    private final Paint shadePaint = new Paint();
    private final Paint handlePaint = new Paint();
    private final float handleWidth;

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        handleWidth = 8 * getResources().getDisplayMetrics().density;
        shadePaint.setColor(Color.parseColor("#99000000"));
        handlePaint.setColor(Color.parseColor("#FFC107"));
    }

    public float getLeftInterval() {
        return leftInterval;
    }

    public float getRightInterval() {
        return rightInterval < 0 ? getWidth() : Math.min(rightInterval, getWidth());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getLeftInterval(), right = getRightInterval();
        canvas.drawRect(0, 0, left, getHeight(), shadePaint);
        canvas.drawRect(right, 0, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(left, 0, left + handleWidth, getHeight(), handlePaint);
        canvas.drawRect(right - handleWidth, 0, right, getHeight(), handlePaint);
    }

    /** Moves the handle nearer to the finger, never past the other handle. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.max(0, Math.min(event.getX(), getWidth()));
        float right = getRightInterval();
        if (Math.abs(x - leftInterval) <= Math.abs(x - right)) {
            leftInterval = Math.min(x, right);
        } else {
            rightInterval = Math.max(x, leftInterval);
        }
        invalidate();
        return true;
    }
}
