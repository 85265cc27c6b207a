package app.editor.view.listener;

import android.media.MediaPlayer;
import android.ui.bundle.compat.AudioRecordView;

/** Frees the voice segment's player once it has played to its end. */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    private final AudioRecordView view;

    public PlaybackCompletionListener(AudioRecordView view) {
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        if (view.player == mediaPlayer) {
            view.player = null;
        }
    }
}
