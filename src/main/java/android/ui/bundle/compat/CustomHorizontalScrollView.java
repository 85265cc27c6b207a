/*
 * Horizontal scroll view that passes down, move and up touches to a listener after scrolling
 * handles them. While a visible clipping_view is present, touches in a strip along the top are
 * left to the children instead of scrolling. The child and the strip height are resolved in
 * onFinishInflate.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    public OnScrollStateChangeListener scrollStateListener;

    /**
     * Null when no child has the clipping_view id.
     */
    public View clippingView;
    public int edgeThreshold;

    public CustomHorizontalScrollView(Context context) {
        this(context, null);
    }

    public CustomHorizontalScrollView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomHorizontalScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        clippingView = findViewById(R.id.clipping_view);
        // Height of the top strip, eight times the dp3 dimension.
        edgeThreshold = (int) (getResources().getDimension(R.dimen.dp3) * 8);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no visible clipping view, every touch is taken by the scroll view and children get
        // none.
        if (clippingView == null || clippingView.getVisibility() != VISIBLE) {
            return true;
        }
        // Touches above the strip go to the children; for example, with dp3 at 9 px the strip is
        // 72 px, so a touch at y 50 reaches them.
        if (ev.getY() < edgeThreshold) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Scrolling is handled before the listener hears about the event.
        super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (scrollStateListener != null) {
                    scrollStateListener.OnScrollStateChange(this, ev);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (scrollStateListener != null) {
                    scrollStateListener.OnScrollStateChange(this, ev);
                }
                return true;
        }
        // Other actions, such as cancel or pointer events, still reach super but report unhandled.
        return false;
    }

    public void setOnScrollStateChangeListener(OnScrollStateChangeListener listener) {
        this.scrollStateListener = listener;
    }

}
