package app.editor.view.listener;

import android.ui.bundle.compat.CustomHorizontalScrollView;
import android.ui.bundle.compat.OnScrollStateChangeListener;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.MotionEvent;

/** The user scrolls the strip: pause, show the time, and seek once the scrolling rests. */
public class ScrollSyncListener implements OnScrollStateChangeListener {

    private final ThumbPlayerControllerView view;

    public ScrollSyncListener(ThumbPlayerControllerView view) {
        this.view = view;
    }

    @Override
    public void OnScrollStateChange(CustomHorizontalScrollView scrollView, MotionEvent ev) {
        view.triggerProgressUpdate();
    }
}
