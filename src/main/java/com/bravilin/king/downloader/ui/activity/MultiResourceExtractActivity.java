/*
 * Lets the user fetch media from a link and browse it as a three-column grid, with further pages
 * added on request. onCreate pulls two view models and a download helper from the dependency
 * component, wires the views to MultiResourceExtractClickListener instances and an input watcher,
 * and hands extractResult updates to a ResourceResultHandler built on this activity. onExtracted
 * and onError both end the loading state. A non-empty result is appended to the adapter and drives
 * the count label and the load-more controls. Separately, when the window regains focus after a
 * resume, a link found on the clipboard is offered in a dialog, and clipboardText remembers what
 * was already offered.
 */
package com.bravilin.king.downloader.ui.activity;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import king.MultiResourceExtractClickListener;
import king.ClipboardDialogListener;
import king.ClipboardTextExtractor;
import king.DependencyInjector;
import king.DownloadHelper;
import king.MultiResourceExtractCompanion;
import king.ExtractEvent;
import king.ExtractFilters;
import king.ExtractHostView;
import king.HintDialog;
import king.HintDialogListener;
import king.ExtractClipboardDialog;
import king.AppComponent;
import king.ItemPredicate;
import king.ResourceAdapter;
import king.ResourceExtractView;
import king.ResourceGroup;
import king.ResourceGroupData;
import king.ResourceItem;
import king.ResourceRepository;
import king.ResourceResult;
import king.ResourceResultHandler;
import king.GridSpacingDecoration;
import kotlin.jvm.internal.Intrinsics;
import king.AppConfigViewModel;
import king.BitmapViewUtils;
import king.DialogHintBinding;
import king.ExtractCallback;
import king.InputTextWatcher;
import king.MultiResourceExtractBinding;
import king.ObserverWrapper;
import king.ResourceExtractViewModel;
import king.UrlExtractor;

/**
 * The view callbacks below route toasts, loading dialogs and error messages through
 * BitmapViewUtils, with this activity as the context.
 */
public final class MultiResourceExtractActivity extends AppCompatActivity implements ResourceExtractView, ExtractHostView {
    public AppConfigViewModel appConfigViewModel;
    public MultiResourceExtractBinding binding;
    public DownloadHelper downloadHelper;
    /**
     * Most recent extraction whose group list was still non-empty after filtering; empty results
     * leave it unchanged.
     */
    public ExtractEvent lastResult;
    public ResourceExtractViewModel resourceExtractViewModel;
    /**
     * Set by onResume and cleared by the first focus gain that checks the clipboard, so the
     * clipboard is read at most once per resume.
     */
    public boolean resumed;
    /**
     * While this is non-empty, the clipboard check in onWindowFocusChanged is skipped entirely.
     */
    public String pendingUrl = "";
    public static final MultiResourceExtractCompanion Companion = new MultiResourceExtractCompanion(null);
    /**
     * Static, so every instance in the process shares the last clipboard text offered; equal text
     * is not offered again, even after the activity is recreated.
     */
    public static CharSequence clipboardText;
    /**
     * Insertion-ordered set that makeUniqueName consults; makeUniqueName itself never adds to it.
     */
    public final LinkedHashSet usedNames = new LinkedHashSet<>();
    /**
     * Created at field initialisation with this activity; its items list accumulates across
     * results, because onExtracted only appends to it.
     */
    public final ResourceAdapter adapter = new ResourceAdapter(this);
    /**
     * Paused rather than cancelled when a result or error arrives; nothing happens when it is
     * null.
     */
    public ObjectAnimator loadingAnimator;

    /**
     * Returns name if it is free, else the first free "name(n)" counting up from suffix. The result
     * is not added to usedNames. Example: with {"a", "a(1)"} taken, makeUniqueName(1, "a") returns
     * "a(2)". Each taken suffix costs one level of recursion.
     */
    public final String makeUniqueName(int suffix, String name) {
        String result;
        if (this.usedNames.contains(name)) {
            // The candidate is always built from the unchanged base name, so suffixes never stack:
            // "a" can become "a(2)" but never "a(1)(2)".
            String candidate = name + '(' + suffix + ')';
            if (this.usedNames.contains(candidate)) {
                result = makeUniqueName(suffix + 1, name);
            } else {
                result = candidate;
            }
        } else {
            result = name;
        }
        return result;
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onBackRequested() {
        // Only hides loading through BitmapViewUtils; it does not finish the activity.
        BitmapViewUtils.hideLoading(this);
    }

    @Override
    public final void onResultChanged(ResourceResult resourceResult) {
    }

    @Override
    public final void onItemClick(Object data, RecyclerView.ViewHolder vh, View view, int position) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(vh, "vh");
        Intrinsics.checkNotNullParameter(view, "view");
        // The cast throws ClassCastException if anything other than a ResourceItem arrives; the
        // item is passed to ResourcePreviewActivity under the "media_extra" key.
        ResourceItem media = (ResourceItem) data;
        startActivity(new Intent(this, ResourcePreviewActivity.class).putExtra("media_extra", media));
    }

