/*
 * Shows a local media item passed in the intent, plays it through the shared loader, and straight
 * away starts background work on it on the IO dispatcher. onCreate resolves the item's Uri and
 * registers a picker result callback. It then inflates and wires the surface, seek bar and four
 * buttons, loads the Uri, launches LoadMediaInfoTask and calls startModifyMd5. Both tasks run in
 * the lifecycle scope, so they are cancelled when the activity is destroyed. onDestroy also
 * releases the loader and cleans up and exits the RxFFmpeg instance.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.LifecycleOwnerKt;
import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.io.File;

import kotlinx.coroutines.Dispatchers;

import king.AppComponent;
import king.BaseActivityDelegate;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.ExtractCallback;
import king.LoadMediaInfoTask;
import king.LocalMedia;
import king.ModifyClickListener;
import king.ModifyMd5Binding;
import king.ModifyMd5Companion;
import king.ModifyMd5Task;
import king.PickMediaContract;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.ResultCallback;

import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.PlayerViewsListener;
import king.LocalMediaUtils;
import androidx.activity.result.ActivityResultLauncher;
import kotlin.jvm.internal.Intrinsics;

public final class ModifyMD5Activity extends AppCompatActivity implements BaseActivityDelegate {

    public static final ModifyMd5Companion Companion = new ModifyMd5Companion(null);
    public ResourceLoaderFactory mediaPlayService;
    /**
     * The launcher is registered in onCreate, as the Activity Result API requires before the
     * activity starts, and delivers results to ResultCallback with index 5.
     */
    public ActivityResultLauncher<String> filePickerLauncher;
    public LocalMedia localMedia;
    public Uri uri;
    public int mode;
    public File outputFile;
    public ModifyMd5Binding binding;

    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory resourceLoaderFactory = mediaPlayService;
        if (resourceLoaderFactory != null) {
            return resourceLoaderFactory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    public final void startModifyMd5() {
        // The loading dialog goes up with no callback before the task is launched on the IO
        // dispatcher.
        showExtractDialog(getString(R.string.common_loading), null);
        BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), new ModifyMd5Task(this, null), 2);
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate and before the early finish, so onPause and onDestroy
        // can always call the getter.
        mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(savedInstanceState);
        LocalMedia media = (LocalMedia) getIntent().getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");
        // Without the extra, the screen closes before any content view is set.
        if (media == null) {
            finish();
            return;
        }
        localMedia = media;
        uri = LocalMediaUtils.getUri(media);
        PickMediaContract contract = new PickMediaContract();
        // Registration has to happen during creation; registering later, after the activity has
        // started, throws.
        filePickerLauncher = registerForActivityResult(contract, new ResultCallback(this, 5));
        ModifyMd5Binding modifyBinding = ModifyMd5Binding.inflate(getLayoutInflater());
        setContentView(modifyBinding.root);
        this.binding = modifyBinding;
        ImageView ivBack = modifyBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);
        binding.toolbar.tvTitle.setText(getString(R.string.mm_title));
        BitmapViewUtils.setPlayerListener(getMediaPlayService(), new PlayerViewsListener(binding.surfaceView, binding.seekBar, binding.playButton));
        binding.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding.surfaceView));
        binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(getMediaPlayService()));
        // The int argument tells the pick, play, save and share buttons apart within the shared
        // ModifyClickListener.
        binding.pickButton.setOnClickListener(new ModifyClickListener(this, 0));
        binding.playButton.setOnClickListener(new ModifyClickListener(this, 1));
        binding.saveButton.setOnClickListener(new ModifyClickListener(this, 2));
        binding.shareButton.setOnClickListener(new ModifyClickListener(this, 3));
        // setFlags replaces the paint's existing flags with anti-aliasing and strike-through,
        // rather than adding to them.
        binding.tvAction.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);

        ResourceLoaderFactory resourceLoaderFactory = getMediaPlayService();
        Uri mediaUri = this.uri;
        // The Uri comes from LocalMediaUtils.getUri; if it is null, the throw below happens after
        // all views are already wired.
        if (mediaUri != null) {
            ((ResourceLoader) resourceLoaderFactory).load(this, mediaUri);
            // The info task and the MD5 task are launched one after the other on IO, and nothing
            // here orders the two coroutines against each other.
            BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), new LoadMediaInfoTask(this, null), 2);
            startModifyMd5();
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("uri");
            throw null;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
        // The cleanup runs even when onCreate finished early, because it goes through the RxFFmpeg
        // singleton and not through any field.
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
    public final void showToast(String text) {
        BitmapViewUtils.showToast(this, text);
    }

    @Override
    public final void showExtractDialog(String text, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, text, callback);
    }

    @Override
    public final void onUnsupportedAction() {
        // throw null raises a NullPointerException, so every call to this method throws.
        throw null;
    }
}
