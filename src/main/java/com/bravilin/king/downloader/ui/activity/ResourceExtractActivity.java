/*
 * An Android screen that takes a link, asks for resources to be extracted from it, and shows the
 * results on four pager pages: video, image, audio and text. onCreate gets the view models from
 * the dependency component and wires the input, paste, clear, extract and tab listeners. It also
 * reuses or creates the four result fragments and observes the view model's result LiveData
 * through ResultObserver. showResult sorts the returned items by type, shows or hides each tab,
 * selects the first visible tab and passes the data to each fragment. After each resume, the first
 * gain of window focus checks the clipboard for a URL and offers to extract it in a dialog.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import king.ActivityResourceExtractBinding;
import king.AppComponent;
import king.AppConfigViewModel;
import king.BitmapViewUtils;
import king.ClipboardConfirmListener;
import king.ClipboardTextExtractor;
import king.ResourceExtractCompanion;
import king.DependencyInjector;
import king.DialogHintBinding;
import king.HintDialogListener;
import king.ExtractActionListener;
import king.ExtractCallback;
import king.ExtractClipboardDialog;
import king.ExtractEvent;
import king.HintDialog;
import king.InputTextWatcher;
import king.ObserverWrapper;
import king.ReAudioResultFragment;
import king.ReImageResultFragment;
import king.ReTextResultFragment;
import king.ReVideoResultFragment;
import king.ResourceExtractView;
import king.ResourceExtractViewModel;
import king.ResourceItem;
import king.ResourceLoader;
import king.ResourceLoaderFactory;
import king.ResourceRepository;
import king.ResourceResult;
import king.ResultObserver;
import king.ResultPageChangeCallback;
import king.ResultPagerAdapter;
import king.ResultTabClickListener;
import king.ResultTextBinding;
import king.UrlExtractor;

public final class ResourceExtractActivity extends AppCompatActivity implements ResourceExtractView {
    /**
     * Static, so it lasts across instances of this activity in the same process; it holds the last
     * clipboard text offered, so the same clip prompts only once.
     */
    public static CharSequence lastClipboardText;

    public ActivityResourceExtractBinding binding;
    public ResourceExtractViewModel resourceExtractViewModel;
    public AppConfigViewModel appConfigViewModel;

    public ReImageResultFragment reImageResultFragment;
    public ReTextResultFragment reTextResultFragment;
    public ReVideoResultFragment reVideoResultFragment;
    public ReAudioResultFragment reAudioResultFragment;

    /**
     * Order matters: position 0 is video, 1 image, 2 audio, 3 text. The same positions are used by
     * the fragments list, the pager pages and the indexes given to ResultTabClickListener.
     */
    public final ArrayList tabViews = new ArrayList(4);
    public final ArrayList fragments = new ArrayList(4);

    /**
     * Set on every showResult call; the field holds the most recent result shown.
     */
    public ResourceResult currentResult;

    /**
     * Set in onResume and cleared by onWindowFocusChanged, so the clipboard is read at most once
     * per resume, at the first focus gain after it.
     */
    public boolean resumed;

    public static final ResourceExtractCompanion companion = new ResourceExtractCompanion(null);

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showToast(String message) {
        BitmapViewUtils.showToast(this, message);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Dependencies are fetched before super.onCreate, so they already exist when fragments
        // restored from saved state are attached during that call.
        AppComponent component = (AppComponent) DependencyInjector.component();
        this.appConfigViewModel = (AppConfigViewModel) component.appConfigViewModelProvider.get();
        this.resourceExtractViewModel = new ResourceExtractViewModel((ResourceRepository) component.resourceRepositoryProvider.get());
        super.onCreate(savedInstanceState);
        ActivityResourceExtractBinding inflated = ActivityResourceExtractBinding.inflate(this.getLayoutInflater());
        this.setContentView(inflated.root);
        this.binding = inflated;
        ImageView ivBack = inflated.toolbar.ivBack;
        BitmapViewUtils.setupBackButton(ivBack);
        this.binding.toolbar.tvTitle.setText(this.getString(R.string.re_title));
        String text = this.appConfigViewModel.getAppConfig().getReTip();
        this.binding.tvReTip.setText(text);
        // One listener class serves four views, and the integer picks the action it runs: 0 for
        // the root view, 1 for clear, 2 for paste and 3 for extract.
        ExtractActionListener rootListener = new ExtractActionListener(this, 0);
        this.binding.root.setOnClickListener(rootListener);
        ExtractActionListener clearListener = new ExtractActionListener(this, 1);
        this.binding.ivReClear.setOnClickListener(clearListener);
        TextView input = this.binding.edtReInput;
        input.addTextChangedListener(new InputTextWatcher(this));
        ExtractActionListener pasteListener = new ExtractActionListener(this, 2);
        this.binding.ivRePaste.setOnClickListener(pasteListener);
        ExtractActionListener extractListener = new ExtractActionListener(this, 3);
        this.binding.tvReExtract.setOnClickListener(extractListener);
        ArrayList views = this.tabViews;
        TextView tab = this.binding.tvReResultTabVideo;
        views.add(tab);
        tab = this.binding.tvReResultTabImage;
        views.add(tab);
        tab = this.binding.tvReResultTabAudio;
        views.add(tab);
        tab = this.binding.tvReResultTabText;
        views.add(tab);
        // The loop index becomes the tab's position, matching the page order of the pager.
        int index = 0;
        for (Object view : views) {
            ((TextView) view).setOnClickListener(new ResultTabClickListener(this, index));
            index++;
        }

        // Reuse the fragments the pager adapter restored under its "f" + position tags
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("f0");
        // On a first launch nothing is found under the tag, so a new fragment is created; after
        // recreation the restored instance is kept and its state survives.
        this.reVideoResultFragment = (ReVideoResultFragment) (fragment == null ? new ReVideoResultFragment() : fragment);
        fragment = this.getSupportFragmentManager().findFragmentByTag("f1");
        this.reImageResultFragment = (ReImageResultFragment) (fragment == null ? new ReImageResultFragment() : fragment);
        fragment = this.getSupportFragmentManager().findFragmentByTag("f2");
        this.reAudioResultFragment = (ReAudioResultFragment) (fragment == null ? new ReAudioResultFragment() : fragment);
        fragment = this.getSupportFragmentManager().findFragmentByTag("f3");
        this.reTextResultFragment = (ReTextResultFragment) (fragment == null ? new ReTextResultFragment() : fragment);
        ArrayList pages = this.fragments;
        pages.add(this.reVideoResultFragment);
        pages.add(this.reImageResultFragment);
        pages.add(this.reAudioResultFragment);
        pages.add(this.reTextResultFragment);
        // Swiping is disabled, so pages change only through tab clicks or showResult.
        this.binding.vpReResult.setUserInputEnabled(false);
        // With the limit set to four, all pages can be created and kept alive, so every fragment
        // can get a binding without being visited first.
        this.binding.vpReResult.setOffscreenPageLimit(pages.size());
        ResultPagerAdapter adapter = new ResultPagerAdapter(this, pages);
        this.binding.vpReResult.setAdapter(adapter);
        // The page change callback gets the activity, so tab state can follow page changes.
        this.binding.vpReResult.registerOnPageChangeCallback(new ResultPageChangeCallback(this));
        ResourceExtractViewModel viewModel = this.resourceExtractViewModel;
        LiveData resultLiveData = viewModel.resultLiveData;
        ResultObserver observer = new ResultObserver(this);
        // Observation is tied to this activity's lifecycle, so results reach the view only while
        // it is active.
        resultLiveData.observe(this, new ObserverWrapper(observer));
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        // Both conditions are needed: focus alone would re-prompt on every dialog dismissal, and
        // resume alone may come before the clipboard can be read.
        if (hasFocus && this.resumed) {
            this.resumed = false;
            ClipData primaryClip = this.getSystemService(ClipboardManager.class).getPrimaryClip();
            String result = null;
            // Only the first clip item is inspected, and an empty clipboard leaves text null.
            ClipData.Item item = primaryClip != null ? primaryClip.getItemAt(0) : null;
            CharSequence text = item != null ? item.getText() : null;
            String clipText = ClipboardTextExtractor.extractText(text);
            if (clipText != null) {
                // The URL is only looked for when the extractor returns non-null text; otherwise
                // result stays null and no dialog appears.
                result = UrlExtractor.extractUrl(clipText);
            }
            // Example: copying the same link twice gives equal text the second time, so no dialog
            // opens. The stored text is updated before the dialog shows, so cancelling it does not
            // cause a new prompt.
            if (!TextUtils.isEmpty(result) && !TextUtils.equals(lastClipboardText, text)) {
                lastClipboardText = text;
                ExtractClipboardDialog dialog = new ExtractClipboardDialog(this);
                dialog.setTitle(this.getString(R.string.common_extract_clipboard_dialog_title));
                dialog.setContent(result);
                dialog.setCancelText(this.getString(R.string.common_cancel));
                dialog.setConfirmText(this.getString(R.string.common_extract_clipboard_dialog_confirm));
                // The confirm listener gets the extracted URL rather than the raw clipboard text.
                dialog.listener = new ClipboardConfirmListener(this, result);
                dialog.show();
            }
        }
    }

    @Override
    public final void showResult(ResourceResult result) {
        this.currentResult = result;
        TextView overseaHint = this.binding.tvReResultOverseaHint;
        // Type 1 marks a result from an overseas source
        BitmapViewUtils.setVisible(overseaHint, result.getType() == 1);
        // Any result hides the empty placeholder.
        this.binding.llReEmpty.setVisibility(View.GONE);
        ViewPager2 pager = this.binding.vpReResult;
        Collection items = result.getItems();
        // a result with only a text shows it on the text page
        BitmapViewUtils.setVisible(pager, items != null && !items.isEmpty() || !TextUtils.isEmpty(result.getText()));
        // Videos and images are gathered as lists, but audio keeps a single item.
        ArrayList videos = new ArrayList();
        ArrayList image = new ArrayList();
        ResourceItem audio = null;
        Iterable iterable = result.getItems();
        if (iterable != null) {
            for (ResourceItem item : (Iterable<ResourceItem>) iterable) {
                if (TextUtils.equals("video", item.getType())) {
                    videos.add(item);
                } else if (TextUtils.equals("image", item.getType())) {
                    image.add(item);
                } else if (TextUtils.equals("audio", item.getType())) {
                    // If several audio items arrive, each one replaces the previous, so the last
                    // one is kept.
                    audio = item;
                }
            }
        }

        TextView tab = this.binding.tvReResultTabVideo;
        BitmapViewUtils.setVisible(tab, !videos.isEmpty());
        tab = this.binding.tvReResultTabImage;
        BitmapViewUtils.setVisible(tab, !image.isEmpty());
        tab = this.binding.tvReResultTabAudio;
        BitmapViewUtils.setVisible(tab, audio != null);
        tab = this.binding.tvReResultTabText;
        BitmapViewUtils.setVisible(tab, !TextUtils.isEmpty(result.getText()));
        // Only the video and image tabs show counts. For example, three videos make the tab text
        // format with the number 3.
        this.binding.tvReResultTabVideo.setText(this.getString(R.string.re_result_tab_video, Integer.valueOf(videos.size())));
        this.binding.tvReResultTabImage.setText(this.getString(R.string.re_result_tab_image, Integer.valueOf(image.size())));
        int index = 0;
        boolean selected = false;
        // Select the first visible tab and show its page
        for (Object view : tabViews) {
            TextView it = (TextView) view;
            // If no tab is visible, no tab is selected and the pager keeps its current page.
            if (it.getVisibility() == View.VISIBLE && !selected) {
                it.setSelected(true);
                // Passing false jumps straight to the page with no scroll animation.
                this.binding.vpReResult.setCurrentItem(index, false);
                selected = true;
            } else {
                // Every tab after the first visible one, and every hidden tab, is deselected.
                it.setSelected(false);
            }
            index++;
        }

        // A fragment's view may not exist yet, so the data is stored in its fields in any case.
        // refresh runs only when a binding exists; otherwise the fragment can render the stored
        // data when its view is built.
        ReVideoResultFragment videoFragment = this.reVideoResultFragment;
        String videoText = result.getText();
        // A null result text becomes an empty string for the video, image and audio fragments.
        videoFragment.text = videoText == null ? "" : videoText;
        videoFragment.items = videos;
        if (videoFragment.binding != null) {
            videoFragment.refresh();
        }

        ReImageResultFragment imageFragment = this.reImageResultFragment;
        String imageText = result.getText();
        imageFragment.items = image;
        imageFragment.text = imageText == null ? "" : imageText;
        // The image fragment also needs a context before it refreshes, while the video fragment
        // checks only its binding.
        if (imageFragment.binding != null && imageFragment.getContext() != null) {
            imageFragment.refresh();
        }

        ReAudioResultFragment audioFragment = this.reAudioResultFragment;
        String audioText = result.getText();
        audioFragment.text = audioText != null ? audioText : "";
        audioFragment.audioItem = audio;
        // Audio loading starts here only when the view exists, an audio item was found and it has
        // a URL. In other cases the item is just stored on the fragment.
        if (audioFragment.binding != null && audio != null) {
            String url = audio.getUrl();
            if (url != null) {
                ResourceLoaderFactory loader = audioFragment.getLoader();
                Context context = audioFragment.requireContext();
                Map headers = audio.getHeaders();
                ((ResourceLoader) loader).load(context, url, headers);
            }
        }

        ReTextResultFragment textFragment = this.reTextResultFragment;
        // Unlike the other pages, the text fragment gets the raw text, which may be null, and its
        // TextView is set directly instead of through refresh.
        String textValue = textFragment.text = result.getText();
        ResultTextBinding textBinding = textFragment.binding;
        TextView textView = textBinding != null ? textBinding.tvContent : null;
        if (textView != null) {
            textView.setText(textValue);
        }
    }

    @Override
    public final void dismissLoading() {
        BitmapViewUtils.hideLoading(this);
    }

    @Override
    public final void showMessage(String message, ExtractCallback callback) {
        // The callback goes to the loading helper together with the message.
        BitmapViewUtils.showLoading(this, message, callback);
    }

    @Override
    public final void onEvent(ExtractEvent event) {
    }

    @Override
    public final void handleResponseError(BaseResponse baseResponse) {
        // Code -102 shows a hint dialog with the server's message and a listener bound to this
        // activity. Every other code goes to the shared error display.
        if (baseResponse.getCode() == -102) {
            HintDialog dialog = new HintDialog(this);
            String title = this.getString(R.string.common_dialog_hint_title);
            ((DialogHintBinding) dialog.binding).tvTitle.setText(title);
            dialog.setMessage(baseResponse.getMsg());
            dialog.listener = new HintDialogListener(this);
            dialog.show();
        } else {
            BitmapViewUtils.showErrorResponse(this, baseResponse);
        }
    }
}
