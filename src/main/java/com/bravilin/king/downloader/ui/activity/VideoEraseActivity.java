/*
 * Plays a local video on a SurfaceView alongside a timeline view and an erase-area view, with
 * confirm and play buttons. onCreate gets the injected player and requires the media extra. It
 * then wires the confirm, play, selection, timeline scroll and cancel-touch listeners, writes the
 * player's progress listener and interval directly, and loads the media URI. fitVideoAspectRatio
 * shrinks the SurfaceView's layout so it keeps the video's height-to-width ratio. wasPlaying
 * carries playback state from onPause to onResume, so playback restarts only if this screen paused
 * it.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import king.AppComponent;
import king.BitmapViewUtils;
import king.BaseView;
import king.DependencyInjector;
import king.ExtractCallback;
import king.LocalMedia;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResultCallback;
import king.VideoEraseBinding;
import king.VideoEraseClickListener;
import king.VideoEraseCompanion;
import king.VideoEraseProgressListener;
import king.VideoEraseScrollListener;
import king.VideoEraseSelectionListener;
import king.VideoEraseTouchCancelListener;

import king.ResourceLoaderFactoryProvider;
import king.LocalMediaUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;

/**
 * 擦除视频画面
 */
public final class VideoEraseActivity extends AppCompatActivity implements SurfaceHolder.Callback, BaseView {

    public static final VideoEraseCompanion Companion = new VideoEraseCompanion(null);

    public ResourceLoaderFactory mediaPlayService;

    public VideoEraseBinding binding;

    /**
     * Given to the player as its progress interval. At 16 ms that is 1000 / 16 = 62.5 intervals
     * per second.
     */
    public final long frameIntervalMs = 16;

    /**
     * True only between an onPause that paused a playing video and the next onResume, which clears
     * it and calls play.
     */
    public boolean wasPlaying = false;

    public LocalMedia localMedia;

    public ActivityResultLauncher<Intent> resultLauncher;

    public Uri mediaUri;

    public VideoEraseActivity() {
        super();
    }

    /**
     * Returns the injected player, throwing UninitializedPropertyAccessException if onCreate has
     * not assigned it yet.
     */
    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory service = this.mediaPlayService;
        if (service != null) {
            return service;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showDialog(String s, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, s, callback);
    }

    @Override
    public final void showToast(String s) {
        BitmapViewUtils.showToast(this, s);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Assigned before the extra check so onDestroy can still release the player after an early
        // finish.
        this.mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(bundle);

        final Intent intent = this.getIntent();
        final LocalMedia localMedia = (LocalMedia) intent.getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");

        // Without the media extra, the screen closes, with no layout, binding null and no listeners
        // attached.
        if (localMedia == null) {
            finish();
            return;
        }

        this.localMedia = localMedia;

        this.mediaUri = LocalMediaUtils.getUri(localMedia);

        // binding stays null when the early finish above runs, which is why onDestroy checks it
        // before use.
        this.binding = VideoEraseBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.root);

        final ImageView ivBack = this.binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        this.binding.toolbar.tvTitle.setText(this.getString(R.string.ve_title));

