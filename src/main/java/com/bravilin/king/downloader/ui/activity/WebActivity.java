/*
 * Shows one web page in a WebView, taking its address from the launching intent and closing at
 * once when that address is missing or empty. Otherwise it loads the page and attaches chrome and
 * view clients and a back-press callback, each given this activity.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import king.ActivityWebBinding;
import king.BitmapViewUtils;
import kotlin.jvm.internal.Intrinsics;
import king.WebActivityChromeClient;
import king.WebActivityCompanion;
import king.WebActivityViewClient;
import king.WebBackPressedCallback;

public final class WebActivity extends AppCompatActivity {
    public static final WebActivityCompanion Companion = new WebActivityCompanion(null);
    public ActivityWebBinding binding;

    /** The intent that opens the page at url, titled title until the page gives its own. */
    public static Intent createIntent(Context context, String title, String url) {
        return Companion.createIntent(context, title, url);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ActivityWebBinding binding = ActivityWebBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.binding = binding;

        ImageView ivBack = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        String url = getIntent().getStringExtra("URL_EXTRA");
        // TextUtils.isEmpty is true for both null and an empty string, so either one closes the
        // screen after the layout and back button are already set.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        // Cannot fail after the check above; it records for Kotlin that url is non-null.
        Intrinsics.checkNotNull(url);

        binding.webView.loadUrl(url);


        WebActivityChromeClient chromeClient = new WebActivityChromeClient(this);
        binding.webView.setWebChromeClient(chromeClient);
        WebActivityViewClient viewClient = new WebActivityViewClient(this);
        binding.webView.setWebViewClient(viewClient);



        WebBackPressedCallback onBackPressedCallback = new WebBackPressedCallback(this);

        // Tied to this activity's lifecycle, so the dispatcher uses the callback only while the
        // activity is started and drops it when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }



}
