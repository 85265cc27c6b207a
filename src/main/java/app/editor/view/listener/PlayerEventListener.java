package app.editor.view.listener;

import android.ui.bundle.R;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.View;

import com.google.android.exoplayer2.Player;

/**
 * Keeps the thumbnail strip and the time text in step with the player, and serves the play and
 * repeat buttons: play toggles playback, repeat starts again from the start of the selected range.
 */
public class PlayerEventListener implements Player.EventListener, View.OnClickListener {

    private final ThumbPlayerControllerView view;

    public PlayerEventListener(ThumbPlayerControllerView view) {
        this.view = view;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        view.updatePlaybackProgress();
        view.updateTimeText();
    }

    @Override
    public void onClick(View v) {
        Player player = view.player;
        if (player == null) {
            return;
        }
        if (v.getId() == R.id.btn_repeat) {
            player.seekTo(view.getTimeClipping()[0]);
            player.setPlayWhenReady(true);
        } else if (v.getId() == R.id.btn_play) {
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekTo(0);
            }
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }
}
