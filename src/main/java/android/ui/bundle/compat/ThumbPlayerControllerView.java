/*
 * Player controller whose timeline is a thumbnail strip inside a horizontal scroll view. Padding
 * centres the current position, and a linear animator scrolls the strip while an ExoPlayer plays.
 * playerListener is registered with the player and doubles as the click handler for the play and
 * repeat buttons. When the user scrolls, ScrollSyncListener and triggerProgressUpdate pause
 * playback and post progressRunnable once scrolling has been quiet for 120 ms. The animator sets
 * are kept in view tags so stopProgressAnimation can cancel them. setPlayer must come before
 * setThumbnail, since setThumbnail reads the player.
 */
package android.ui.bundle.compat;

import app.editor.view.listener.PlayerEventListener;
import app.editor.view.listener.ProgressAnimatorListener;
import app.editor.view.listener.ProgressRunnable;
import app.editor.view.listener.ProgressUpdateListener;
import app.editor.view.listener.ScrollSyncListener;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

public class ThumbPlayerControllerView extends FrameLayout {

    /**
     * One builder and formatter reused for every time string.
     */
    public StringBuilder formatBuilder = new StringBuilder();
    public Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Posted on the scroll view after scrolling goes quiet.
     */
    public Runnable progressRunnable = new ProgressRunnable(this);
    public static final String TAG = ThumbPlayerControllerView.class.getSimpleName();

    public TextView positionText;
    public ImageButton playButton;
    public ImageButton repeatButton;
    public CustomHorizontalScrollView progressScroll;
    public ImageView thumbnailImage;
    public ThumbnailView clippingView;
    public View lineView;
    public TextView selectContentText;
    public SimpleExoPlayer player;
    public AudioRecordView audioRecordView;


    public long seekPosition = -1;
    /**
     * Using the same instance for every registration is what lets setPlayer remove it from the old
     * player.
     */
    public final PlayerEventListener playerListener = new PlayerEventListener(this);

    public ThumbPlayerControllerView(Context context) {
        this(context, null);
    }

    public ThumbPlayerControllerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbPlayerControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        positionText = findViewById(R.id.position_text);
        playButton = findViewById(R.id.btn_play);
        repeatButton = findViewById(R.id.btn_repeat);
        progressScroll = findViewById(R.id.progress_scroll);

        thumbnailImage = findViewById(R.id.thumbnail_image);
        clippingView = findViewById(R.id.clipping_view);
        lineView = findViewById(R.id.line);
        selectContentText = findViewById(R.id.select_content);

