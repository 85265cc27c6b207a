/*
 * Shows a local video on a SurfaceView and lets the user pick a time range with a range selector
 * before confirming. The operation type read from the intent is one of three values. onCreate gets
 * the injected player and requires both the media extra and an operation type of 1, 2 or 3. It
 * then picks the title, duration prefix and hint strings for that type, wires the range selector
 * and confirm listeners, and loads the media URI last. Surface callbacks attach the SurfaceView to
 * the player and detach it on destroy. onPause, onResume and onDestroy keep the player and the
 * shared RxFFmpegInvoke instance in step with the lifecycle.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import king.VideoDurationSelectionClickListener;
import king.AppComponent;
import king.BitmapViewUtils;
import king.BaseView;
import king.DependencyInjector;
import king.ExtractCallback;
import king.LocalMedia;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResultCallback;
import king.StringFormatter;
import king.VideoDurationSelectionBinding;
import king.VideoDurationSelectionCompanion;
import king.VideoDurationSelectionRangeListener;

import king.PlayerViewsListener;
import king.ResourceLoaderFactoryProvider;
import king.LocalMediaUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;

/**
 * 选择视频时长
 */
public final class VideoDurationSelectionActivity extends AppCompatActivity implements SurfaceHolder.Callback, BaseView {

    public static final VideoDurationSelectionCompanion Companion = new VideoDurationSelectionCompanion(null);

    public ResourceLoaderFactory mediaPlayService;

    public VideoDurationSelectionBinding binding;

    /**
     * Operation type read from OPERATE_TYPE_EXTRA, 1 when the extra is absent. onCreate finishes
     * for anything but 1, 2 or 3, and each string switch below throws IllegalArgumentException for
     * other values.
     */
    public int operateType = 1;

    public LocalMedia localMedia;

    public ActivityResultLauncher<Intent> resultLauncher;

    public Uri mediaUri;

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

    public VideoDurationSelectionActivity() {
        super();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Set before both early-finish checks, so onDestroy, which calls getMediaPlayService,
        // still works after either one.
        this.mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(bundle);

        final Intent intent = this.getIntent();
        final LocalMedia extra = (LocalMedia) intent.getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");

        // Without the media extra, the screen closes, with no layout, binding null and no listeners
        // attached.
        if (extra == null) {
            finish();
            return;
        }

        this.localMedia = extra;

        this.mediaUri = LocalMediaUtils.getUri(extra);

        // An out-of-range value such as 4 finishes the screen here. At that point localMedia and
        // mediaUri are already set, but no layout has been inflated.
        final int type = intent.getIntExtra("OPERATE_TYPE_EXTRA", 1);
        this.operateType = type;
        if (type != 1 && type != 2 && type != 3) {
            this.finish();
            return;
        }

        final VideoDurationSelectionBinding inflate = VideoDurationSelectionBinding.inflate(this.getLayoutInflater());
        this.setContentView(inflate.root);
        this.binding = inflate;

        final ImageView ivBack = this.binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        final String title;
        // Types 1, 2 and 3 pick the vc, v2g and ae title strings. After the check above,
        // operateType is one of these, so onCreate does not reach the default throw.
        switch (this.operateType) {
            case 1:
                title = this.getString(R.string.vc_title);
                break;
            case 2:
                title = this.getString(R.string.v2g_title);
                break;
            case 3:
                title = this.getString(R.string.ae_title);
                break;
            default:
                throw new IllegalArgumentException(StringFormatter.concatInt("check mOperateType -> ", this.operateType));
        }
        this.binding.toolbar.tvTitle.setText(title);

        // activity注册结果回调
        this.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 8));

        // Only the surface view is given to the player listener. The seek bar and play button
        // slots are null on this screen.
        BitmapViewUtils.setPlayerListener(this.getMediaPlayService(), new PlayerViewsListener(this.binding.surfaceView, null, null));

        // Registering this callback is what later gives the surface to the player.
        this.binding.surfaceView.getHolder().addCallback(this);

        final String durationPrefix;
        switch (this.operateType) {
            case 1:
                // Each prefix string is joined with a single space through StringFormatter.concat.
                durationPrefix = StringFormatter.concat(this.getString(R.string.vc_duration_prefix), " ");
                break;
            case 2:
                durationPrefix = StringFormatter.concat(this.getString(R.string.v2g_duration_prefix), " ");
                break;
            case 3:
                durationPrefix = StringFormatter.concat(this.getString(R.string.ae_duration_prefix), " ");
                break;
            default:
                throw new IllegalArgumentException(StringFormatter.concatInt("check mOperateType -> ", this.operateType));
        }
        this.binding.tvDurationPrefix.setText(durationPrefix);

        final String operateHint;
        // Uses the same type-to-string mapping as the title and prefix switches, here for the hint
        // text.
        switch (this.operateType) {
            case 1:
                operateHint = this.getString(R.string.vc_operate_hint);
                break;
            case 2:
                operateHint = this.getString(R.string.v2g_operate_hint);
                break;
            case 3:
                operateHint = this.getString(R.string.ae_operate_hint);
                break;
            default:
                throw new IllegalArgumentException(StringFormatter.concatInt("check mOperateType -> ", this.operateType));
        }
        this.binding.tvOperateHint.setText(operateHint);

        // Range changes on the selector go to a listener bound to this activity.
        this.binding.rangeSelector.setListener(new VideoDurationSelectionRangeListener(this));

        // Confirm uses VideoDurationSelectionClickListener with role 7.
        this.binding.btnConfirm.setOnClickListener(new VideoDurationSelectionClickListener(this, 7));

        // Loading is the last step, after the surface callback and the listeners are registered.
        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final Uri mediaUri = this.mediaUri;
        // mediaUri was set from the extra above, so this throws only if LocalMediaUtils.getUri
        // returned null.
        if (mediaUri == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uri");
            throw null;
        }

        ((ResourceLoader) mediaPlayService).load(this, mediaUri);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Gives the same SurfaceView to the player again on each format or size change, matching
        // surfaceCreated.
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoDurationSelectionBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoDurationSelectionBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

        // Detaches the surface so the player no longer holds it after the surface is destroyed.
        ResourceLoader resourceLoader = (ResourceLoader) this.getMediaPlayService();
        resourceLoader.setSurfaceView(null);
    }

    @Override
    public final void onDestroy() {

        // Also runs after an early finish. It touches only the player and RxFFmpegInvoke, never
        // binding.
        super.onDestroy();
        ((ResourceLoader) this.getMediaPlayService()).release();
        RxFFmpegInvoke.getInstance().onClean();

        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public final void onPause() {

        super.onPause();
        ResourceLoader resourceLoader = (ResourceLoader) this.getMediaPlayService();
        // Pauses only while the player reports it is playing.
        if (resourceLoader.isPlaying()) {
            ((ResourceLoader) this.getMediaPlayService()).pause();
        }
    }

    @Override
    public final void onResume() {

        super.onResume();
        ResourceLoaderFactory resourceLoader = this.getMediaPlayService();
        // Seeks one unit back from the current position, floored at zero: 3000 gives 2999 and 0
        // gives 0. Unlike the crop and erase screens, the second seekTo argument here is true.
        long position = ((ResourceLoader) this.getMediaPlayService()).getCurrentPosition() - 1;

        if (position < 0) position = 0;

        ((ResourceLoader) resourceLoader).seekTo(position, true);
    }
}
