package android.ui.bundle.compat;

import android.view.MotionEvent;

/** Hears the touches by which the user scrolls a CustomHorizontalScrollView. */
public interface OnScrollStateChangeListener {
    void OnScrollStateChange(CustomHorizontalScrollView view, MotionEvent ev);
}
