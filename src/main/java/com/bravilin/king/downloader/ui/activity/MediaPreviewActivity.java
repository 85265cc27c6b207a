/*
 * Previews a local file given by path, either as an image through Glide or as audio or video
 * through the shared loader, and manages leaving the screen with an optional save prompt. onCreate
 * reads the path and type extras and opens a FileInputStream on the path, finishing if that fails.
 * It then inflates the layout, wires the toolbar, action, play and close buttons through indexed
 * PreviewClickListener instances, and routes back presses to BackPressCallback. confirmExit either
 * finishes at once when saved is true or shows a discard/save dialog. checkVipStatus picks between
 * a hint dialog and the VIP dialog from the user model and the session's last check time.
 * onDestroy releases the loader and then closes the stream.
 */
package com.bravilin.king.downloader.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bravilin.king.downloader.R;

import java.io.File;
import java.io.FileInputStream;

import king.AppComponent;
import king.BackPressCallback;
import king.BaseActivityDelegate;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.DialogDiscardListener;
import king.DialogHintBinding;
import king.ExtractCallback;
import king.ExtractClipboardDialog;
import king.HintDialog;
import king.HintDialogListener;
import king.PlayerViewsListener;
import king.PreviewSurfaceCallback;
import king.ProgressSeekListener;
import king.MediaPreviewBinding;
import king.MediaPreviewCompanion;
import king.PreviewClickListener;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.ToolExtras;
import king.UserSession;
import king.UserSessionHolder;
import king.UserViewModel;
import king.VipCheckCallback;

import kotlin.jvm.internal.Intrinsics;

public final class MediaPreviewActivity extends AppCompatActivity implements BaseActivityDelegate {

    public static final MediaPreviewCompanion Companion = new MediaPreviewCompanion(null);
    public ObjectAnimator animator;
    public ResourceLoaderFactory mediaPlayService;
    public MediaPreviewBinding binding;
    /**
     * The stream is opened on videoFilePath in onCreate and closed in onDestroy; it stays null if
     * opening failed or the extras were missing.
     */
    public FileInputStream videoFileIS;
    public String videoFilePath;
    public String mediaType;
    public UserViewModel userViewModel;
    /**
     * When true, confirmExit finishes without showing the save dialog.
     */
    public boolean saved;

