/*
 * Plays one media item, taken from a URL with optional request headers or from a content Uri in
 * the launching intent, on a surface view with a seek bar and a play button. onCreate gets the
 * shared loader from the dependency component and reads the extras. It then inflates the layout
 * and wires the player observer, surface callback, seek listener and play toggle to that same
 * loader, and finally calls one of the loader's two load overloads. The static adjustAspectRatio
 * resizes the surface from the loader's video size. onPause pauses the loader and onDestroy
 * releases it, and both call the getter without any guard.
 */
package com.bravilin.king.downloader.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import king.AppComponent;
import king.BaseActivityDelegate;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.ExtractCallback;
import king.IntentExtras;
import king.MediaPlayBinding;
import king.MediaPlayCompanion;
import king.MediaStateObserver;
import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.ToolScreensKt;
import kotlin.jvm.internal.Intrinsics;

public final class MediaPlayActivity extends AppCompatActivity implements BaseActivityDelegate {

    public static final MediaPlayCompanion Companion = new MediaPlayCompanion(null);
    public ObjectAnimator animator;
    public ResourceLoaderFactory mediaPlayService;
    public String mediaType;
    public String mediaUrl;
    public Uri mediaUri;
    /**
     * Raw header map sent with a URL load; it stays null for Uri playback or when the intent
     * carries no headers.
     */
    public Map headers;
    public MediaPlayBinding binding;

