/*
 * Joins the frame images made by the FFmpeg run of ThumbnailTask into one strip when that run
 * ends. It reads thumb0.png onward from the target file's folder, joins them left to right, saves
 * the strip to the target file and gives it to the activity's thumbnail controller. An error shows
 * a dialog. Finish and error both call exit on the shared RxFFmpegInvoke.
 */
package com.bravilin.king.downloader.module.tools;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.bravilin.king.downloader.R;

import app.media.download.core.util.MediaFileUtils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

public class ThumbnailSaveSubscriber extends RxFFmpegSubscriber {

    private final ThumbnailTask thumbnailTask;
    /**
     * The file the strip is saved to; its parent folder also holds the per-frame images.
     */
    private final File file;

    public ThumbnailSaveSubscriber(ThumbnailTask thumbnailTask, File file) {
        this.thumbnailTask = thumbnailTask;
        this.file = file;
    }

    @Override
    public void onFinish() {
        Bitmap bitmap = null;
        try {
            // 合并缩略图
            for (int i = 0; i < thumbnailTask.thumbCount; i++) {
                // A frame that fails to decode comes back null; if the first one does, the next
                // frame starts the strip.
                final Bitmap temp = BitmapFactory.decodeFile(String.format("%s/thumb%s.png", file.getParent(), i));
                if (bitmap == null) {
                    bitmap = temp;
                } else {
                    // The strip is replaced by the merged result, and the joined frame is recycled
                    // at once to free its pixels.
                    bitmap = MediaFileUtils.mergeBitmapLR(bitmap, temp, true);
                    if (temp != null) {
                        temp.recycle();
                    }
                }
            }
            MediaFileUtils.saveBitmap(bitmap, file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The time-clipping screen shows the strip as its clipping view; other actions show it as
        // a plain thumbnail.
        if (thumbnailTask.videoActivity.thumbController != null && bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            if (VideoEditingActivity.ACTION_TIME_CLIPPING.equals(thumbnailTask.videoActivity.action)) {
                thumbnailTask.videoActivity.thumbController.setClippingView(drawable);
            } else {
                thumbnailTask.videoActivity.thumbController.setThumbnail(drawable);
            }
        }
        // This runs even when no strip was built.
        thumbnailTask.videoActivity.actionButton.setEnabled(true);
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
        new AlertDialog.Builder(thumbnailTask.videoActivity).setMessage(String.format(thumbnailTask.videoActivity.getString(R.string.error_format), message)).create().show();
        RxFFmpegInvoke.getInstance().exit();
    }
}
