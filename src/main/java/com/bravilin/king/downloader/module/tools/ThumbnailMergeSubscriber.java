/*
 * Combines the single-frame PNGs written by a thumbnail ffmpeg job into one bitmap when the job
 * finishes, saves it to outputFile and passes it to the activity's thumbnail controller. Frames
 * are read from outputFile's directory as thumb0.png through thumb{thumbCount-1}.png, which are
 * the names ThumbnailRunnable gives its ffmpeg outputs.
 */
package com.bravilin.king.downloader.module.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.app.AlertDialog;

import com.bravilin.king.downloader.R;

import app.media.download.core.util.MediaFileUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

public class ThumbnailMergeSubscriber extends RxFFmpegSubscriber {
    public final ThumbnailRunnable runnable;
    public final File outputFile;

    public ThumbnailMergeSubscriber(ThumbnailRunnable runnable, File outputFile) {
        this.runnable = runnable;
        this.outputFile = outputFile;
    }

    @Override
    public void onFinish() {
        Bitmap merged = null;
        try {
            for (int i = 0; i < runnable.thumbCount; i++) {
                // The first decoded frame seeds the result and each later one is combined with it
                // through mergeBitmapLR, so the index order decides the frame order.
                Bitmap item = BitmapFactory.decodeFile(String.format("%s/thumb%s.png", outputFile.getParent(), i));
                if (merged == null) {
                    merged = item;
                } else {
                    merged = MediaFileUtils.mergeBitmapLR(merged, item, true);
                }
            }
            MediaFileUtils.saveBitmap(merged, outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A decode or save that throws only prints its trace. Any bitmap built so far is still
        // shown, and the action button is re-enabled in every case.
        if (runnable.activity.thumbController != null && merged != null) {
            runnable.activity.thumbController.setThumbnail(new BitmapDrawable(merged));
        }
        runnable.activity.actionButton.setEnabled(true);
        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public void onProgress(int progress, long progressTime) {

    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(String message) {
        new AlertDialog.Builder(runnable.activity).setMessage(String.format(runnable.activity.getString(R.string.error_format), message)).create().show();
        RxFFmpegInvoke.getInstance().exit();
    }
}