    @Override
    public final void onError(BaseResponse baseResponse) {
        Intrinsics.checkNotNullParameter(baseResponse, "baseResponse");
        // Stops the spinner and hides the loading overlay before any error is shown, so it never
        // keeps running behind a message.
        ObjectAnimator objectAnimator = this.loadingAnimator;
        if (objectAnimator != null) {
            objectAnimator.pause();
        }
        MultiResourceExtractBinding multiResourceExtractBinding = this.binding;
        if (multiResourceExtractBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        } else {
            multiResourceExtractBinding.flMreLoading.setVisibility(View.GONE);
        }
        // Code -102 gets a hint dialog carrying the response message instead of the generic error
        // display; every other code goes to showErrorResponse.
        if (baseResponse.getCode() == -102) {
            HintDialog hintDialog = new HintDialog(this);
            String string = getString(R.string.common_dialog_hint_title);
            ((DialogHintBinding) hintDialog.binding).tvTitle.setText(string);
            hintDialog.setMessage(baseResponse.getMsg());
            hintDialog.listener = new HintDialogListener(this);
            hintDialog.show();
            return;
        }
        BitmapViewUtils.showErrorResponse(this, baseResponse);
    }

    @Override
    public final void showToast(String message) {
        BitmapViewUtils.showToast(this, message);
    }

