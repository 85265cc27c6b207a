/*
 * Builds the thumbnail strip for the editing screen from the player's video format and duration,
 * so it runs only after the player is ready. Each frame gets a fixed height and the width the
 * displayed aspect ratio gives. A strip already cached under a name derived from the source path
 * is shown as it is. Otherwise one FFmpeg command seeks into the source thumbCount times and
 * writes one scaled frame per seek, and ThumbnailSaveSubscriber joins the frames.
 */
package com.bravilin.king.downloader.module.tools;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;
import com.bravilin.king.downloader.R;

import app.media.download.core.util.MediaFileUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

public class ThumbnailTask implements Runnable {

    /**
     * ThumbnailSaveSubscriber reaches the player, controller, action and button through this
     * field.
     */
    final VideoEditingActivity videoActivity;

    /**
     * The constructor sets these to 10 frames, each 160 pixels high.
     */
    public int thumbCount,thumbHeight;

    public ThumbnailTask(VideoEditingActivity editingActivity) {
        this.videoActivity = editingActivity;
        thumbCount = 10;
        thumbHeight = 160;
    }

    @Override
    public void run() {
        final Format format = videoActivity.player.getVideoFormat();
        if (format == null) {
            Toast.makeText(videoActivity, videoActivity.getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
            return;
        }
        // A rotation of 90 or 270 swaps the sides, so a 1920x1080 stream rotated 90 counts as
        // 1080x1920.
        final int videoWidth = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.height :
                format.width;
        final int videoHeight = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.width : format.height;
        final float widthHeightRatio = videoWidth * 1.0f / videoHeight;

        // For 1920x1080 the ratio is about 1.778, so a 160-high frame is (int) 284.4 = 284 wide.
        final int thumbCalcWidth = (int) (thumbHeight * widthHeightRatio);
        final long durationMillis = videoActivity.player.getContentDuration();
        // At 30 fps and 60000 ms, frameTotal is 1800, and with 10 thumbs frameInterval is 1800 / 9
        // = 200.
        final float frameTotal = format.frameRate * durationMillis / 1000;
        final int frameInterval = (int) (frameTotal / (thumbCount - 1));
        String.format("thumbnails widthHeightRatio:%s,thumbCalcWidth:%s,durationMillis:%s,frameTotal:%s,frameInterval:%s,fps: %s",
                widthHeightRatio,
                thumbCalcWidth,
                durationMillis,
                frameTotal,
                frameInterval,
                format.frameRate);
        // When this cached strip exists and decodes, it is shown and FFmpeg is skipped.
        final File targetFile = new File(videoActivity.getExternalCacheDir(), MediaFileUtils.filenameGenerate(videoActivity.originFile.getAbsolutePath(), "png"));
        if (targetFile.exists()) {
            final Drawable drawable = BitmapDrawable.createFromPath(targetFile.getAbsolutePath());
            if (drawable != null) {
                videoActivity.runOnUiThread(() -> {
                            if (VideoEditingActivity.ACTION_TIME_CLIPPING.equals(videoActivity.action)) {
                                videoActivity.thumbController.setClippingView(drawable);
                            } else {
                                videoActivity.thumbController.setThumbnail(drawable);
                            }
                            videoActivity.actionButton.setEnabled(true);
                        }
                );
                return;
            }
        }
        // The duration less one second is split into ten steps, and seek i is at inc * (i + 1). A
        // 61000 ms video gives inc 6000 and seeks from 6 s to 60 s.
        final long durationMs = videoActivity.player.getContentDuration() - 1000;
        final long inc = durationMs / 10;
        final RxFFmpegCommandList commandList = new RxFFmpegCommandList();
        commandList.clearCommands()
                .append("ffmpeg");
        for (int i = 0; i < thumbCount; i++) {
            final String time = Util.getStringForTime(videoActivity.timeBuilder,
                    videoActivity.timeFormatter,
                    inc * (i + 1));
            // Each -ss comes before its own -i, so every input is opened already seeked to its own
            // time.
            commandList.append("-ss").append(time).append("-i").append(videoActivity.originFile.getAbsolutePath());
        }
        for (int i = 0; i < thumbCount; i++) {
            // Output i takes the video of input i, keeps one frame, scales it and overwrites thumb
            // i .png, the names the subscriber reads back.
            commandList.append("-map").append(i + ":v")
                    .append("-frames:v").append("1")
                    .append("-s").append(thumbCalcWidth + "x" + thumbHeight)
                    .append("-y").append(targetFile.getParent() + "/thumb" + i + ".png");
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
                .subscribe(new ThumbnailSaveSubscriber(this, targetFile));
    }
}
