/*
 * Previews one local video or image file named in the launching Intent and saves it into the
 * user's album on request. onCreate checks the extras, then shows either an ExoPlayer view or a
 * Fresco image view, depending on the action. The save button posts saveTask to a private io
 * HandlerThread, which copies the file (or, from Android R on, hands it to GalleryHelper) and then
 * updates the button, the loading dialog and allowExit on the UI thread. Back returns RESULT_OK
 * with a saved flag and first asks for confirmation if nothing was saved.
 */
package com.bravilin.king.downloader.module.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.DirInfo;
import com.bravilin.king.downloader.bean.MediaType;

import com.jakewharton.rxbinding2.view.RxView;
import app.shared.core.common.util.AlertDialogBuilder;
import app.media.download.core.util.BuildUtils;
import lib.common.app.base.utils.ExtensionUtils;
import app.shared.core.common.util.StoragePathUtils;
import app.media.download.core.util.MediaFileUtils;
import app.media.download.core.util.GalleryHelper;
import app.shared.core.common.util.LoadingDialog;
import app.shared.core.common.util.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class PreviewActivity extends EditBaseActivity {

    public static final String EXTRA_ACTION = "action";

    public static final String EXTRA_FILE = "file";

    public static final String ACTION_VIDEO_PREVIEW = "action_video_preview";

    public static final String ACTION_IMAGE_PREVIEW = "action_image_preview";

    public static final String SAVED = "saved"; // 回调标识

    /**
     * Holds one of the two ACTION_ constants once loadIntentData succeeds; every later branch
     * switches on it.
     */
    public String actionType ;

    public File sourceFile;

    /**
     * Copy destination before Android R. It is set on the io thread before onSaveSuccess reads it
     * on the UI thread.
     */
    public File savedFile;

    public TextView actionButton;

    /**
     * Created anew on each save click and dismissed by whichever save outcome runs.
     */
    public LoadingDialog loadingDialog;


    public PlayerControlView controlView;

    public PlayerView playerView;

    public SimpleDraweeView imageView;

    public SimpleExoPlayer player;


    public HandlerThread ioThread;

    /**
     * Runs saveTask off the UI thread. Its single looper thread handles queued saves one after
     * another.
     */
    public Handler ioHandler;



    /**
     * Returns false for missing extras, an action that matches neither preview constant (a missing
     * one defaults to an empty string), or an empty path. The file's existence is not checked
     * here; saveTask checks it.
     */
    private boolean loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }

        actionType = bundle.getString(EXTRA_ACTION, "");
        if (!ACTION_VIDEO_PREVIEW.equals(actionType) && !ACTION_IMAGE_PREVIEW.equals(actionType)){
            return false;
        }

        String filename = bundle.getString(EXTRA_FILE);
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        sourceFile = new File(filename);

        return true;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // The io thread starts before the intent check, so onDestroy can quit it even after an
        // early return.
        ioThread = new HandlerThread("io");
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());

        // On failure onCreate returns early. Views and player stay null, which is why onDestroy
        // null-checks them; a save from the back dialog then fails in saveTask, with no file.
        if (!loadIntentData()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.error_file_cannot_read))
                    .create().show();
            return;
        }

        imageView = findViewById(R.id.image);
        playerView = findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        controlView = findViewById(R.id.player_control);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        findViewById(R.id.btn_action_back).setOnClickListener(v->onBackPressed());

        TextView title = findViewById(R.id.tv_title);

        switch (actionType) {
            case ACTION_VIDEO_PREVIEW: title.setText(getText(R.string.video_preview)); break;
            case ACTION_IMAGE_PREVIEW: title.setText(getText(R.string.image_preview)); break;
        }

        actionButton = findViewById(R.id.btn_action);

        bindActionButton(actionButton);

        // Both are called, and each returns at once unless actionType matches, so exactly one kind
        // of preview is set up.
        initVideoPlayer();
        showImagePreview();
    }

    private void bindActionButton(final TextView actionButton) {

        // throttleFirst accepts one click and drops further clicks for 500 ms, so a quick double
        // tap posts saveTask once.
        RxView.clicks(actionButton)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Object t) {
                        onActionClick(actionButton);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // ignore
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        switch (actionType) {
            case ACTION_VIDEO_PREVIEW: actionButton.setText(getString(R.string.save)); break;
            case ACTION_IMAGE_PREVIEW: actionButton.setText(getString(R.string.save)); break;
        }
    }

    private void showImagePreview() {

        if (!ACTION_IMAGE_PREVIEW.equals(actionType)) {
            return;
        }

        // Builds a file URI from the absolute path; setAutoPlayAnimations starts animated images
        // without user action.
        Uri uri = new Uri.Builder()
                .scheme("file")
                .path(sourceFile.getAbsolutePath())
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build();

        imageView.setController(controller);
        imageView.setVisibility(View.VISIBLE);
    }

    private void initVideoPlayer() {

        if (!ACTION_VIDEO_PREVIEW.equals(actionType)) {
            return;
        }

        controlView.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);

        // Keeps the last frame on screen while the player is reset.
        playerView.setKeepContentOnPlayerReset(true);

        player = new SimpleExoPlayer.Builder(this).build();


        String userAgent = Util.getUserAgent(this, getString(R.string.app_name));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);

        Uri uri = Uri.fromFile(sourceFile);

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        player.prepare(videoSource);

        playerView.setPlayer(player);

        // The view's built-in controller is turned off; playback controls come from the separate
        // controlView bound to the same player.
        playerView.setUseController(false);

        controlView.setPlayer(player);

        //自动播放
        player.setPlayWhenReady(true);

        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        // 1 * 60 * 60 * 1000 = 3,600,000 ms, that is, one hour.
        playerView.setControllerShowTimeoutMs(1 * 60 * 60 * 1000);

        player.addListener(new Player.EventListener(){
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Toast.makeText(PreviewActivity.this, "视频播放异常:" + error, Toast.LENGTH_SHORT).show();
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // Each resume rewinds to the start. onPause clears playWhenReady and nothing sets it
            // again, so after a return the video waits at the first frame.
            player.seekTo(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both are null-checked because an early return from onCreate skips the player, and image
        // previews never create one.
        if (ioThread != null) {
            ioThread.quit();
        }
        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the UI thread after a successful copy before Android R. Setting allowExit makes
     * later clicks and back stop saving; the button is disabled, the album folder name is shown,
     * and savedFile goes to the video or image insert notifier.
     */
    public void onSaveSuccess() {
        allowExit = true;
        loadingDialog.dismiss();
        actionButton.setText(R.string.save_success);
        actionButton.setClickable(false);
        ToastUtils.shortCenterToast(PreviewActivity.this, (ACTION_VIDEO_PREVIEW.equals(actionType) ? "视频" : "图片") + "已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹");


        if (ACTION_VIDEO_PREVIEW.equals(actionType)) {
            MediaFileUtils.notifyVideoInsert(this, savedFile);
        } else {
            MediaFileUtils.notifyImageInsert(this, savedFile);
        }
    }

    public void onSaveFailure() {
        loadingDialog.dismiss();
        Toast.makeText(PreviewActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
    }


    public Runnable saveTask = new Runnable() {

        @Override
        public void run() {

            // A missing source file ends with the failure toast and leaves allowExit false, so the
            // save can be tried again.
            if (sourceFile == null || !sourceFile.exists()){
                runOnUiThread(()->{
                    loadingDialog.dismiss();
                    Toast.makeText(PreviewActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
                });
            } else if (BuildUtils.IS_ANDROID_R) {
                // From Android R on, the file goes through GalleryHelper.moveFileToCameraDir,
                // which yields a URI or null. savedFile is not set on this path and onSaveSuccess
                // does not run; the UI is updated inline below.
                Uri uri = new GalleryHelper(PreviewActivity.this).moveFileToCameraDir(null, sourceFile, ACTION_VIDEO_PREVIEW.equals(actionType) ? MediaType.VIDEO : MediaType.IMAGE);
                PreviewActivity.this.runOnUiThread(()->{
                    loadingDialog.dismissAllowingStateLoss();
                    if (uri != null) {
                        actionButton.setText(R.string.save_success);
                        actionButton.setClickable(false);
                        allowExit = true;
                    }
                    ToastUtils.shortCenterToast(PreviewActivity.this, uri == null ? "保存失败" : "已保存到相册");
                });
            } else {


                DirInfo dirInfo = StoragePathUtils.getAlbumStoragePath(PreviewActivity.this);

                File dir = new File(dirInfo.getAbsolutePath());

                // The target name comes from MediaFileUtils.filenameGenerate, given the source
                // path and its extension, and sits in the album folder from StoragePathUtils.
                savedFile = new File(dir, MediaFileUtils.filenameGenerate(sourceFile.getAbsolutePath(), ExtensionUtils.getExtension(sourceFile.getName())));


                // An IOException reports failure and returns before success, so allowExit stays
                // false and the user can retry.
                try {
                    MediaFileUtils.copy(sourceFile, savedFile);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    runOnUiThread(()->onSaveFailure());
                    return;
                }

                runOnUiThread(()-> onSaveSuccess());
            }
        }
    };


    public void onActionClick(View actionButton) {

        // After a save, a click only repeats where the file went. Otherwise it shows the loading
        // dialog and queues saveTask.
        if (allowExit) {
            ToastUtils.shortCenterToast(this, "文件已保存至" + StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName() + "文件夹");
        } else {
            // The dialog is assigned before posting, so every outcome of saveTask finds it when it
            // dismisses.
            loadingDialog = new LoadingDialog(this, "文件保存中...").show();
            ioHandler.post(saveTask);
        }
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();

        // The flag is set into the result before any dialog, so every exit path carries it. It
        // holds allowExit at the moment back is pressed, and each later back press sets the result
        // again.
        intent.putExtra(SAVED, allowExit);

        setResult(RESULT_OK, intent);

        if (!allowExit) {
            // Choosing save calls onActionClick with a null view, which it never reads, and leaves
            // the screen open.
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage(getString(R.string.save_notice))
                    .showMessageCenter()
                    .setPositiveButton("保存", v -> onActionClick(null))
                    .setNegativeButton("不保存了", v -> finish()).show();
        } else {
            finish();
        }
    }
}