    // Fits the surface view to the aspect ratio of the video.
    public static final void adjustAspectRatio(MediaPlayActivity mediaPlayActivity) {
        // The ratio is height over width, so a larger value means a taller video; the float
        // division turns a zero width into Infinity, or NaN when both sizes are zero.
        float videoRatio = ((float) ((ResourceLoader) mediaPlayActivity.getMediaPlayService()).getVideoHeight()) / ((ResourceLoader) mediaPlayActivity.getMediaPlayService()).getVideoWidth();
        MediaPlayBinding mediaPlayBinding = mediaPlayActivity.binding;
        // Every binding read repeats this check, so calling the method before onCreate assigns
        // binding throws UninitializedPropertyAccessException.
        if (mediaPlayBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        float surfaceHeight = (float) mediaPlayBinding.surfaceView.getHeight();
        MediaPlayBinding mediaPlayBinding2 = mediaPlayActivity.binding;
        if (mediaPlayBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        float surfaceRatio = surfaceHeight / ((float) mediaPlayBinding2.surfaceView.getWidth());
        MediaPlayBinding mediaPlayBinding3 = mediaPlayActivity.binding;
        if (mediaPlayBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ViewGroup.LayoutParams layoutParams = mediaPlayBinding3.surfaceView.getLayoutParams();
        // Only one side shrinks: a taller video narrows the surface and a wider one lowers it,
        // while equal ratios (or NaN, which fails both tests) leave the params as they are.
        if (videoRatio > surfaceRatio) {
            MediaPlayBinding mediaPlayBinding4 = mediaPlayActivity.binding;
            if (mediaPlayBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Example: a 1080x1920 portrait video (ratio 1.78) in a 1080x1080 surface (ratio 1.0)
            // gives a width of 1080 / 1.78 ≈ 607.
            layoutParams.width = (int) (((float) mediaPlayBinding4.surfaceView.getHeight()) / videoRatio);
        } else if (videoRatio < surfaceRatio) {
            MediaPlayBinding mediaPlayBinding5 = mediaPlayActivity.binding;
            if (mediaPlayBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Example: a 1920x1080 video (ratio 0.5625) in a 1080x1920 surface (ratio 1.78) gives
            // a height of 1080 * 0.5625 = 607, truncated by the cast.
            layoutParams.height = (int) (((float) mediaPlayBinding5.surfaceView.getWidth()) * videoRatio);
        }
        MediaPlayBinding mediaPlayBinding6 = mediaPlayActivity.binding;
        if (mediaPlayBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The params object is applied back so the size change takes effect, and only after sizing
        // is the surface made visible.
        mediaPlayBinding6.surfaceView.setLayoutParams(layoutParams);
        MediaPlayBinding mediaPlayBinding7 = mediaPlayActivity.binding;
        if (mediaPlayBinding7 != null) {
            mediaPlayBinding7.surfaceView.setVisibility(View.VISIBLE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }

    /**
     * Throws instead of returning null, so any use before onCreate's first line fails at once.
     */
    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory resourceLoaderFactory = mediaPlayService;
        if (resourceLoaderFactory != null) {
            return resourceLoaderFactory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This is assigned before super.onCreate and before any early finish, so onPause and
        // onDestroy can call the getter even when the screen closes at once.
        mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("URL_EXTRA");
        Uri uriExtra = (Uri) getIntent().getParcelableExtra("URI_EXTRA");
        String type = getIntent().getStringExtra("MEDIA_TYPE_EXTRA");
        // && binds tighter than ||, so the screen closes when both URL and Uri are missing, or
        // when the type is missing whatever the source; it then inflates nothing and binding stays
        // null.
        if (TextUtils.isEmpty(url) && uriExtra == null || TextUtils.isEmpty(type)) {
            finish();
        } else {
            // A non-empty URL takes priority, and the Uri is kept only when there is no URL.
            if (!TextUtils.isEmpty(url)) {
                Intrinsics.checkNotNull(url);
                mediaUrl = url;
                // From API 33 the helper reads the header map; older releases read the same extra
                // through getSerializableExtra.
                if (Build.VERSION.SDK_INT >= 33) {
                    headers = (Map) IntentExtras.getHeaderMap(getIntent());
                } else {
                    headers = (Map) getIntent().getSerializableExtra("HEADER_MAP_EXTRA");
                }
            } else {
                if (uriExtra != null) {
                    mediaUri = uriExtra;
                }
            }
            Intrinsics.checkNotNull(type);
            mediaType = type;
            // binding is stored only after setContentView, so the null checks below fail only if
            // inflation threw.
            MediaPlayBinding inflated = MediaPlayBinding.inflate(getLayoutInflater());
            setContentView(inflated.root);
            binding = inflated;

            ImageView view = inflated.toolbar.ivBack;
            Intrinsics.checkNotNullExpressionValue(view, "binding.toolbar.ivBack");
            BitmapViewUtils.setupBackButton(view);

            // The observer gets this activity, and every listener below shares the one loader
            // returned by getMediaPlayService.
            BitmapViewUtils.setPlayerListener(getMediaPlayService(), new MediaStateObserver(this));
            MediaPlayBinding binding2 = binding;
            if (binding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            binding2.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding2.surfaceView));
            MediaPlayBinding binding3 = binding;
            if (binding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ProgressSeekListener listener = new ProgressSeekListener(getMediaPlayService());
            binding3.seekBar.setOnSeekBarChangeListener(listener);
            MediaPlayBinding binding4 = binding;
            if (binding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // The play button toggles playback on the same loader through
            // ToolScreensKt.togglePlay.
            binding4.playButton.setOnClickListener(v -> ToolScreensKt.togglePlay(getMediaPlayService()));
            // This repeats the earlier choice: mediaUrl is set only from a non-empty URL, and
            // otherwise mediaUri is non-null because the early check ruled out both being missing.
            if (!TextUtils.isEmpty(mediaUrl)) {
                ResourceLoaderFactory loader = getMediaPlayService();
                String loadUrl = mediaUrl;
                Intrinsics.checkNotNull(loadUrl);
                ((ResourceLoader) loader).load(this, loadUrl, headers);
            } else {
                ResourceLoaderFactory loader = getMediaPlayService();
                Uri uri = mediaUri;
                Intrinsics.checkNotNull(uri);
                ((ResourceLoader) loader).load(this, uri);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The loader is paused only while it reports playing, so leaving a paused or stopped
        // player makes no extra call.
        if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) getMediaPlayService()).pause();
        }
    }

    @Override
    public final void showToast(String text) {
        // Both dialog helpers receive this activity as their context.
        BitmapViewUtils.showToast(this, text);
    }

    @Override
    public final void showExtractDialog(String text, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, text, callback);
    }
}
