/*
 * Shows a local video on a SurfaceView through an injected player service and offers six tagged
 * ratio options plus play, seek and confirm controls. onCreate gets the player, reads the media
 * extra, inflates the layout, wires every listener and then loads the media URI into the player.
 * The SurfaceHolder callbacks give the SurfaceView to the player while the surface exists and
 * detach it when the surface is destroyed. onPause, onResume and onDestroy keep the player in step
 * with the lifecycle. onDestroy also cleans up the shared RxFFmpegInvoke instance.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

import java.util.ArrayList;
import java.util.Iterator;

import king.AppComponent;
import king.BitmapViewUtils;
import king.BaseView;
import king.DependencyInjector;
import king.ExtractCallback;
import king.LocalMedia;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResultCallback;
import king.VideoDimensionCropBinding;
import king.VideoDimensionCropClickListener;
import king.VideoDimensionCropCompanion;

import king.ProgressSeekListener;
import king.PlayerViewsListener;
import king.ResourceLoaderFactoryProvider;
import king.LocalMediaUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import kotlin.jvm.internal.Intrinsics;

/**
 * 裁剪视频画面尺寸
 */
public final class VideoDimensionCropActivity extends AppCompatActivity implements SurfaceHolder.Callback, BaseView {

    public static final VideoDimensionCropCompanion Companion = new VideoDimensionCropCompanion(null);

    /**
     * Set at the very start of onCreate. Every other member reads it through getMediaPlayService,
     * which throws if it is still null.
     */
    public ResourceLoaderFactory mediaPlayService;

    public VideoDimensionCropBinding binding;

    /**
     * Holds the option views in the order onCreate adds them, so each view's index here equals its
     * Integer tag. The capacity of 5 is only a starting size: six views are added and the list
     * grows.
     */
    public final ArrayList ratioViews = new ArrayList(5);

    public LocalMedia localMedia;

    /**
     * Registered in onCreate with a ResultCallback bound to this activity.
     */
    public ActivityResultLauncher<Intent> resultLauncher;

    /**
     * Derived from the media extra in onCreate and passed to the player's load call at the end of
     * onCreate.
     */
    public Uri mediaUri;

    public VideoDimensionCropActivity() {
        super();
    }

    @Override
    public final void showDialog(String s, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, s, callback);
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Assigned before super.onCreate and before the extra check. Even when the screen finishes
        // early, onDestroy can then reach the player through getMediaPlayService instead of
        // throwing.
        this.mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(bundle);

        final Intent intent = this.getIntent();
        final LocalMedia extra = (LocalMedia) intent.getParcelableExtra("COMMON_LOCAL_MEDIA_EXTRA");
        // Without the media extra, the screen closes, with no layout set, binding left null and no
        // surface callback registered.
        if (extra == null) {
            finish();
            return;
        }
        this.localMedia = extra;

        this.mediaUri = LocalMediaUtils.getUri(extra);

        final VideoDimensionCropBinding inflate = VideoDimensionCropBinding.inflate(this.getLayoutInflater());
        this.setContentView(inflate.root);
        this.binding = inflate;

        final ImageView ivBack = this.binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        this.binding.toolbar.tvTitle.setText(this.getString(R.string.vdc_title));

