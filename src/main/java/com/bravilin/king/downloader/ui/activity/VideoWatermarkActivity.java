/*
 * Supplies the video parts of an editor whose layout, binding and Uri come from
 * BaseWatermarkActivity: a title, a SurfaceView as the media view, the video's size and an export
 * step. onCreate builds the surface in code, inserts it into the base layout and re-anchors the
 * watermark overlay onto it. setupMedia connects the player service to that surface and loads the
 * Uri. export pauses playback, shows a loading dialog and passes a PNG path and an MP4 path in the
 * cache directory to WatermarkExportTask on a background thread.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravilin.king.downloader.R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import king.ActivityWatermarkBinding;
import king.AppComponent;
import king.AppExecutors;
import king.BaseWatermarkActivity;
import king.BitmapViewUtils;
import king.DependencyInjector;
import king.ExportDialogListener;
import king.FloatPoint;
import king.FormatUtils;
import king.LoadingDialog;
import king.PlayerViewsListener;
import king.PreviewSurfaceCallback;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceLoaderFactoryProvider;
import king.ResultCallback;
import king.StringConcat;
import king.VideoWatermarkActivityCompanion;
import king.WatermarkExportTask;

public final class VideoWatermarkActivity extends BaseWatermarkActivity {
    public static final VideoWatermarkActivityCompanion Companion = new VideoWatermarkActivityCompanion(null);
    public SurfaceView mediaView;
    public ActivityResultLauncher<Intent> launcher;
    public ResourceLoaderFactory mediaPlayService;

    public final ResourceLoaderFactory getMediaPlayService() {
        ResourceLoaderFactory service = mediaPlayService;
        if (service != null) {
            return service;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    public boolean wasPlaying;

    @Override
    public final void onCreate(Bundle bundle) {
        mediaPlayService = ResourceLoaderFactoryProvider.provide(((AppComponent) DependencyInjector.component()).appModule);
        // Created and given an id before super.onCreate, so any override the base class calls
        // during that call already sees a view.
        mediaView = new SurfaceView(this);

        // Views built in code have no id until given one; the constraints below refer to this view
        // by its id.
        mediaView.setId(View.generateViewId());
        super.onCreate(bundle);

        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.launcher = registerForActivityResult(contract, new ResultCallback(this, 12));

        ActivityWatermarkBinding binding = getBinding();

        // Width and height 0 mean match constraint, so the size comes from the anchors: below the
        // toolbar, between the parent's sides and 29 dp above the watermark path image.
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(
                        0, 0
                );
        layoutParams.bottomMargin = BitmapViewUtils.dpToPx(29.0F);
        layoutParams.topToBottom = R.id.toolbar;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToTop = R.id.iv_watermark_path;
        // Inserted at child index 2, so it draws after the root's first two children and under
        // every later one.
        binding.root.addView(mediaView, 2, layoutParams);
        // The watermark editor takes the picture's bounds, which the player fits to the video's shape.
        ConstraintLayout.LayoutParams overlay = (ConstraintLayout.LayoutParams) binding.watermarkView.getLayoutParams();
        // Clears the overlay's old vertical anchors, then ties all four of its sides to the
        // surface, so it covers exactly the surface's area.
        overlay.topToBottom = overlay.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        overlay.topToTop = overlay.bottomToBottom = overlay.startToStart = overlay.endToEnd = mediaView.getId();
        overlay.bottomMargin = 0;

    }

    @Override
    public final void setupTitle() {
        getBinding().toolbar.tvTitle.setText(getString(R.string.vwm_title));
    }

    @Override
    public final void setupMedia() {
        // Only the surface is passed; this screen has no progress bar or play button for the
        // player to update.
        BitmapViewUtils.setPlayerListener(getMediaPlayService(),
                new PlayerViewsListener(mediaView, null, null));

        mediaView.getHolder().addCallback(new PreviewSurfaceCallback(getMediaPlayService(), mediaView));

        ((ResourceLoader) getMediaPlayService()).load(this, uri);
    }

    @Override
    public final View getMediaView() {
        return mediaView;
    }

    @Override
    public final FloatPoint getMediaSize() {
        // Values come straight from the player, so they reflect whatever video it holds at the
        // time of the call.
        int width = ((ResourceLoader) getMediaPlayService()).getVideoWidth();
        int height = ((ResourceLoader) getMediaPlayService()).getVideoHeight();
        return new FloatPoint(width, height);
    }

    @Override
    public final void export() {

        ((ResourceLoader) getMediaPlayService()).pause();

        LoadingDialog dialog = new LoadingDialog(this);
        dialog.setMessage(getString(R.string.ve_in_progress));
        dialog.listener =

                new ExportDialogListener();
        dialog.show();


        // Both files go in the app's cache directory, named King- plus the timestamp text and the
        // extension; the task receives the PNG path first and the MP4 path last.
        String imagePath =
                new File(getCacheDir(), StringConcat.concat("King-", StringConcat.toText(FormatUtils.getTimestamp()), ".png"))
                        .getAbsolutePath();
        String outputPath =
                new File(getCacheDir(), StringConcat.concat("King-", StringConcat.toText(FormatUtils.getTimestamp()), ".mp4"))
                        .getAbsolutePath();

        // Both paths and the dialog are handed to the background task.
        AppExecutors.background().execute(
                new WatermarkExportTask(imagePath,
                        this, dialog, outputPath));
    }




    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((ResourceLoader) getMediaPlayService()).release();
    }

    @Override
    public final void onPause() {
        super.onPause();

        // wasPlaying is set only when playback was running, so a video the user had paused stays
        // paused after return.
        if (((ResourceLoader) getMediaPlayService()).isPlaying()) {
            ((ResourceLoader) getMediaPlayService()).pause();
            wasPlaying = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Restarts playback only if onPause stopped it, then clears the flag so a later resume
        // does not restart it again; after that the player seeks one unit back from its position,
        // clamped at 0.
        if(wasPlaying){
            ((ResourceLoader) getMediaPlayService()).play();
            wasPlaying = false;
        }
        ((ResourceLoader) getMediaPlayService()).seekTo(Math.max(((ResourceLoader) getMediaPlayService()).getCurrentPosition() - 1, 0L), false);
    }




}