        // activity注册结果回调
        this.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 9));
        // VideoEraseClickListener role 0 handles confirm and role 1 handles the play button.
        this.binding.btnConfirm.setOnClickListener(new VideoEraseClickListener(this, 0));

        this.binding.surfaceView.getHolder().addCallback(this);

        // Selection changes from the erase-area view go to a listener bound to this activity.
        this.binding.eraseAreaView.setListener(new VideoEraseSelectionListener(this));

        this.binding.btnPlay.setOnClickListener(new VideoEraseClickListener(this, 1));

        ResourceLoaderFactory resourceLoaderFactory = this.getMediaPlayService();
        final VideoEraseProgressListener progressListener = new VideoEraseProgressListener(this);
        final ResourceLoader resourceLoader = (ResourceLoader) resourceLoaderFactory;
        // Unlike the other two screens, the progress listener and its interval are written
        // straight onto the player's fields, before load is called.
        resourceLoader.progressListener = progressListener;
        resourceLoader.progressIntervalMs = this.frameIntervalMs;

        // Timeline scrolling and the user's cancelled touches each go to their own listener bound
        // to this activity.
        this.binding.timelineView.setOnScrollChangeListener(new VideoEraseScrollListener(this));

        this.binding.timelineView.setOnUserCancelTouchListener(new VideoEraseTouchCancelListener(this));

        final ResourceLoaderFactory playService = this.getMediaPlayService();
        final Uri mediaUri = this.mediaUri;
        // mediaUri was set from the extra above, so this throws only if LocalMediaUtils.getUri
        // returned null.
        if (mediaUri == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uri");
            throw null;
        }
        ((ResourceLoader) playService).load(this, mediaUri);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Gives the same SurfaceView to the player again on each format or size change, matching
        // surfaceCreated.
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoEraseBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoEraseBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

        ((ResourceLoader) this.getMediaPlayService()).setSurfaceView(null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) this.getMediaPlayService()).release();
        // binding is null when onCreate finished early, so the holder callback is removed only
        // when it was actually added.
        VideoEraseBinding viewBinding = this.binding;
        if (viewBinding != null) {
            viewBinding.surfaceView.getHolder().removeCallback(this);
        }

        // The shared RxFFmpegInvoke instance is cleaned and then exited on every destroy.
        RxFFmpegInvoke.getInstance().onClean();

        RxFFmpegInvoke.getInstance().exit();
    }

    // 暂停视频将wasPlaying设为true
    @Override
    public final void onPause() {

        super.onPause();
        ResourceLoader resourceLoader = (ResourceLoader) this.getMediaPlayService();
        // If the player is idle, wasPlaying keeps its value, which is false after any onResume.
        if (resourceLoader.isPlaying()) {
            ((ResourceLoader) this.getMediaPlayService()).pause();
            this.wasPlaying = true;
        }
    }

    @Override
    public final void onResume() {

        super.onResume();
        // Restarts playback only when onPause paused it. The flag is cleared first, so a later
        // resume without a pause does not play again.
        if (this.wasPlaying) {
            this.wasPlaying = false;
            ((ResourceLoader) this.getMediaPlayService()).play();
        }

        ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        // Then seeks one unit back from the current position, floored at zero, with false as the
        // second argument.
        long position = ((ResourceLoader) this.getMediaPlayService()).getCurrentPosition() - 1;

        if (position < 0) position = 0;

        ((ResourceLoader) mediaPlayService).seekTo(position, false);
    }

    // Shrinks the surface so that it keeps the video's aspect ratio
    public static final void fitVideoAspectRatio(VideoEraseActivity instance) {

        // Both ratios are height over width as floats. For example, a 1920x1080 video gives 1080 /
        // 1920 = 0.5625.
        float videoRatio =
                (float) ((ResourceLoader) instance.getMediaPlayService()).getVideoHeight()
                        / ((ResourceLoader) instance.getMediaPlayService()).getVideoWidth();
        VideoEraseBinding viewBinding = instance.binding;
        float surfaceRatio = (float) viewBinding.surfaceView.getHeight() / viewBinding.surfaceView.getWidth();

        final ViewGroup.LayoutParams layoutParams = viewBinding.surfaceView.getLayoutParams();

        // When the video is taller than the surface, the width shrinks and the height is kept. A
        // 720x1280 video (1.778) in a 1080x1500 surface (1.389) gets width 1500 / 1.778 ≈ 843.
        if (videoRatio > surfaceRatio) {
            float surfaceHeight = viewBinding.surfaceView.getHeight();

            layoutParams.width = (int) (surfaceHeight / videoRatio);
        } else if (videoRatio < surfaceRatio) {
            float surfaceWidth = viewBinding.surfaceView.getWidth();

            layoutParams.height = (int) (surfaceWidth * videoRatio);
        }

        // Applied even when the ratios are equal, in which case the params are unchanged.
        viewBinding.surfaceView.setLayoutParams(layoutParams);
    }

}
