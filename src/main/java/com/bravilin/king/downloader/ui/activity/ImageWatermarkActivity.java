/*
 * Adds still images to the shared watermark screen in BaseWatermarkActivity. onCreate creates a
 * PreviewImageView and places it in the layout between the toolbar and the watermark path view.
 * setupMedia loads the bitmap on the IO dispatcher and adds a layout listener. getMediaSize
 * reports the loaded bitmap's dimensions, and export passes that bitmap to ProcessWatermarkTask.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.lifecycle.LifecycleOwnerKt;
import com.bravilin.king.downloader.R;

import king.ActivityWatermarkBinding;
import king.BaseWatermarkActivity;
import king.BitmapViewUtils;
import king.FloatPoint;
import king.ImageWatermarkCompanion;
import king.LoadWatermarkTask;
import king.PreviewImageView;
import king.ProcessWatermarkTask;
import king.ResultCallback;
import king.WatermarkLayoutListener;
import kotlinx.coroutines.Dispatchers;

public final class ImageWatermarkActivity extends BaseWatermarkActivity {

    public static final ImageWatermarkCompanion Companion = new ImageWatermarkCompanion(null);
    /**
     * Created in onCreate before the base class's onCreate runs, so getMediaView never returns
     * null after that point.
     */
    public PreviewImageView mediaView;
    public Bitmap watermarkBitmap;
    public ActivityResultLauncher<Intent> pickImageLauncher;

    @Override
    public final View getMediaView() {
        return mediaView;
    }


    @Override
    public final FloatPoint getMediaSize() {
        // Reports 0 by 0 until LoadWatermarkTask has set watermarkBitmap.
        int width = watermarkBitmap != null ? watermarkBitmap.getWidth() : 0;
        int height = watermarkBitmap != null ? watermarkBitmap.getHeight() : 0;
        return new FloatPoint(width, height);
    }


    @Override
    public final void setupTitle() {
        getBinding().toolbar.tvTitle.setText(getString(R.string.iwm_title));
    }


    @Override
    public final void export() {
        Bitmap targetBitmap = watermarkBitmap;
        // Export does nothing until a bitmap has been loaded.
        if (targetBitmap == null) return;
        BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), null, new ProcessWatermarkTask(this, targetBitmap, null), 3);
    }


    @Override
    public final void setupMedia() {
        BitmapViewUtils.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), new LoadWatermarkTask(this, null), 2);

        getMediaView().getViewTreeObserver().addOnGlobalLayoutListener(new WatermarkLayoutListener(this));
    }


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        mediaView = new PreviewImageView(this);
        mediaView.setId(View.generateViewId());
        super.onCreate(savedInstanceState);

        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        // Registered during onCreate, because activity result launchers must be registered before
        // the activity is started.
        pickImageLauncher = registerForActivityResult(contract, new ResultCallback(this, 4));
        ActivityWatermarkBinding binding = getBinding();
        // Zero width and height with constraints on both sides make the view fill the space from
        // the parent's start to its end, below the toolbar and above the watermark path view.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(0, 0);
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.topToBottom = R.id.toolbar;
        layoutParams.bottomToTop = R.id.iv_watermark_path;

        layoutParams.bottomMargin = BitmapViewUtils.dpToPx(29.0f);
        // Inserted at child index 2 of the root, which sets its drawing order among the layout's
        // children.
        binding.root.addView(mediaView, 2, layoutParams);
    }


}