        // May be null when the layout has no audio_mix_view.
        audioRecordView = findViewById(R.id.audio_mix_view);
    }


    public void setClippingView(Drawable drawable) {
        clippingView.setVisibility(VISIBLE);
        selectContentText.setVisibility(VISIBLE);
        setThumbnail(drawable);
        // setThumbnail has already set the strip's minimum width, so the clipping view takes the
        // same width.
        clippingView.setMinimumWidth(thumbnailImage.getMinimumWidth());
    }

    /**
     * The same player is a no-op, and null only detaches the listener from the old one.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
    }


    public void setThumbnail(Drawable drawable) {
        lineView.setVisibility(VISIBLE);
        thumbnailImage.setImageDrawable(drawable);
        Rect bounds = drawable.getBounds();
        // Strip width follows the drawable's aspect ratio: bounds right 2000 and bottom 100 give
        // ratio 20, so an image 60 px high gets width 1200; the view must already be laid out.
        float whRatio = bounds.right * 1.0f / bounds.bottom;
        int width = (int) (thumbnailImage.getHeight() * whRatio);
        long contentDuration = player.getContentDuration();

        thumbnailImage.setMinimumWidth(width);
        // Half-width padding on both sides puts scroll 0 at the start of the strip under the
        // centre and scroll = width at its end.
        progressScroll.setPadding(getWidth() / 2, 0, getWidth() / 2, 0);

        playButton.setOnClickListener(playerListener);
        repeatButton.setOnClickListener(playerListener);

        // The animator reads its start value here, when it is queued, so the strip fades in from 0.
        progressScroll.setAlpha(0.0f);
        progressScroll.animate().alpha(1.0f).setDuration(1500).start();
        progressScroll.setOnScrollStateChangeListener(new ScrollSyncListener(this));
        // The recorder timeline gets the same width and duration so its bars line up with the
        // thumbnails.
        if (audioRecordView != null && audioRecordView.getVisibility() != GONE) {
            audioRecordView.setMinimumWidth(width);
            audioRecordView.setContentDuration(contentDuration);
        }
        // Position 30000 of 120000 on a 1200 px strip scrolls to 300.
        int offset = (int) (player.getCurrentPosition() * 1.0f / contentDuration * width);
        progressScroll.scrollTo(offset, 0);
        progressScroll.setVisibility(VISIBLE);
        updatePlaybackProgress();
    }


    /**
     * Cancels any running animation and starts one spanning the remaining play time at the current
     * speed; an unknown negative duration or a strip of width 0 leaves it stopped.
     */
    public final void startProgressAnimation() {
        if (player == null) {
            return;
        }
        stopProgressAnimation();
        long contentDuration = player.getContentDuration();

        long currentPosition = player.getCurrentPosition();
        if (contentDuration < 0) {
            return;
        }
        //播放时间
        long pgDuration = (long) ((contentDuration - currentPosition) / player.getPlaybackParameters().speed);
        // Width 0 means setThumbnail has not run yet.
        int maxWidth = thumbnailImage.getMinimumWidth();
        if (maxWidth == 0) {
            return;
        }
        // Remaining time is divided by speed: duration 60000, position 20000 and speed 2 give
        // 20000 ms.
        ValueAnimator progressAnim = ValueAnimator.ofFloat(pgDuration);
        AnimatorSet progressSet = new AnimatorSet();
        progressSet.setInterpolator(new LinearInterpolator());
        // Stored on the scroll view so stopProgressAnimation can find and cancel it.
        progressScroll.setTag(progressSet);
        progressSet.setDuration(pgDuration + 500).play(progressAnim);
        progressAnim.addUpdateListener(new ProgressUpdateListener(this, maxWidth));
        progressSet.addListener(new ProgressAnimatorListener(this));
        progressSet.start();
    }

    public final void updatePlaybackProgress() {
        if (player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();
        // Only the ready state changes the animation; while buffering or ended, it is left as it
        // is.
        if (playbackState == SimpleExoPlayer.STATE_READY) {
            if (playWhenReady) {
                startProgressAnimation();
            } else {
                stopProgressAnimation();
            }
        }
    }


    public final void stopProgressAnimation() {
        // The play button is deselected even when there is nothing to cancel.
        playButton.setSelected(false);
        Object progressTag = progressScroll.getTag();
        if (progressTag == null) {
            return;
        }
        ((AnimatorSet) progressTag).cancel();
        // If the scroll view holds no animator, this returns before the line view's tag is
        // checked.
        if (lineView == null) {
            return;
        }
        Object lineTag = lineView.getTag();
        if (lineTag == null) {
            return;
        }
        ((AnimatorSet) lineTag).cancel();
    }

    public final void updateTimeText() {
        long duration = player == null ? 0 : player.getContentDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        // With no player both values are 0 and "0/0" style text is shown; a negative duration
        // leaves the text unchanged.
        if (duration >= 0 && positionText != null) {
            positionText.setText(String.format("%s/%s", Util.getStringForTime(formatBuilder, formatter, position), Util.getStringForTime(formatBuilder, formatter, duration)));
        }
    }


    /**
     * 设置了播放画面的裁剪  才有时间裁剪
     *
     * @return long [startTime, endTime]
     */
    public long[] getTimeClipping() {
        // Returns [0, 0] when no clipping view is visible; otherwise each interval divided by the
        // clipping view's width is scaled to content time.
        long[] times = new long[2];
        if (clippingView == null || clippingView.getVisibility() != VISIBLE) {
            times[0] = 0;
            times[1] = 0;
        } else {
            times[0] = (long) (clippingView.getLeftInterval() / clippingView.getWidth() * player.getContentDuration());
            times[1] = (long) (clippingView.getRightInterval() / clippingView.getWidth() * player.getContentDuration());
        }
        return times;
    }


    public final void updateScrollTime() {
        if (thumbnailImage == null || player == null || progressScroll == null) {
            return;
        }
        // Reads the position from the scroll offset instead of the player, so the text follows a
        // drag before any seek.
        int maxWidth = thumbnailImage.getMinimumWidth();
        long duration = player.getContentDuration();
        if (duration < 0) {
            return;
        }
        // Scroll 300 on a 1200 px strip with duration 120000 shows 30000 ms.
        float value = progressScroll.getScrollX() * 1.0f / maxWidth;
        positionText.setText(String.format("%s/%s", Util.getStringForTime(formatBuilder, formatter, (long) (value * duration)), Util.getStringForTime(formatBuilder, formatter, duration)));
        if (selectContentText != null && selectContentText.getVisibility() == VISIBLE && clippingView != null) {
            // Duration of the selected span between the two intervals, scaled the same way.
            long times = (long) ((clippingView.getRightInterval() - clippingView.getLeftInterval()) / clippingView.getWidth() * duration);
            selectContentText.setText(Util.getStringForTime(formatBuilder, formatter, times));
        }
    }

    /**
     * Each call pauses playback, refreshes the text and resets the 120 ms timer, so
     * progressRunnable runs once, 120 ms after the last call.
     */
    public final void triggerProgressUpdate() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        updateScrollTime();
        //防抖
        progressScroll.removeCallbacks(progressRunnable);
        progressScroll.postDelayed(progressRunnable, 120);
    }


}