    @Override
    public final void showDialog(String message, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, message, callback);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The view models and the download helper are fetched before super.onCreate and before any
        // view exists, so they are in place before the extractResult observer is registered at the
        // end.
        AppComponent component = (AppComponent) DependencyInjector.component();
        this.appConfigViewModel = (AppConfigViewModel) component.appConfigViewModelProvider.get();
        this.resourceExtractViewModel = new ResourceExtractViewModel((ResourceRepository) component.resourceRepositoryProvider.get());
        this.downloadHelper = (DownloadHelper) component.downloadHelperProvider.get();
        super.onCreate(savedInstanceState);
        MultiResourceExtractBinding binding = MultiResourceExtractBinding.inflate(getLayoutInflater());
        setContentView(binding.rootView);
        // binding is stored only after setContentView. Each later block re-reads the field, and
        // throwUninitializedPropertyAccessException throws if it is null, so the null assignments
        // after it never run.
        this.binding = binding;
        ImageView imageView = binding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(imageView);
        MultiResourceExtractBinding multiResourceExtractBinding2 = this.binding;
        if (multiResourceExtractBinding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding2 = null;
        }
        multiResourceExtractBinding2.toolbar.tvTitle.setText(getString(R.string.mre_title));
        MultiResourceExtractBinding multiResourceExtractBinding3 = this.binding;
        if (multiResourceExtractBinding3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding3 = null;
        }
        AppConfigViewModel appConfigViewModel = this.appConfigViewModel;
        if (appConfigViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("appConfigViewModel");
            appConfigViewModel = null;
        }
        // The tip text is read from the app config once, at creation, and is not refreshed
        // anywhere in this class.
        String tip = appConfigViewModel.getAppConfig().getMreTip();
        TextView textView = multiResourceExtractBinding3.tvMreTip;
        textView.setText(tip);
        MultiResourceExtractBinding multiResourceExtractBinding4 = this.binding;
        if (multiResourceExtractBinding4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding4 = null;
        }
        // One listener class serves the root, clear, paste, download-all, load-more, help and
        // fetch views; only the int argument (0 to 5, then 7) differs between them.
        multiResourceExtractBinding4.rootView.setOnClickListener(new MultiResourceExtractClickListener(this, 0));
        MultiResourceExtractBinding multiResourceExtractBinding5 = this.binding;
        if (multiResourceExtractBinding5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding5 = null;
        }
        multiResourceExtractBinding5.ivMreClear.setOnClickListener(new MultiResourceExtractClickListener(this, 1));
        MultiResourceExtractBinding multiResourceExtractBinding6 = this.binding;
        if (multiResourceExtractBinding6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding6 = null;
        }
        TextView textView2 = multiResourceExtractBinding6.edtMreInput;
        Intrinsics.checkNotNullExpressionValue(textView2, "binding.edtMreInput");
        textView2.addTextChangedListener(new InputTextWatcher(this));
        MultiResourceExtractBinding multiResourceExtractBinding7 = this.binding;
        if (multiResourceExtractBinding7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding7 = null;
        }
        multiResourceExtractBinding7.ivMrePaste.setOnClickListener(new MultiResourceExtractClickListener(this, 2));
        MultiResourceExtractBinding multiResourceExtractBinding8 = this.binding;
        if (multiResourceExtractBinding8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding8 = null;
        }
        multiResourceExtractBinding8.tvMreDownloadAll.setOnClickListener(new MultiResourceExtractClickListener(this, 3));
        MultiResourceExtractBinding multiResourceExtractBinding9 = this.binding;
        if (multiResourceExtractBinding9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding9 = null;
        }
        // Three columns: seven items lay out as rows of 3, 3 and 1.
        GridLayoutManager lm = new GridLayoutManager(this, 3);
        multiResourceExtractBinding9.rvMre.setLayoutManager(lm);
        MultiResourceExtractBinding multiResourceExtractBinding10 = this.binding;
        if (multiResourceExtractBinding10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding10 = null;
        }
        GridSpacingDecoration decoration = new GridSpacingDecoration();
        multiResourceExtractBinding10.rvMre.addItemDecoration(decoration);
        MultiResourceExtractBinding multiResourceExtractBinding11 = this.binding;
        if (multiResourceExtractBinding11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding11 = null;
        }
        multiResourceExtractBinding11.rvMre.setAdapter(this.adapter);
        MultiResourceExtractBinding multiResourceExtractBinding12 = this.binding;
        if (multiResourceExtractBinding12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding12 = null;
        }
        multiResourceExtractBinding12.btnMreLoadMore.setOnClickListener(new MultiResourceExtractClickListener(this, 4));
        MultiResourceExtractBinding multiResourceExtractBinding13 = this.binding;
        if (multiResourceExtractBinding13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            multiResourceExtractBinding13 = null;
        }
        multiResourceExtractBinding13.tvMreHelp.setOnClickListener(new MultiResourceExtractClickListener(this, 5));
        multiResourceExtractBinding13.btnMreFetch.setOnClickListener(new MultiResourceExtractClickListener(this, 7));
        ResourceExtractViewModel resourceExtractViewModel = this.resourceExtractViewModel;
        if (resourceExtractViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("resourceExtractViewModel");
            resourceExtractViewModel = null;
        }
        // extractResult updates go to a ResourceResultHandler holding this activity, wrapped in
        // ObserverWrapper and registered with this activity as the owner.
        resourceExtractViewModel.extractResult.observe(this, new ObserverWrapper(new ResourceResultHandler(this)));
    }


    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        ClipData clipData;
        ClipData.Item item;
        CharSequence text;
        String clipboardUrl;
        // Offer to extract a link found on the clipboard, once per resume and only while no URL is pending
        if (hasFocus && this.resumed && this.pendingUrl.length() == 0) {
            // Cleared before the clipboard is read, so a later focus change within the same resume
            // does not check again, even if no dialog ends up shown.
            this.resumed = false;
            ClipboardManager clipboardManager = getSystemService(ClipboardManager.class);
            clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                // Only the first item of the primary clip is examined; a null clip or null text
                // flows on as null rather than throwing.
                item = clipData.getItemAt(0);
            } else {
                item = null;
            }
            if (item != null) {
                text = item.getText();
            } else {
                text = null;
            }
            // The text must pass both ClipboardTextExtractor and UrlExtractor; a null at either
            // stage leaves clipboardUrl null, and no dialog is shown.
            String clipboardString = ClipboardTextExtractor.extractText(text);
            if (clipboardString != null) {
                clipboardUrl = UrlExtractor.extractUrl(clipboardString);
            } else {
                clipboardUrl = null;
            }
            // The comparison uses the raw clipboard text, not the extracted URL, so the same link
            // with different surrounding text is offered again; clipboardText changes only when a
            // dialog is about to show.
            if (!TextUtils.isEmpty(clipboardUrl) && !TextUtils.equals(clipboardText, text)) {
                clipboardText = text;
                ExtractClipboardDialog extractClipboardDialog = new ExtractClipboardDialog(this);
                extractClipboardDialog.setTitle(getString(R.string.common_extract_clipboard_dialog_title));
                extractClipboardDialog.setContent(clipboardUrl);
                extractClipboardDialog.setCancelText(getString(R.string.common_cancel));
                extractClipboardDialog.setConfirmText(getString(R.string.common_extract_clipboard_dialog_confirm));
                // The listener gets the extracted URL, not the full clipboard text.
                extractClipboardDialog.listener = new ClipboardDialogListener(this, clipboardUrl);
                extractClipboardDialog.show();
            }
        }
    }

    @Override
    public final void onExtracted(ExtractEvent result) {
        View loadingView;
        String sizeText;
        MultiResourceExtractBinding multiResourceExtractBinding = this.binding;
        if (multiResourceExtractBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            loadingView = null;
        } else {
            loadingView = multiResourceExtractBinding.flMreLoading;
        }
        // The overlay is hidden and the spinner paused even when the filtered result turns out to
        // be empty.
        loadingView.setVisibility(View.GONE);
        ObjectAnimator objectAnimator = this.loadingAnimator;
        if (objectAnimator != null) {
            objectAnimator.pause();
        }
        ArrayList<ResourceGroupData> list = result.getGroupList();
        ExtractFilters filter = ExtractFilters.INSTANCE;
        // Groups matched by ItemPredicate with ExtractFilters.INSTANCE are removed in place from
        // the list the result returned; emptiness is then checked again through getGroupList.
        list.removeIf(new ItemPredicate(0, filter));
        // An empty result changes nothing else: earlier items, counts and load-more state stay on
        // screen, and lastResult keeps its old value.
        if (!result.getGroupList().isEmpty()) {
            this.lastResult = result;
            MultiResourceExtractBinding multiResourceExtractBinding2 = this.binding;
            if (multiResourceExtractBinding2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding2 = null;
            }
            // After the first non-empty result, the fetch button gives way to the result group.
            View fetchButton = multiResourceExtractBinding2.btnMreFetch;
            fetchButton.setVisibility(View.GONE);
            MultiResourceExtractBinding multiResourceExtractBinding3 = this.binding;
            if (multiResourceExtractBinding3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding3 = null;
            }
            View group = multiResourceExtractBinding3.mreGroup;
            group.setVisibility(View.VISIBLE);
            int videoCount = 0;
            int imageCount = 0;
            // Tag every media item with the group it came from before handing it to the adapter
            for (ResourceGroupData groupData : (ArrayList<ResourceGroupData>) result.getGroupList()) {
                ResourceGroup resourceGroup = new ResourceGroup(groupData.getTitle(), groupData.getUrl());
                for (ResourceItem media : (ArrayList<ResourceItem>) groupData.getMediaList()) {
                    // All items of one group share the same ResourceGroup instance, built from
                    // that group's title and url.
                    media.group = resourceGroup;
                    // Appends rather than replaces, so a second page adds to the items already
                    // shown.
                    this.adapter.items.add(media);
                }
            }
            // Counts run over the whole adapter list, so they add up across pages; types other
            // than "video" and "image" are not counted. Example: 4 videos on the first page and 2
            // images on the next give counts of 4 and 2.
            for (ResourceItem mediaData : (ArrayList<ResourceItem>) this.adapter.items) {
                if (Intrinsics.areEqual(mediaData.getType(), "video")) {
                    videoCount++;
                } else if (Intrinsics.areEqual(mediaData.getType(), "image")) {
                    imageCount++;
                }
            }
            MultiResourceExtractBinding multiResourceExtractBinding4 = this.binding;
            if (multiResourceExtractBinding4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding4 = null;
            }
            TextView sizeView = multiResourceExtractBinding4.tvMreSize;
            // With both counts non-zero the combined string is used; otherwise the video string,
            // else the image string, which also covers the case where no item is of either type
            // and imageCount is 0.
            if (videoCount != 0 && imageCount != 0) {
                sizeText = getString(R.string.mre_video_image_size, new Object[]{Integer.valueOf(videoCount), Integer.valueOf(imageCount)});
            } else if (videoCount != 0) {
                sizeText = getString(R.string.mre_video_size, new Object[]{Integer.valueOf(videoCount)});
            } else {
                sizeText = getString(R.string.mre_image_size, new Object[]{Integer.valueOf(imageCount)});
            }
            sizeView.setText(sizeText);
            MultiResourceExtractBinding multiResourceExtractBinding5 = this.binding;
            if (multiResourceExtractBinding5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding5 = null;
            }
            // The button and the label are enabled together from isHasMore, and the label text
            // switches between load-more and no-more.
            multiResourceExtractBinding5.btnMreLoadMore.setEnabled(result.isHasMore());
            MultiResourceExtractBinding multiResourceExtractBinding6 = this.binding;
            if (multiResourceExtractBinding6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding6 = null;
            }
            multiResourceExtractBinding6.tvMreLoadMore.setEnabled(result.isHasMore());
            MultiResourceExtractBinding multiResourceExtractBinding7 = this.binding;
            if (multiResourceExtractBinding7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                multiResourceExtractBinding7 = null;
            }
            TextView loadMoreView = multiResourceExtractBinding7.tvMreLoadMore;
            String loadMoreText;
            if (result.isHasMore()) {
                loadMoreText = getString(R.string.mre_load_more);
            } else {
                loadMoreText = getString(R.string.mre_no_more);
            }
            loadMoreView.setText(loadMoreText);
            // Rebinds the whole grid, since the appended range is not reported on its own.
            this.adapter.notifyDataSetChanged();
        }
    }
}
