package app.editor.view.listener;

import android.animation.ValueAnimator;
import android.ui.bundle.compat.AudioRecordView;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Each frame of the strip animation: scrolls the strip to the playing position, shows the time,
 * and lets the voice track grow the segment being recorded or play the one under the position.
 * A recording that runs into the next segment or the end stops playback.
 */
public class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    private final ThumbPlayerControllerView view;
    private final int maxWidth;

    public ProgressUpdateListener(ThumbPlayerControllerView view, int maxWidth) {
        this.view = view;
        this.maxWidth = maxWidth;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        SimpleExoPlayer player = view.player;
        if (player == null || player.getContentDuration() <= 0) {
            return;
        }
        long position = player.getCurrentPosition();
        view.progressScroll.scrollTo((int) (position * 1.0f / player.getContentDuration() * maxWidth), 0);
        view.updateTimeText();
        AudioRecordView recordView = view.audioRecordView;
        if (recordView != null && recordView.getVisibility() == View.VISIBLE) {
            try {
                recordView.updateRecord(position);
                recordView.playRecord(position);
            } catch (Exception e) {
                player.setPlayWhenReady(false);
            }
        }
    }
}
