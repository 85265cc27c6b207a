/*
 * Produces a thumbnail strip for the activity's loaded video. It computes an upright frame size
 * from the player's format and reuses a cached strip file when that file decodes. Otherwise it
 * runs one ffmpeg command that grabs a frame at each of thumbCount spaced positions and hands the
 * result to ThumbnailMergeSubscriber.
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

public class ThumbnailRunnable implements Runnable {

    public final WatermarkRemoveActivity activity;
    public int thumbCount;
    public int thumbHeight;

    public ThumbnailRunnable(WatermarkRemoveActivity activity) {
        this.activity = activity;
        this.thumbCount = 10;
        this.thumbHeight = 160;
    }

    @Override
    public void run() {
        Format format = activity.player.getVideoFormat();
        if (format == null) {
            Toast.makeText(activity, activity.getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
            return;
        }
        // Rotation 90 or 270 swaps the stored size to match the displayed one; a 1920x1080 stream
        // rotated 90 gives width 1080 and height 1920.
        int width = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.height : format.width;
        int height = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.width : format.height;
        float widthHeightRatio = width * 1F / height;
        // The height is fixed and the width follows the aspect ratio: 160 * (1080 / 1920) = 90, so
        // frames are 90x160.
        int thumbCalcWidth = (int) (thumbHeight * widthHeightRatio);
        long durationMillis = activity.player.getContentDuration();
        float frameTotal = (durationMillis * (format.frameRate) / 1000);
        int frameInterval = (int) (frameTotal / (thumbCount - 1));
        File thumbnailFile = new File(activity.getExternalCacheDir(), MediaFileUtils.filenameGenerate(activity.sourceFile.getAbsolutePath(), "png"));
        // A strip already generated for this source path is reused; if that file fails to decode,
        // the frames are extracted again.
        if (thumbnailFile.exists()) {
            Drawable drawable = BitmapDrawable.createFromPath(thumbnailFile.getAbsolutePath());
            if (drawable != null) {
                activity.runOnUiThread(() -> {
                    if (activity.thumbController != null) {
                        activity.thumbController.setThumbnail(drawable);
                    }
                    activity.actionButton.setEnabled(true);
                });
                return;
            }
        }
        // An 11000 ms video gives a step of (11000 - 1000) / 10 = 1000 ms, so the ten default
        // thumbnails sit at 1000 to 10000 ms.
        long averageSeek = (activity.player.getContentDuration() - 1000) / 10;
        RxFFmpegCommandList list = new RxFFmpegCommandList()
                .clearCommands()
                .append("ffmpeg");
        for (int i = 0; i < thumbCount; i++) {
            // Each position becomes a clock time string through the activity's shared formatter;
            // -ss placed before -i makes ffmpeg seek input i to that point.
            String position = Util.getStringForTime(activity.formatBuilder, activity.formatter, averageSeek * (i + 1));
            list.append("-ss")
                    .append(position)
                    .append("-i")
                    .append(activity.sourceFile.getAbsolutePath());
        }
        for (int i = 0; i < thumbCount; i++) {
            // Output i takes a single frame from input i's video, scales it to the computed size
            // and overwrites any older thumb{i}.png.
            list.append("-map")
                    .append(i + ":v")
                    .append("-frames:v")
                    .append("1")
                    .append("-s")
                    .append(thumbCalcWidth + "x" + thumbHeight)
                    .append("-y")
                    .append(thumbnailFile.getParent() + "/thumb" + (i) + ".png");
        }
        RxFFmpegInvoke.getInstance()
                .runCommandRxJava(list.build())
                .subscribe(new ThumbnailMergeSubscriber(this, thumbnailFile));
    }
}
