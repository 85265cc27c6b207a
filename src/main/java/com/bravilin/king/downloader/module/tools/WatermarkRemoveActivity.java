/*
 * Lets the user mark a rectangle over an image or a video and removes the watermark inside it with
 * ffmpeg's delogo filter. onCreate reads the action and file from the intent, then shows either a
 * crop view over the decoded image or an ExoPlayer view with a crop overlay and a thumbnail strip.
 * A click on the action button checks login, shows a progress dialog and runs imageRemoveTask or
 * videoRemoveTask. Each task maps the crop rectangle into source pixels, runs ffmpeg and opens
 * PreviewActivity on the result, and the preview's result decides allowExit. For videos the button
 * stays disabled until thumbnailTask has produced the strip after the player first becomes ready.
 */
package com.bravilin.king.downloader.module.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.ui.bundle.cropper.CropImageView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.module.login.LoginActivity;

import com.jakewharton.rxbinding2.view.RxView;
import app.media.download.core.util.MediaFileUtils;
import lib.common.app.base.utils.ExtensionUtils;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.AlertDialogBuilder;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WatermarkRemoveActivity extends EditBaseActivity {
    public static final String TAG = WatermarkRemoveActivity.class.getSimpleName();
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_FILE = "file";
    public static final String ACTION_IMAGE_WATERMARK_REMOVE = "action_image_watermark_remove";
    public static final String ACTION_VIDEO_WATERMARK_REMOVE = "action_video_watermark_remove";
    /**
     * Minimum gap in pixels kept between the delogo box and every edge of the frame. The field is
     * static and mutable, so it is shared by every instance.
     */
    public static int minMargin = 1;
    /**
     * Holds one of the two ACTION_ constants once prepareSourceFile has succeeded; every switch
     * and equals on it relies on that check.
     */
    public String action;
    /**
     * May be replaced by a cached copy when the original path contains a space, so ffmpeg always
     * receives this field rather than the intent's path.
     */
    public File sourceFile;
    /**
     * Overwritten by each removal run and registered for deletion when the VM exits; its path is
     * what the preview activity receives.
     */
    public File outputFile;
    public CropImageView cropView;
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ThumbPlayerControllerView thumbController;
    public TextView actionButton;
    /**
     * Kept so that onResume can prepare the player again with the same source.
     */
    public ProgressiveMediaSource mediaSource;
    /**
     * Created on each action click and dismissed by whichever ffmpeg callback ends the run.
     */
    public LoadingDialog progressDialog;

    public Runnable imageRemoveTask = new Runnable() {
        @Override
        public void run() {
            // The bitmap is decoded only to learn the image's full pixel size for scaling the crop
            // rectangle.
            Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
            outputFile = new File(getExternalCacheDir(), sourceFile.getName());
            outputFile.deleteOnExit();
            Rect crop = cropView.getCropRect();
            Rect whole = cropView.getWholeImageRect();
            // Maps the crop rectangle from crop-view coordinates to image pixels by its share of
            // the whole image rect. With a 500-wide whole rect, crop left 100 and crop width 50 on
            // a 1000-pixel image, x becomes 200 and w becomes 100.
            int w = (int) (crop.width() * 1F / whole.width() * bitmap.getWidth()), h = (int) (crop.height() * 1F / whole.height() * bitmap.getHeight());
            int x = (int) (crop.left * 1F / whole.width() * bitmap.getWidth()), y = (int) (crop.top * 1F / whole.height() * bitmap.getHeight());
            // The clamps keep the box at least minMargin inside each edge. For example, x 950 and
            // w 100 on a 1000-wide image shrink w to 1000 - 950 - 1 = 49.
            if (x < minMargin) {
                x = minMargin;
            }
            if (y < minMargin) {
                y = minMargin;
            }
            if (x + w > bitmap.getWidth() - minMargin) {
                w = bitmap.getWidth() - x - minMargin;
            }
            if (y + h > bitmap.getHeight() - minMargin) {
                h = bitmap.getHeight() - y - minMargin;
            }
            String command = String.format("ffmpeg -i %s -vf delogo=x=%s:y=%s:w=%s:h=%s:show=0 -y %s", sourceFile.getAbsolutePath(), x, y, w, h, outputFile.getAbsolutePath());
            // Each space-separated token becomes one ffmpeg argument, and -y lets ffmpeg overwrite
            // an output left by an earlier run.
            String[] commands = command.split(" ");
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Intent intent = new Intent(WatermarkRemoveActivity.this, PreviewActivity.class);
                            intent.putExtra(EXTRA_FILE, outputFile.getAbsolutePath());
                            // The preview action mirrors the current action, so PreviewActivity
                            // shows the result as a video or as an image.
                            intent.putExtra(EXTRA_ACTION, action.equals(ACTION_VIDEO_WATERMARK_REMOVE) ? "action_video_preview" : "action_image_preview");
                            // The result comes back to onActivityResult under the inherited
                            // previewRequestCode.
                            startActivityForResult(intent, previewRequestCode);
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(WatermarkRemoveActivity.this).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(WatermarkRemoveActivity.this).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    public Runnable videoRemoveTask = new Runnable() {
        @Override
        public void run() {
            // Without a known video format there is no frame size to scale to, so the run stops
            // and the dialog opened by onActionClick is dismissed.
            Format format = player.getVideoFormat();
            if (format == null) {
                progressDialog.dismiss();
                Toast.makeText(WatermarkRemoveActivity.this, getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            outputFile = new File(getExternalCacheDir(), sourceFile.getName());
            outputFile.deleteOnExit();
            Rect crop = cropView.getCropRect();
            Rect whole = cropView.getWholeImageRect();
            // Uses the upright size that matches the player and crop overlay; a 1920x1080 stream
            // with rotation 270 gives 1080 wide and 1920 high.
            int width = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.height : format.width;
            int height = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.width : format.height;

            // Same proportional mapping and minMargin clamping as imageRemoveTask, but scaled to
            // the video frame instead of a decoded bitmap.
            int w = (int) (crop.width() * 1F / whole.width() * width), h = (int) (crop.height() * 1F / whole.height() * height);
            int x = (int) (crop.left * 1F / whole.width() * width), y = (int) (crop.top * 1F / whole.height() * height);
            if (x < minMargin) {
                x = minMargin;
            }
            if (y < minMargin) {
                y = minMargin;
            }
            if (x + w > width - minMargin) {
                w = width - x - minMargin;
            }
            if (y + h > height - minMargin) {
                h = height - y - minMargin;
            }

            // The command is built from separate arguments, so the source and output paths each
            // stay one token whatever characters they contain.
            String[] commands = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-vf")
                    .append(String.format("delogo=x=%s:y=%s:w=%s:h=%s:show=0", x, y, w, h))
                    .append(outputFile.getAbsolutePath())
                    .build();
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Intent intent = new Intent(WatermarkRemoveActivity.this, PreviewActivity.class);
                            intent.putExtra(EXTRA_FILE, outputFile.getAbsolutePath());
                            intent.putExtra(EXTRA_ACTION, action.equals(ACTION_VIDEO_WATERMARK_REMOVE) ? "action_video_preview" : "action_image_preview");
                            startActivityForResult(intent, previewRequestCode);
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(WatermarkRemoveActivity.this).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(WatermarkRemoveActivity.this).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };
    /**
     * Shared buffer and formatter that ThumbnailRunnable uses to turn seek positions into time
     * strings; Locale.US keeps the digits in ASCII form for ffmpeg.
     */
    public StringBuilder formatBuilder = new StringBuilder();
    public Formatter formatter = new Formatter(formatBuilder, Locale.US);

    private boolean checkLogin() {
        // A null auth context counts as logged out. The dialog offers the login screen and this
        // click is dropped, so the user must press the action button again after logging in.
        if (KingApp.SharedInstance().getAuthContext() == null) {
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("您还未登录，登录后即可免费去水印~")
                    .setPositiveButton("立即登录", v -> startActivityForResult(new Intent(WatermarkRemoveActivity.this, LoginActivity.class), 1))
                    .setNegativeButton("取消", null)
                    .show();
            return false;
        }
        return true;
    }

    private boolean isImageAction() {
        return ACTION_IMAGE_WATERMARK_REMOVE.equals(action);
    }

    private boolean isVideoAction() {
        return ACTION_VIDEO_WATERMARK_REMOVE.equals(action);
    }

    private boolean prepareSourceFile() {
        // Returns false with sourceFile still unset when the extras are missing, the action is
        // neither known constant, or the file path is empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }
        action = bundle.getString(EXTRA_ACTION);

        if (!ACTION_IMAGE_WATERMARK_REMOVE.equals(action) && !ACTION_VIDEO_WATERMARK_REMOVE.equals(action)) {
            return false;
        }
        String file = bundle.getString(EXTRA_FILE);
        if (TextUtils.isEmpty(file)) {
            return false;
        }
        sourceFile = new File(file);
        // Paths containing spaces are copied aside because the ffmpeg command is split on spaces
        if (sourceFile.getAbsolutePath().contains(" ")) {
            // The copy goes into an origin folder of the external cache, named from the source
            // path, so opening the same file again reuses the existing copy instead of copying it
            // again.
            File copyFile = new File(getExternalCacheDir() + "/origin/", MediaFileUtils.filenameGenerate(sourceFile.getAbsolutePath(), ExtensionUtils.getExtension(sourceFile.getName())));
            try {
                copyFile.getParentFile().mkdirs();
                if (copyFile.exists()) {
                    sourceFile = copyFile;
                } else {
                    MediaFileUtils.copy(sourceFile, copyFile);
                    sourceFile = copyFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_file_cannot_read), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    private void setupActionButton(TextView button) {
        // throttleFirst passes only the first click in each one-second window, so a double tap
        // starts one removal, not two.
        RxView.clicks(button)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object o) {
                        onActionClick(button);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // A video removal waits for the thumbnails: its button starts disabled and the thumbnail
        // code enables it, while an image can be processed at once. This sets the actionButton
        // field rather than the parameter, so the field must be assigned before this call.
        switch (action) {
            case ACTION_VIDEO_WATERMARK_REMOVE:
                button.setText(getString(R.string.preview));
                actionButton.setEnabled(false);
                break;
            case ACTION_IMAGE_WATERMARK_REMOVE:
                button.setText(getString(R.string.preview));
                actionButton.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void setupCropView() {
        if (!isImageAction()) {
            return;
        }
        // The image is shown directly in the crop view, so the crop rect and whole image rect are
        // measured against the image itself.
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        cropView.setVisibility(View.VISIBLE);
        cropView.setImageBitmap(bitmap);
        cropView.setAutoZoomEnabled(false);
        cropView.setBackgroundColor(Color.TRANSPARENT);
        cropView.setOverlayShadowReverse(true);
        cropView.setMinCropResultSize(0, 0);
    }

    private void initPlayer() {
        if (!isVideoAction()) {
            return;
        }

        playerView.setVisibility(View.VISIBLE);
        thumbController.setVisibility(View.VISIBLE);
        // The player is built only for the video action, so it stays null for images and every
        // lifecycle method checks for that.
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setKeepContentOnPlayerReset(true);
        // Produces DataSource instances through which media data is loaded.
        DefaultBandwidthMeter meter = new DefaultBandwidthMeter.Builder(this).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)), meter);

        Uri uri = Uri.fromFile(sourceFile);

        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        player.prepare(mediaSource);
        playerView.setPlayer(player);
        thumbController.setPlayer(player);
        playerView.setUseController(false);
        player.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        playerView.setControllerShowTimeoutMs(60 * 60 * 1000);

        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
                // Each real surface size places a blank bitmap of that size in the crop view. The
                // crop rect and whole image rect are then in surface coordinates, which
                // videoRemoveTask scales to frame pixels.
                if (width > 0) {
                    if (cropView == null) {
                        return;
                    }
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    cropView.setImageBitmap(bitmap);
                }
            }
        });
        player.addListener(new Player.EventListener() {
            // Marks the first change to STATE_READY. onResume prepares the player again, and
            // without this flag each new ready state would start another thumbnail job.
            public boolean started = false;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (!started && playbackState == Player.STATE_READY) {
                    started = true;
                    // The thumbnail job reads the video format and duration, which the player
                    // reports once it is ready.
                    runOnUiThread(thumbnailTask);

                    Format format = player.getVideoFormat();
                    int width = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.height : format.width;
                    int height = format.rotationDegrees == 90 || format.rotationDegrees == 270 ? format.width : format.height;
                    float ratio = width * 1F / height;
                    float pW = 0f, pH = 0f;
                    if (ratio > 1) {
                        pW = playerView.getWidth();
                        pH = playerView.getWidth() / ratio;
                    } else {
                        pH = playerView.getHeight();
                        pW = playerView.getHeight() * ratio;
                    }
                    if (ACTION_VIDEO_WATERMARK_REMOVE.equals(action)) {
                        cropView.setAutoZoomEnabled(false);
                        cropView.setBackgroundColor(Color.TRANSPARENT);
                        cropView.setOverlayShadowReverse(true);
                        cropView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_remove);
        // On failure an error dialog is shown and setup stops, so no toolbar, button, views or
        // player are wired.
        if (!prepareSourceFile()) {
            new AlertDialog
                    .Builder(this)
                    .setMessage(getString(R.string.error_file_cannot_read))
                    .create()
                    .show();
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        TextView title = findViewById(R.id.tv_title);
        switch (action) {
            case ACTION_IMAGE_WATERMARK_REMOVE:
                title.setText(getText(R.string.remove_image_watermark));
                break;
            case ACTION_VIDEO_WATERMARK_REMOVE:
                title.setText(getText(R.string.remove_video_watermark));
                break;
        }

        // Must be assigned before setupActionButton, which enables or disables the button through
        // this field.
        actionButton = findViewById(R.id.btn_action);
        setupActionButton(actionButton);

        cropView = findViewById(R.id.image_crop);

        playerView = findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        thumbController = findViewById(R.id.thumb_controller);

        // initPlayer and setupCropView each return early unless their action matches, so only one
        // of them does any work.
        initPlayer();
        setupCropView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != player) {
            player.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != player) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != player) {
            // Prepares the same source again with position and state reset, then seeks to the
            // start, so returning to the screen replays from the beginning. The started flag keeps
            // this from triggering a new thumbnail job.
            player.prepare(mediaSource, true, true);
            player.seekTo(0);
        }
    }

    public void onActionClick(View view) {
        if (!checkLogin()) {
            return;
        }
        if (null == sourceFile || !sourceFile.exists()) {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog text depends on the action, and the player is paused so playback does not
        // continue behind the dialog.
        progressDialog = new LoadingDialog(this, getString(ACTION_VIDEO_WATERMARK_REMOVE.equals(action) ? R.string.video_converting_tip : R.string.image_converting_tip)).show();
        if (null != player) {
            player.setPlayWhenReady(false);
        }
        // Clicks arrive on the main thread, so runOnUiThread runs the chosen task right away
        // rather than posting it.
        switch (action) {
            case ACTION_IMAGE_WATERMARK_REMOVE:
                runOnUiThread(imageRemoveTask);
                break;
            case ACTION_VIDEO_WATERMARK_REMOVE:
                runOnUiThread(videoRemoveTask);
                break;
        }
    }

    /**
     * Created during construction with this activity. ThumbnailRunnable only stores the reference
     * at that point, so the views are not touched until run is called.
     */
    public Runnable thumbnailTask = new ThumbnailRunnable(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // allowExit, which is inherited, becomes true only when the preview returns RESULT_OK with
        // a true "saved" extra. Other request codes, such as the login screen's 1, leave it
        // unchanged.
        if (Activity.RESULT_OK == resultCode && previewRequestCode == requestCode) {
            allowExit = (null != data && data.getBooleanExtra("saved", false));
        }
    }
}
