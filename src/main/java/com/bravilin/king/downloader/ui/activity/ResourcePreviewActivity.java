/*
 * Shows one image or video, taken from the "media_extra" intent extra, and lets the user play,
 * mute, save, share or inspect it. onCreate sets the player service, the download service, the
 * media item and the layout, so it must run before any other member. For videos it hands the URL
 * and headers to a ResourceLoader and wires a surface, seek bar, play and mute controls;
 * fitVideoAspect later resizes the surface to fit the video. Images go through Glide into the
 * image view. Clicks are routed through onClick. The player is paused in onPause and released in
 * onDestroy.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.LifecycleOwnerKt;
import com.bravilin.king.downloader.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Ref.ObjectRef;

import king.AppComponent;
import king.BackgroundExecutor;
import king.BaseView;
import king.BitmapViewUtils;
import king.DateUtils;
import king.CopySourceLinkListener;
import king.SourceInfoDialog;
import king.DownloadProgressListener;
import king.DownloadTips;
import king.ExtractCallback;
import king.SaveResourceCallback;
import king.DependencyInjector;
import kotlin.jvm.internal.Intrinsics;
import king.MediaDownloadService;
import king.MediaDownloadServiceImpl;
import king.ShareLinkCallback;
import king.PlayerEventObserver;
import king.ProgressDialogHelper;
import king.RequestDownloadAction;
import king.ResourceDetail;
import king.ResourceItem;
import king.ResourceItemCompanion;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.ResourcePreviewBinding;
import king.ResourcePreviewCompanion;
import king.SaveMediaCallback;
import king.SaveMediaTask;
import king.SeekBarListener;
import king.StringUtils;
import king.SurfaceCallback;

/**
 * 资源预览 [图片/视频]
 */
public final class ResourcePreviewActivity extends AppCompatActivity implements BaseView, View.OnClickListener {

    public static final ResourcePreviewCompanion Companion = new ResourcePreviewCompanion(null);

    /**
     * Set in onCreate only once the item is known to be an image or a video; until then it is
     * null.
     */
    public ResourcePreviewBinding binding;

    /**
     * Assigned before super.onCreate, so it is set even when onCreate returns early; read through
     * getMediaPlayService and cast to ResourceLoader at every use.
     */
    public ResourceLoaderFactory mediaPlayService;

    public MediaDownloadService mediaDownloadService;

    /**
     * The previewed item from the intent extra; onClick and saveMediaToAlbum read its detail URL.
     */
    public ResourceItem media;

