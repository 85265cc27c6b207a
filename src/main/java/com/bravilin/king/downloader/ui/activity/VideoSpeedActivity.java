/*
 * Previews a local video with a speed bar whose position maps to a playback rate from 0.25x to 4x.
 * onCreate takes the same steps as the other video screens: service, media from the intent, result
 * launcher, layout, player wiring to surface, progress bar and play button, then loading the Uri.
 * getPlaybackSpeedFromProgress turns the bar position into a rate, getSpeedText formats it for the
 * hint line, and the bar's change events go to VideoSpeedRateListener. The lifecycle methods pause
 * on leave, step back one position on return, and release the player and FFmpeg on destroy.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import king.ActivityVideoSpeedBinding;
import king.AppComponent;
import king.BitmapViewUtils;
import king.BaseView;
import king.DependencyInjector;
import king.ExtractCallback;
import king.FormatUtils;
import king.LocalMedia;
import king.LocalMediaUtils;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.VideoSpeedActivityCompanion;
import king.VideoSpeedClickListener;
import king.VideoSpeedRateListener;
import king.ResultCallback;
import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.PlayerViewsListener;
import king.ResourceLoaderFactoryProvider;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Intent;
import kotlin.jvm.internal.Intrinsics;

public final class VideoSpeedActivity extends AppCompatActivity implements BaseView {
    public static final VideoSpeedActivityCompanion Companion = new VideoSpeedActivityCompanion(null);
    public ActivityVideoSpeedBinding binding;
    public LocalMedia localMedia;
    public ActivityResultLauncher<Intent> launcher;
    public Uri uri;
    public ResourceLoaderFactory mediaPlayService;

    // Maps the speed bar position onto 0.25x..4x in four linear segments
    public final double getPlaybackSpeedFromProgress() {
        // Read as a float so the division below is floating point; as an int it would truncate
        // every position but the maximum to 0. A maximum of 0 makes the ratio NaN, which fails
        // every test below and yields NaN.
        float progress = binding.sbSpeed.getProgress();
        double ratio = progress / binding.sbSpeed.getMax();

        double speed;
        // Each quarter of the bar doubles the speed, and the pieces meet at their ends: ratio 0
        // gives 0.25, 0.25 gives 0.5, 0.5 gives 1, 0.75 gives 2, and 1 gives 2 + 0.25 * 8 = 4, so
        // the middle of the bar is normal speed.
        if (ratio > 0.75){
            speed = 2 + (ratio - 0.75) * 8;
        } else if (ratio > 0.5) {
            speed = 1 + (ratio - 0.5) * 4;
        } else if (ratio > 0.25) {
            speed = 0.5 + 2 * (ratio - 0.25);
        } else {
            speed = 0.25 + ratio;
        }


        return speed;
    }



    public final String getSpeedText() {
        double speedFromProgress = getPlaybackSpeedFromProgress();

        // Exact matches happen only at the quarter marks, where the arithmetic above gives exact
        // binary values, and these print as fixed strings. 0.25 and every other speed go through
        // the shared decimal format, which recomputes the speed from the same bar.
        return speedFromProgress == 0.5? "0.5":
                speedFromProgress == 1? "1":
                        speedFromProgress == 2?"2":
                                speedFromProgress == 4?"4":
                                        FormatUtils.getDecimalFormat().format(getPlaybackSpeedFromProgress());
    }


    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory service = mediaPlayService;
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
    public final void showToast(String message) {
        BitmapViewUtils.showToast(this, message);
    }
    @Override
    public final void onCreate(Bundle bundle) {
        // Assigned before the intent is checked, so onDestroy after the early finish still finds a
        // service.
        mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);

        super.onCreate(bundle);


        LocalMedia localMedia =
                getIntent().getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");
        // Without the media extra the screen closes: no layout is set, no listeners are attached and the player is
        // never prepared.
        if (localMedia == null) {
            finish();
            return;
        }
        this.localMedia = localMedia;
        this.uri = LocalMediaUtils.getUri(localMedia);

        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // Launchers must be registered before the activity starts; this screen's callback gets the
        // number 11.
        this.launcher = registerForActivityResult(contract, new ResultCallback(this, 11));

        ActivityVideoSpeedBinding binding = ActivityVideoSpeedBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.binding = binding;
        ImageView ivBack = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        binding.toolbar.tvTitle.setText(getString(R.string.vs_title));

        BitmapViewUtils.setPlayerListener(getMediaPlayService(),
                new PlayerViewsListener(binding.surfaceView, binding.sbProgress, binding.btnPlay));


        binding.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding.surfaceView));

        ProgressSeekListener listener = new ProgressSeekListener(getMediaPlayService());
        binding.sbProgress.setOnSeekBarChangeListener(listener);


        // 0 selects the play case of the shared click listener, and 1 the confirm case.
        this.binding.btnPlay.setOnClickListener(new VideoSpeedClickListener(this
                , 0));

        this.binding.btnConfirm.setOnClickListener(new VideoSpeedClickListener(this
                , 1));

        // Filled from the bar's starting position before its listener is attached, so the hint
        // shows a speed before any drag.
        binding.tvSpeedHint.setText(this.getString(R.string.vs_hint_value, this.getSpeedText()));

        VideoSpeedRateListener progressChanger = new VideoSpeedRateListener(this);
        binding.sbSpeed.setOnSeekBarChangeListener(progressChanger);



        ((ResourceLoader) getMediaPlayService()).load(this, uri);
    }





    @Override
    public final void onDestroy() {
        // Releases the player, then clears and exits the shared RxFFmpegInvoke instance.
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) getMediaPlayService()).pause();
        }
    }

    @Override
    public final void onResume() {
        // Then seeks one unit back from the current position, never below 0: 2000 becomes 1999,
        // and 0 stays 0.
        super.onResume();
        ((ResourceLoader) getMediaPlayService()).seekTo(Math.max(((ResourceLoader) getMediaPlayService()).getCurrentPosition() - 1, 0L), false);
    }

    @Override
    public final void showDialog(String message, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, message, callback);
    }

}
