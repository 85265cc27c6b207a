/*
 * Previews a local video passed in the launching intent, with four mode tabs plus play and confirm
 * buttons. onCreate gets the player service and reads the media and its Uri. It then registers a
 * result launcher, inflates the layout, connects the service to the surface, progress bar and play
 * button, and finally loads the video. Every button and tab click goes to
 * VideoMirrorClickListener, and the number passed with the activity tells the cases apart.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;

import king.ActivityVideoMirrorBinding;
import king.AppComponent;
import king.BitmapViewUtils;
import king.BaseView;
import king.DependencyInjector;
import king.ExtractCallback;
import king.LocalMedia;
import king.LocalMediaUtils;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.VideoMirrorActivityCompanion;
import king.VideoMirrorClickListener;

import king.ResultCallback;
import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.PlayerViewsListener;
import king.ResourceLoaderFactoryProvider;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Intent;
import kotlin.jvm.internal.Intrinsics;

public final class VideoMirrorActivity extends AppCompatActivity implements BaseView {
    public static final VideoMirrorActivityCompanion Companion = new VideoMirrorActivityCompanion(null);
    public ActivityVideoMirrorBinding binding;
    public LocalMedia localMedia;
    public ActivityResultLauncher<Intent> launcher;
    public Uri uri;
    public ResourceLoaderFactory mediaPlayService;
    /**
     * Filled in onCreate with the four mode views in order, so index 0 is the view tagged 1; the
     * capacity of 4 matches that count.
     */
    public final ArrayList<TextView> tabs = new ArrayList<>(4);

    /**
     * Returns the service, or throws Kotlin's UninitializedPropertyAccessException naming the
     * field when onCreate has not yet assigned it; that helper always throws, so the throw null
     * after it is never reached.
     */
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
        // Assigned before the intent is checked, so onDestroy, which also runs after the early
        // finish below, gets a service instead of an exception.
        mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);

        super.onCreate(bundle);


        LocalMedia localMedia =
                getIntent().getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");
        // Without the media extra the screen closes: no layout is set and nothing is prepared, but the service above
        // is already assigned.
        if (localMedia == null) {
            finish();
            return;
        }
        this.localMedia = localMedia;
        this.uri = LocalMediaUtils.getUri(localMedia);

        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // Registered here because an activity must register result launchers before it is started;
        // the callback is given this activity and the number 10.
        this.launcher = registerForActivityResult(contract, new ResultCallback(this, 10));

        ActivityVideoMirrorBinding binding = ActivityVideoMirrorBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.binding = binding;
        ImageView ivBack = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        binding.toolbar.tvTitle.setText(getString(R.string.vm_title));

        // The service reports playback to these three views; the surface callback and seek
        // listener below are built around the same service instance.
        BitmapViewUtils.setPlayerListener(getMediaPlayService(),
                new PlayerViewsListener(binding.surfaceView, binding.sbProgress, binding.btnPlay));


        binding.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding.surfaceView));

        ProgressSeekListener listener = new ProgressSeekListener(getMediaPlayService());
        binding.sbProgress.setOnSeekBarChangeListener(listener);


        // One listener class serves every click on this screen; its second argument picks the
        // case: 0 for play, 1 for confirm and 2, below, for each mode tab.
        this.binding.btnPlay.setOnClickListener(new VideoMirrorClickListener(this
                , 0));

        this.binding.btnConfirm.setOnClickListener(new VideoMirrorClickListener(this
                , 1));


        // Each mode tab carries its mode number as the view tag
        binding.tvMode1.setTag(1);
        tabs.add(binding.tvMode1);
        binding.tvMode2.setTag(2);
        tabs.add(binding.tvMode2);
        binding.tvMode3.setTag(3);
        tabs.add(binding.tvMode3);
        binding.tvMode4.setTag(4);
        tabs.add(binding.tvMode4);

        for (TextView textView : tabs) {
            textView.setOnClickListener(new VideoMirrorClickListener(this
                    , 2));
        }

        // Marks mode 1 as selected at start, so a mode is chosen before the user taps any tab.
        tabs.get(0).setSelected(true);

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

        // Pauses only while playing, so leaving a paused video makes no extra call.
        if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) getMediaPlayService()).pause();
        }
    }

    @Override
    public final void onResume() {
        // Seeks one position unit back from the current one, clamped at zero: at 5000 it seeks to
        // 4999, and at 0 it stays at 0.
        super.onResume();
        ((ResourceLoader) getMediaPlayService()).seekTo(Math.max(((ResourceLoader) getMediaPlayService()).getCurrentPosition() - 1, 0L), false);
    }

    @Override
    public final void showDialog(String message, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, message, callback);
    }

}
