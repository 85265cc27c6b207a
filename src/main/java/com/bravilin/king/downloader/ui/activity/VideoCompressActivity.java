/*
 * Previews a local video and starts its compression. onCreate needs the "COMMON_LOCAL_MEDIA_EXTRA"
 * item and finishes at once without it. Otherwise it resolves the item's URI, registers a result
 * launcher and wires the surface, seek bar and play button to the player. It gives the play
 * button, the compress button and three tagged tabs a VideoCompressClickListener, then loads the
 * URI. The player is paused in onPause and moved back to its position in onResume. In onDestroy
 * the player is released and RxFFmpegInvoke is cleaned and exited.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;

import king.AppComponent;
import king.BaseView;
import king.BitmapViewUtils;
import king.ExtractCallback;
import king.DependencyInjector;
import king.LocalMedia;
import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.VideoCompressClickListener;
import king.VideoCompressBinding;
import king.VideoCompressCompanion;
import king.ResultCallback;
import king.PlayerViewsListener;
import king.LocalMediaUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import android.content.Intent;
import kotlin.jvm.internal.Intrinsics;

public final class VideoCompressActivity extends AppCompatActivity implements BaseView {

    public static final VideoCompressCompanion Companion = new VideoCompressCompanion(null);

    /**
     * Assigned before super.onCreate, so it exists even when onCreate finishes early.
     */
    public ResourceLoaderFactory mediaPlayService;

    public LocalMedia localMedia;
    public ActivityResultLauncher<Intent> pickLauncher;
    public Uri uri;

    public VideoCompressBinding binding;

    /**
     * Holds the three tab views in the order tab1, tab2, tab3.
     */
    public final ArrayList tabViews = new ArrayList<>(4);

    public final ResourceLoaderFactory getMediaPlayService() {
        final ResourceLoaderFactory mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        return null;
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showToast(final String s) {
        BitmapViewUtils.showToast(this, s);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        // The player service is taken from the dependency component before super.onCreate.
        this.mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(bundle);

        final LocalMedia localMedia = (LocalMedia) this.getIntent().getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");
        // Without the local media extra the screen closes: no layout is set, and binding stays null.
        if (localMedia == null) {
            finish();
            return;
        }
        this.localMedia = localMedia;
        this.uri = LocalMediaUtils.getUri(localMedia);
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // AndroidX requires result launchers to be registered before the activity starts, which
        // registering in onCreate meets.
        this.pickLauncher = registerForActivityResult(contract, new ResultCallback(this, 6));
        VideoCompressBinding inflate = VideoCompressBinding.inflate(this.getLayoutInflater());
        this.setContentView(inflate.root);
        this.binding = inflate;

        final ImageView ivBack = this.binding.toolbar.ivBack;
        BitmapViewUtils.setupBackButton(ivBack);
        this.binding.toolbar.tvTitle.setText(this.getString(R.string.v_compress_title));
        BitmapViewUtils.setPlayerListener(getMediaPlayService(), new PlayerViewsListener(binding.surfaceView, binding.seekBar, binding.btnPlay));
        this.binding.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding.surfaceView));
        this.binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(getMediaPlayService()));
        this.binding.btnPlay.setOnClickListener(new VideoCompressClickListener(this, 0));
        this.binding.btnCompress.setOnClickListener(new VideoCompressClickListener(this, 1));
        ArrayList list = this.tabViews;
        TextView tab1 = this.binding.tab1;
        // Tabs carry the tags 1, 2 and 3, and tab1 starts selected.
        tab1.setTag(1);
        tab1.setSelected(true);
        list.add(tab1);
        View tab2 = this.binding.tab2;
        tab2.setTag(2);
        list.add(tab2);
        View tab3 = this.binding.tab3;
        tab3.setTag(3);
        list.add(tab3);
        // All three tabs share listener index 2; they differ only in their tags.
        for (TextView tab : (ArrayList<TextView>) list) {
            tab.setOnClickListener(new VideoCompressClickListener(this, 2));
        }
        ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        ((ResourceLoader) mediaPlayService).load(this, this.uri);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) this.getMediaPlayService()).release();
        // The shared RxFFmpegInvoke instance is cleaned and then exited after the player is
        // released.
        RxFFmpegInvoke.getInstance().onClean();
        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground; a paused player is not touched.
        if (((ResourceLoader) this.getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) this.getMediaPlayService()).pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();

        // Seeks one millisecond before the current position, so the paused place is kept: 5000
        // gives 4999, and 0 gives -1, which is clamped to 0.
        final long position = ((ResourceLoader) this.getMediaPlayService()).getCurrentPosition() - 1L;
        // Clamping keeps the seek target from going below zero.
        final long clamped = position < 0L ? 0L : position;
        ((ResourceLoader) mediaPlayService).seekTo(clamped, false);
    }

    @Override
    public final void showDialog(final String s, final ExtractCallback extractCallback) {
        BitmapViewUtils.showLoading(this, s, extractCallback);
    }
}