    /**
     * Shrinks the surface along one axis so the video keeps its height-to-width ratio inside the
     * current surface bounds. Example: a 1920x1080 video gives 1080/1920 = 0.5625; a surface 1080
     * wide and 1920 high gives about 1.78, so the ratio is smaller and the height becomes 1080 *
     * 0.5625 = 607. When both ratios are equal the size is left as it is, but the surface is still
     * made visible.
     */
    public static final void fitVideoAspect(final ResourcePreviewActivity resourcePreviewActivity) {
        // The height is cast to float before dividing, so the ratio is not cut down by integer
        // division.
        final float videoRatio = (float) ((ResourceLoader) resourcePreviewActivity.getMediaPlayService()).getVideoHeight() /
                ((ResourceLoader) resourcePreviewActivity.getMediaPlayService()).getVideoWidth();
        final float surfaceRatio = (float) resourcePreviewActivity.binding.surfaceView.getHeight() / resourcePreviewActivity.binding.surfaceView.getWidth();
        final ViewGroup.LayoutParams layoutParams = resourcePreviewActivity.binding.surfaceView.getLayoutParams();
        if (videoRatio > surfaceRatio) {
            // The video is relatively taller than the surface, so the full height is kept and the
            // width is narrowed to height / ratio.
            layoutParams.width = (int) (resourcePreviewActivity.binding.surfaceView.getHeight() / videoRatio);
        } else if (videoRatio < surfaceRatio) {
            layoutParams.height = (int) (resourcePreviewActivity.binding.surfaceView.getWidth() * videoRatio);
        }
        resourcePreviewActivity.binding.surfaceView.setLayoutParams(layoutParams);
        resourcePreviewActivity.binding.surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a saving dialog, picks a file name and hands the path to a SaveMediaTask on the
     * background executor. The callback receives the activity and the chosen name.
     */
    public static final void saveMediaToAlbum(final ResourcePreviewActivity resourcePreviewActivity, final String path) {
        resourcePreviewActivity.showDialog(resourcePreviewActivity.getString(R.string.common_saving), null);
        String name = null;
        final ResourceDetail detail = resourcePreviewActivity.media.detail;
        if (detail != null) {
            final String url = detail.url;
            if (url != null) {
                name = BitmapViewUtils.getFileName(url);
            }
        }
        String fileName;
        // A name from the detail URL is cut to at most 60 characters: a 75-character name keeps
        // its first 60, and "a.jpg" stays as it is.
        if (name != null && name.length() != 0) {
            final int length = name.length();
            fileName = name.substring(0, length > 60 ? 60 : length);
        } else {
            // Used when the item has no detail, the detail has no URL, or no name came out of it;
            // the name is then a fixed bracketed prefix followed by the current timestamp.
            fileName = StringUtils.format("[图片]%s", StringUtils.timestamp(DateUtils.now()));
        }
        final SaveMediaCallback callback = new SaveMediaCallback(resourcePreviewActivity, fileName);
        BackgroundExecutor.executor().execute(new SaveMediaTask(path, 6, callback));
    }

    /**
     * Starts a download unless the same URLs are already in progress, in which case only a tip is
     * shown. The listener and dialog holders are filled only when a dialog is shown, and both are
     * passed to the RequestDownloadAction launched on the activity's lifecycle scope.
     */
    public final void downloadMedia(String[] urls, String fileName, String title, boolean silent, Map headers, String source, ArrayList items) {
        if (((MediaDownloadServiceImpl) mediaDownloadService).isDownloading(urls)) {
            DownloadTips.showAlreadyDownloading(this);
        } else {
            // ObjectRef holders let the action receive references whose element stays null when no
            // dialog was created.
            ObjectRef progressListener = new ObjectRef();
            ObjectRef progressDialog = new ObjectRef();
            if (!silent) {
                // A progress dialog is only shown while fewer than 5 downloads are queued
                if (((MediaDownloadServiceImpl) mediaDownloadService).tasks.size() < 5) {
                    ProgressDialogHelper dialogHelper = new ProgressDialogHelper(this);
                    progressListener.element = new DownloadProgressListener(dialogHelper, this);
                    progressDialog.element = dialogHelper;
                } else {
                    DownloadTips.showAddedToQueue(this);
                }
            } else {
                DownloadTips.showAddedToQueue(this);
            }
            BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), null,
                    new RequestDownloadAction(this, urls, fileName, title, silent, headers, source, items, progressListener, progressDialog, null), 3);
        }
    }

    /**
     * Returns the service or throws Kotlin's uninitialized-property exception; the call always
     * throws, so the trailing return is never reached.
     */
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
    public final void showToast(final String message) {
        BitmapViewUtils.showToast(this, message);
    }

    @Override
    public void onClick(final View view) {
        // Views are matched with Intrinsics.areEqual, a null-safe equals, against each bound
        // control in turn.
        if (Intrinsics.areEqual(view, this.binding.btnPlay)) {
            if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
                ((ResourceLoader) getMediaPlayService()).pause();
            }
            else {
                ((ResourceLoader) getMediaPlayService()).play();
            }
        }
        else if (Intrinsics.areEqual(view, this.binding.btnShare)) {
            // Sharing and saving both ask for a permission first; the work itself is carried by
            // the callback passed in.
            BitmapViewUtils.requestPermission(new ShareLinkCallback(this), this);
        }
        else if (Intrinsics.areEqual(view, this.binding.btnInfo)) {
            final SourceInfoDialog dialogHelper = new SourceInfoDialog(this);
            final TextView messageView = dialogHelper.binding.messageView;
            final ResourceDetail detail = this.media.detail;
            // With no detail the dialog text is set to null; the copy listener is attached before
            // the dialog is shown.
            messageView.setText((detail == null) ? null : detail.url);
            dialogHelper.listener = new CopySourceLinkListener(this);
            dialogHelper.dialog.show();
        }
        else if (Intrinsics.areEqual(view, this.binding.cbMute)) {
            // the box has already changed its state: the player follows it
            ((ResourceLoader) getMediaPlayService()).setVolume(this.binding.cbMute.isChecked() ? 0f : 1f);
        }
        else if (Intrinsics.areEqual(view, this.binding.btnSave)) {
            BitmapViewUtils.requestPermission(new SaveResourceCallback(this), this);
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        // Both services come from the dependency component before super.onCreate runs.
        final AppComponent component = (AppComponent) DependencyInjector.component();
        this.mediaPlayService = ResourceLoaderFactoryProvider.provide(component.appModule);
        this.mediaDownloadService = (MediaDownloadService) component.mediaDownloadServiceProvider.get();
        super.onCreate(bundle);

        final ResourceItem resourceItem = (ResourceItem) this.getIntent().getParcelableExtra("media_extra");
        if (resourceItem == null) {
            return;
        }
        this.media = resourceItem;
        // Items of any type other than "image" or "video" return here with no layout set, so
        // binding stays null.
        if (!Intrinsics.areEqual(resourceItem.getType(), "image")) {
            if (!Intrinsics.areEqual(this.media.getType(), "video")) {
                return;
            }
        }
        ResourcePreviewBinding inflate = ResourcePreviewBinding.inflate(this.getLayoutInflater());
        this.setContentView(inflate.root);
        this.binding = inflate;

        final ImageView ivBack = this.binding.toolbar.ivBack;
        BitmapViewUtils.setupBackButton(ivBack);
        this.binding.toolbar.tvTitle.setText(this.getString(Intrinsics.areEqual(this.media.getType(), "video") ? R.string.rp_title_video : R.string.rp_title_image));
        if (Intrinsics.areEqual(this.media.getType(), "video")) {
            // These video controls are shown only for the video type.
            this.binding.seekBar.setVisibility(View.VISIBLE);
            this.binding.tvTimeCurrent.setVisibility(View.VISIBLE);
            this.binding.tvTimeTotal.setVisibility(View.VISIBLE);
            this.binding.btnPlay.setVisibility(View.VISIBLE);
            this.binding.cbMute.setVisibility(View.VISIBLE);
            this.binding.btnSave.setVisibility(View.VISIBLE);
            // The player listener and the surface callback are registered before load() is called.
            BitmapViewUtils.setPlayerListener(getMediaPlayService(), new PlayerEventObserver(this));
            this.binding.surfaceView.getHolder().addCallback(new SurfaceCallback(this));
            this.binding.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            this.binding.btnPlay.setOnClickListener(this);
            final String url = this.media.getUrl();
            // A video item without a URL throws here, before load.
            Intrinsics.checkNotNull(url);
            final Map headers = this.media.getHeaders();
            ((ResourceLoader) getMediaPlayService()).load(this, url, headers);
            this.binding.cbMute.setOnClickListener(this);
            this.binding.btnSave.setOnClickListener(this);
        }
        else {
            this.binding.imageView.setVisibility(View.VISIBLE);
            // Images are loaded through Glide straight into the image view. The play and mute
            // controls stay as the layout defines them; save puts the image in the gallery.
            RequestManager requestManager = Glide.with(this.binding.imageView);
            RequestBuilder requestBuilder = requestManager.load(ResourceItemCompanion.toUrl(this.media));
            requestBuilder.into(this.binding.imageView);
            this.binding.btnSave.setVisibility(View.VISIBLE);
            this.binding.btnSave.setOnClickListener(this);
        }
        // The info button is shown and made clickable only when the detail URL is non-null and
        // non-empty.
        final ResourceDetail detail = this.media.detail;
        String url;
        if (detail != null) {
            url = detail.url;
        }
        else {
            url = null;
        }
        if (url != null && url.length() != 0) {
            this.binding.btnInfo.setVisibility(View.VISIBLE);
            this.binding.btnInfo.setOnClickListener(this);
        }
        this.binding.btnShare.setOnClickListener(this);
    }

    @Override
    public final void onDestroy() {
        // The player is released after the framework's own teardown has run.
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing here stops playback when the screen leaves the foreground; a player that is not
        // playing is left alone.
        if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) getMediaPlayService()).pause();
        }
    }

    @Override
    public final void showDialog(final String message, final ExtractCallback extractCallback) {
        // Loading dialog display and dismissal are delegated to BitmapViewUtils, with an optional
        // ExtractCallback.
        BitmapViewUtils.showLoading(this, message, extractCallback);
    }

    @Override
    public final void onBackRequested() {
        BitmapViewUtils.hideLoading(this);
    }
}
