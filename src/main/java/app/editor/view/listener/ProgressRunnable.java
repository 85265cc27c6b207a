/*
 * Turns the strip's scroll offset into a playback position, stores it in seekPosition and seeks
 * the player there.
 */
package app.editor.view.listener;

import android.ui.bundle.compat.ThumbPlayerControllerView;

/** Seeks the player to the position the user scrolled the strip to. */
public class ProgressRunnable implements Runnable {

    private final ThumbPlayerControllerView view;

    public ProgressRunnable(ThumbPlayerControllerView view) {
        this.view = view;
    }

    @Override
    public void run() {
        int maxWidth = view.thumbnailImage.getMinimumWidth();
        // The minimum width is taken as the strip's full width. With no player there is nothing to
        // seek, and a zero width would divide by zero.
        if (view.player == null || maxWidth == 0) {
            return;
        }
        long duration = view.player.getContentDuration();
        // Scrolled share times duration: scrollX 300 of 1200 px with 60000 ms gives 15000 ms.
        view.seekPosition = (long) (view.progressScroll.getScrollX() * 1.0f / maxWidth * duration);
        view.player.seekTo(view.seekPosition);
    }
}