    // Fits the surface view to the aspect ratio of the video.
    public static final void adjustAspectRatio(MediaPreviewActivity mediaPreviewActivity) {
        // The height-over-width comparison is the same as in MediaPlayActivity.adjustAspectRatio:
        // a taller video narrows the surface, a wider one lowers it, and equal ratios leave it
        // unchanged.
        float videoRatio = ((float) ((ResourceLoader) mediaPreviewActivity.getMediaPlayService()).getVideoHeight()) / ((ResourceLoader) mediaPreviewActivity.getMediaPlayService()).getVideoWidth();
        MediaPreviewBinding mediaPreviewBinding = mediaPreviewActivity.binding;
        if (mediaPreviewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        float surfaceHeight = (float) mediaPreviewBinding.surfaceView.getHeight();
        MediaPreviewBinding mediaPreviewBinding2 = mediaPreviewActivity.binding;
        if (mediaPreviewBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        float surfaceRatio = surfaceHeight / ((float) mediaPreviewBinding2.surfaceView.getWidth());
        MediaPreviewBinding mediaPreviewBinding3 = mediaPreviewActivity.binding;
        if (mediaPreviewBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ViewGroup.LayoutParams layoutParams = mediaPreviewBinding3.surfaceView.getLayoutParams();
        if (videoRatio > surfaceRatio) {
            MediaPreviewBinding mediaPreviewBinding4 = mediaPreviewActivity.binding;
            if (mediaPreviewBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Example: a 720x1280 video (ratio 1.78) in a 1080x1600 surface (ratio 1.48) gives a
            // width of 1600 / 1.78 ≈ 900.
            layoutParams.width = (int) (((float) mediaPreviewBinding4.surfaceView.getHeight()) / videoRatio);
        } else if (videoRatio < surfaceRatio) {
            MediaPreviewBinding mediaPreviewBinding5 = mediaPreviewActivity.binding;
            if (mediaPreviewBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            layoutParams.height = (int) (((float) mediaPreviewBinding5.surfaceView.getWidth()) * videoRatio);
        }
        MediaPreviewBinding mediaPreviewBinding6 = mediaPreviewActivity.binding;
        if (mediaPreviewBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // The params are applied before the surface is shown, so it first appears at the fitted
        // size.
        mediaPreviewBinding6.surfaceView.setLayoutParams(layoutParams);
        MediaPreviewBinding mediaPreviewBinding7 = mediaPreviewActivity.binding;
        if (mediaPreviewBinding7 != null) {
            mediaPreviewBinding7.surfaceView.setVisibility(View.VISIBLE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        // The cast to T is erased at run time, so th is thrown unchanged; the RuntimeException
        // return type only lets callers write throw rethrowUnchecked(...).
        throw (T) th;
    }

    public final void checkVipStatus() {
        // This only evaluates the holder instance; the last check time is read from
        // UserSession.getInstance().
        UserSessionHolder.INSTANCE.getClass();
        long lastCheckTime = UserSession.getInstance().getLastCheckTime();
        UserViewModel userViewModel = this.userViewModel;
        if (userViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
            throw null;
        }
        // 86400000 ms is one day
        if (!userViewModel.isVip() && lastCheckTime + 86400000L >= System.currentTimeMillis()) {
            // Reached for a non-VIP user whose last check is at most one day old: a check 10 hours
            // ago shows this hint, while a check 30 hours ago, like any VIP user, falls through to
            // the VIP dialog.
            HintDialog hintDialog = new HintDialog(this);
            String string = getString(R.string.join_vip_title_1);
            ((DialogHintBinding) hintDialog.binding).tvTitle.setText(string);
            // The hint dialog's listener holds this activity, and the early return skips the VIP
            // dialog.
            hintDialog.listener = new HintDialogListener(this);
            hintDialog.show();
            return;
        }
        // Reached by every VIP user and by non-VIP users whose last check is more than a day old.
        BitmapViewUtils.showVipDialog(new VipCheckCallback(this), this);
    }

    /**
     * Throws instead of returning null; onCreate assigns the field before anything else that needs
     * it.
     */
    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory resourceLoaderFactory = mediaPlayService;
        if (resourceLoaderFactory != null) {
            return resourceLoaderFactory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    /**
     * When saved is set, the screen leaves at once and sets RESULT_SAVED only if leaveTool is
     * true. Otherwise the discard/save dialog decides, and leaveTool is handed on to
     * DialogDiscardListener.
     */
    public final void confirmExit(boolean leaveTool) {
        if (saved) {
            if (leaveTool) setResult(ToolExtras.RESULT_SAVED);
            finish();
        } else {
            ExtractClipboardDialog extractClipboardDialog = new ExtractClipboardDialog(this);
            extractClipboardDialog.setTitle(getString(R.string.common_file_not_save_title));

            // A null mediaType, meaning confirmExit ran before onCreate set it, throws
            // UninitializedPropertyAccessException instead of showing the dialog.
            String type = mediaType;
            if (type != null) {
                String content;
                // Only "audio" gets the media wording; image, video and any other type get the
                // gallery wording.
                if (Intrinsics.areEqual(type, "audio")) {
                    content = getString(R.string.common_file_not_save_content_media);
                } else {
                    content = getString(R.string.common_file_not_save_content_gallery);
                }
                extractClipboardDialog.setContent(content);
                extractClipboardDialog.setCancelText(getString(R.string.common_discard));
                extractClipboardDialog.setConfirmText(getString(R.string.common_save));
                extractClipboardDialog.listener = new DialogDiscardListener(leaveTool, this);
                extractClipboardDialog.show();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mediaType");
                throw null;
            }
        }
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The outer catch passes any throwable on through rethrowUnchecked instead of declaring it
        // on onCreate.
        try {
            // The loader and the user model are fetched before super.onCreate, so the getter in
            // onPause and onDestroy and the model in checkVipStatus are set even when setup stops
            // early.
            AppComponent component = (AppComponent) DependencyInjector.component();
            mediaPlayService = ResourceLoaderFactoryProvider.provide(component.appModule);
            userViewModel = component.userViewModelProvider.get();
            super.onCreate(savedInstanceState);
            String path = getIntent().getStringExtra("VIDEO_FILE_PATH_EXTRA");
            // A missing path or type skips the rest of setup, so no layout is inflated and binding
            // stays null.
            if (path != null) {
                videoFilePath = path;
                String type = getIntent().getStringExtra("MEDIA_TYPE_EXTRA");
                if (type != null) {
                    mediaType = type;
                    try {
                        // Opening the stream is the only check on the file; any exception, such as
                        // a missing file, finishes the screen before inflation.
                        File file = new File(videoFilePath);
                        videoFileIS = new FileInputStream(file);
                    } catch (Exception e) {
                        finish();
                        return;
                    }
                    MediaPreviewBinding mediaPreviewBinding = MediaPreviewBinding.inflate(getLayoutInflater());
                    setContentView(mediaPreviewBinding.root);
                    this.binding = mediaPreviewBinding;
                    // The int argument tells the four buttons apart, since all of them share
                    // PreviewClickListener.
                    binding.toolbar.ivBack.setOnClickListener(new PreviewClickListener(this, 0));
                    binding.toolbar.tvTitle.setText(getString(R.string.mp_title));
                    binding.btnAction.setOnClickListener(new PreviewClickListener(this, 1));

                    String currentType = mediaType;
                    if (currentType == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mediaType");
                        throw null;
                    }

                    // The String switch compares with equals and would throw on null, which the
                    // check above rules out; a type other than the three cases shows no content
                    // but still wires close and back.
                    switch (currentType) {
                        case "image":
                            // Images hide all playback controls, and Glide loads the file path
                            // straight into the image view.
                            binding.seekBar.setVisibility(View.GONE);
                            binding.progressLayout.setVisibility(View.GONE);
                            binding.timeLayout.setVisibility(View.GONE);
                            binding.playButton.setVisibility(View.GONE);
                            RequestBuilder request = Glide.with(binding.imageView).load(videoFilePath);
                            request.into(binding.imageView);
                            break;

                        case "audio":
                        case "video":
                            // Audio and video share one path, in which the listener updates the
                            // surface, seek bar and play button from the loader's events.
                            BitmapViewUtils.setPlayerListener(getMediaPlayService(), new PlayerViewsListener(binding.surfaceView, binding.seekBar, binding.playButton));
                            ResourceLoader loader = (ResourceLoader) getMediaPlayService();
                            // The load runs only while the loader's released flag is false, and
                            // the file path becomes a file: Uri.
                            if (!loader.released) {
                                loader.load(this, Uri.fromFile(new File(videoFilePath)));
                            }
                            binding.surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), binding.surfaceView));
                            binding.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(getMediaPlayService()));
                            binding.playButton.setOnClickListener(new PreviewClickListener(this, 2));
                            break;
                    }

                    binding.closeButton.setOnClickListener(new PreviewClickListener(this, 3));
                    // The callback is tied to this activity's lifecycle, so it stops receiving
                    // back presses once the activity is destroyed.
                    getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave onCreate unchanged, without being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
        // The player is released before the stream is closed.
        FileInputStream fileInputStream = videoFileIS;
        // The stream is null when opening failed or the extras were missing; an IOException on
        // close is ignored so that teardown finishes.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (java.io.IOException ignored) {
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pauses only while the loader reports playing.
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
