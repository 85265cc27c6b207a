/*
 * Ties the play button's selected state to the progress animator: selected when it starts, cleared
 * when it ends or is cancelled.
 */
package app.editor.view.listener;

import android.animation.Animator;
import android.ui.bundle.compat.ThumbPlayerControllerView;

/** Shows the play button as selected while the strip follows playback. */
public class ProgressAnimatorListener implements Animator.AnimatorListener {

    private final ThumbPlayerControllerView view;

    public ProgressAnimatorListener(ThumbPlayerControllerView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.playButton.setSelected(true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.playButton.setSelected(false);
    }

    /**
     * Cancel clears the state as well, so a stopped animation does not leave the button selected.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        view.playButton.setSelected(false);
    }

    /**
     * A repeat leaves the state unchanged.
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