        // activity注册结果回调
        this.resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this, 7));

        VideoDimensionCropBinding viewBinding = this.binding;

        // The int given to VideoDimensionCropClickListener picks its role on this screen: 0 for
        // confirm, 1 for play and 2 for the ratio options.
        viewBinding.btnConfirm.setOnClickListener(new VideoDimensionCropClickListener(this, 0));

        // Player callbacks are routed to a listener that holds the surface view, the seek bar and
        // the play button.
        BitmapViewUtils.setPlayerListener(this.getMediaPlayService(), new PlayerViewsListener(this.binding.surfaceView, this.binding.seekBar, this.binding.btnPlay));

        // Registering this activity as the holder callback is what later gives the surface to the
        // player. Without it, the player never receives the SurfaceView.
        this.binding.surfaceView.getHolder().addCallback(this);

        // Seek bar changes go to a listener bound to the same player service.
        this.binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this.getMediaPlayService()));

        this.binding.btnPlay.setOnClickListener(new VideoDimensionCropClickListener(this, 1));

        final ArrayList views = this.ratioViews;
        // custom
        final TextView tvCustom = this.binding.tvVdcCustom;
        Intrinsics.checkNotNullExpressionValue(tvCustom, "binding.tvVdcCustom");
        views.add(tvCustom);

        // 1:1
        final TextView tv11 = this.binding.tvVdc11;
        Intrinsics.checkNotNullExpressionValue(tv11, "binding.tvVdc11");
        views.add(tv11);

        // 3:4
        final TextView tv34 = this.binding.tvVdc34;
        Intrinsics.checkNotNullExpressionValue(tv34, "binding.tvVdc34");
        views.add(tv34);

        // 4:3
        final TextView tv43 = this.binding.tvVdc43;
        Intrinsics.checkNotNullExpressionValue(tv43, "binding.tvVdc43");
        views.add(tv43);

        // 9:16
        final TextView tv916 = this.binding.tvVdc916;
        Intrinsics.checkNotNullExpressionValue(tv916, "binding.tvVdc916");
        views.add(tv916);

        // 16:9
        final TextView tv169 = this.binding.tvVdc169;
        Intrinsics.checkNotNullExpressionValue(tv169, "binding.tvVdc169");
        views.add(tv169);

        // Tags 0 to 5 match each view's position in ratioViews. For example, tvVdc43 sits at index
        // 3 and gets tag 3, so a click handler can map the tapped view to an option by its tag.
        this.binding.tvVdcCustom.setTag(Integer.valueOf(0));
        this.binding.tvVdc11.setTag(Integer.valueOf(1));
        this.binding.tvVdc34.setTag(Integer.valueOf(2));
        this.binding.tvVdc43.setTag(Integer.valueOf(3));
        this.binding.tvVdc916.setTag(Integer.valueOf(4));
        this.binding.tvVdc169.setTag(Integer.valueOf(5));

        // All six option views share listener role 2, and the tapped view tells them apart.
        Iterator iterator = views.iterator();
        while (iterator.hasNext()) {
            final TextView tv = (TextView) iterator.next();
            tv.setOnClickListener(new VideoDimensionCropClickListener(this, 2));
        }

        // default select
        ((TextView) views.get(0)).setSelected(true);

        // Loading is the last step, after the surface callback and every listener are in place.
        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final Uri uri = this.mediaUri;
        // mediaUri was just set from the extra, so this throws only if LocalMediaUtils.getUri
        // returned null.
        if (uri == null) {
            Intrinsics.throwUninitializedPropertyAccessException("uri");
            throw null;
        }
        ((ResourceLoader) mediaPlayService).load(this, uri);

    }

    @Override
    public final void showToast(String s) {

        BitmapViewUtils.showToast(this, s);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on any format or size change and gives the same SurfaceView to the player again,
        // exactly as surfaceCreated does.
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoDimensionCropBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        final ResourceLoaderFactory mediaPlayService = this.getMediaPlayService();
        final VideoDimensionCropBinding viewBinding = this.binding;
        final SurfaceView surfaceView = viewBinding.surfaceView;
        ((ResourceLoader) mediaPlayService).setSurfaceView(surfaceView);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {

        // Passing null detaches the surface from the player once the SurfaceView's surface is
        // gone.
        ResourceLoader resourceLoader = (ResourceLoader) this.getMediaPlayService();
        resourceLoader.setSurfaceView(null);
    }

    @Override
    public final void onDestroy() {

        // Runs on every destroy, including after the early finish in onCreate. binding is not
        // touched here, so a null binding does no harm.
        super.onDestroy();
        ((ResourceLoader) this.getMediaPlayService()).release();
        // RxFFmpegInvoke is reached through its shared instance, and onClean is called before
        // exit.
        RxFFmpegInvoke.getInstance().onClean();

        RxFFmpegInvoke.getInstance().exit();
    }

    @Override
    public final void onPause() {

        super.onPause();
        // Pauses only if the player reports it is playing, so an idle player is left as it is.
        if (((ResourceLoader) this.getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) this.getMediaPlayService()).pause();
        }

    }

    @Override
    public final void onResume() {

        super.onResume();
        ResourceLoaderFactory resourceLoader = this.getMediaPlayService();
        // Seeks to one unit before the current position, floored at zero. A position of 5000 gives
        // seekTo(4999), while 0 gives -1, which the next line raises to 0. The second seekTo
        // argument is false here.
        long position = ((ResourceLoader) this.getMediaPlayService()).getCurrentPosition() - 1;

        if (position < 0) position = 0;

        ((ResourceLoader) resourceLoader).seekTo(position, false);

    }

    /**
     * Returns the injected player. If onCreate has not yet assigned it, this throws
     * UninitializedPropertyAccessException naming the field.
     */
    public final ResourceLoaderFactory getMediaPlayService() {

        ResourceLoaderFactory resourceLoaderFactory = this.mediaPlayService;
        if (resourceLoaderFactory != null) {
            return resourceLoaderFactory;
        }

        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }
}
