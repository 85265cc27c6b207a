/*
 * Shows one image, from a remote URL or a local path that arrives as an intent extra built by
 * pathIntent or urlIntent. A URL wins when both are present. If the intent has no extras, or both
 * values are empty, a dialog appears and closes the activity when dismissed. Local paths are
 * loaded through a Fresco controller with animation autoplay, so animated images play.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;

import app.shared.core.common.util.AlertDialogBuilder;

public class ImagePreviewActivity extends BaseActivity {

    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_URL = "image_url";
    public String imagePath;
    public String imageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        if (!loadExtras()) {
            new AlertDialogBuilder(this)
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", v -> finish())
                    .show();
            return;
        }
        SimpleDraweeView photo = findViewById(R.id.image);
        if (!TextUtils.isEmpty(imageUrl)) {
            photo.setImageURI(imageUrl);
        } else {
            // On Android R and later the download list hands over a MediaStore content Uri.
            Uri uri = imagePath.startsWith("content://") ? Uri.parse(imagePath) : new Uri.Builder().scheme("file").path(imagePath).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            photo.setController(controller);
        }
    }

    /**
     * Missing keys default to "", so imagePath is never null and the startsWith call in onCreate
     * is reached only with a non-empty path. Returns true when at least one of the two values is
     * non-empty.
     */
    private boolean loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return false;
        }
        imagePath = extras.getString(EXTRA_IMAGE_PATH, "");
        imageUrl = extras.getString(EXTRA_IMAGE_URL, "");
        return !TextUtils.isEmpty(imagePath) || !TextUtils.isEmpty(imageUrl);
    }

    /**
     * Sets only the path extra; the URL then defaults to "" and the local-file branch is taken.
     */
    public static Intent pathIntent(Context context, String path) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_PATH, path);
        return intent;
    }

    public static Intent urlIntent(Context context, String url) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, url);
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
