/*
 * Lets the user paste a share link, has the backend analyse it and opens the download screen that
 * fits the result. onCreate sets title, tip and hint from the DownloaderType extra and wires the
 * buttons, while onResume pre-fills the input from the clipboard. analyseLink checks login,
 * extracts and signs the URL and calls ApiClient on the io scheduler, disabling the button and
 * showing a loading dialog until onAnalysisDone runs. handleResponse turns the reply into a
 * screen, dialog or toast. Subscriptions go into a CompositeDisposable that onDestroy disposes.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import com.blankj.utilcode.util.EncryptUtils;
import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.usage.UsageLimiter;
import framework.internal.app.common.util.LinkParser;
import com.bravilin.king.downloader.common.JsonUtil;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AnalysisActivity extends BaseActivity {
    /**
     * Extra key for the Serializable DownloaderType read back in onCreate.
     */
    public static String EXTRA_PAGE_TYPE = "page_type";

    public EditText linkInput;
    public TextView analyseButton;
    public TextView clearButton;

    /**
     * Shows the login dialog from checkLogin and the membership dialog for code -100.
     */
    public UsageLimiter dialogs = new UsageLimiter();
    /**
     * Default that onCreate overwrites with the intent extra, falling back to this same value.
     */
    public DownloaderType pageType = DownloaderType.SHORT_VIDEO_DOWNLOADER;

    /**
     * Created in onCreate; analyseLink adds each request to it.
     */
    public CompositeDisposable disposables;
    public ClipboardManager clipboardManager;
    /**
     * Refreshed from KingApp on every checkLogin call.
     */
    public AuthContext authContext;

    /**
     * Enums are Serializable, so the type travels as a Serializable extra.
     */
    public static Intent createIntent(Context context, DownloaderType downloaderType) {
        Intent intent = new Intent(context, AnalysisActivity.class);
        intent.putExtra(EXTRA_PAGE_TYPE, downloaderType);
        return intent;
    }

    /**
     * Used as the completion callback and by showError, so the button is re-enabled and the
     * loading dialog closed on both success and failure.
     */
    private void onAnalysisDone() {
        analyseButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
    }

    /**
     * The throwable's message is what the user sees, so messages built here are user-facing text.
     */
    private void showError(Throwable throwable) {
        onAnalysisDone();
        ToastUtils.longCenterToast(this, throwable.getMessage());
    }

    /**
     * For code 200 the checks run in a fixed priority: type multi_format_video, type multi_video,
     * a non-empty video, a non-empty imgs array, then a cover; e.g. data with both video and imgs
     * opens SingleVideoDownloadActivity. Each screen gets the whole data object as a JSON string.
     * Codes -100, -101 and -99 get dedicated messages, and any other code shows the server's msg.
     */
    private void handleResponse(SimpleResponse simpleResponse) {
        if (simpleResponse.getCode() == 200) {
            JsonObject jsonObject = simpleResponse.getData().getAsJsonObject();
            String cover = JsonUtil.getAsStringSafety(jsonObject, "cover");
            String video = JsonUtil.getAsStringSafety(jsonObject, "video");
            JsonArray imgs = JsonUtil.getAsJsonArraySafety(jsonObject, "imgs");
            String type = JsonUtil.getAsStringSafety(jsonObject, "type");

            if (!TextUtils.isEmpty(type) && "multi_format_video".equals(type)) {
                Intent intent = new Intent(this, MultiFormatVideoDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                this.startActivity(intent);
            } else if (!TextUtils.isEmpty(type) && "multi_video".equals(type)) {
                Intent intent = MultiVideoDownloadActivity.multiVideoIntent(this, jsonObject.toString());
                this.startActivity(intent);
            } else if (!TextUtils.isEmpty(video)) {
                Intent intent = new Intent(this, SingleVideoDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                this.startActivity(intent);
            } else if (imgs != null && imgs.size() > 0) {
                Intent intent = new Intent(this, ImagesDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                this.startActivity(intent);
            } else if (!TextUtils.isEmpty(cover)) {
                Intent intent = new Intent(this, ImagesDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                this.startActivity(intent);
            } else {
                // Code 200 with none of the recognised fields counts as a failed extraction.
                showError(new Throwable("提取失败，请检查输入的链接地址是否正确"));
            }
        } else if (simpleResponse.getCode() == -100) {
            dialogs.showVipDialog(this, "今天的免费提取次数已经用完了，开通会员无限制提取哦~");
        } else if (simpleResponse.getCode() == -101) {
            new AlertDialogBuilder(this)
                    .setMessage("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~")
                    .setPositiveButton("我知道了", null)
                    .show(true);
        } else if (simpleResponse.getCode() == -99) {
            showError(new Throwable("抱歉，本次提取失败，可能暂不支持此类链接。\n\n如有疑问，请联系客服反馈!"));
        } else {
            showError(new Throwable(String.format("%s\n\n如有疑问，请联系客服反馈!", simpleResponse.getMsg())));
        }
    }

    /**
     * Returns false and shows the login dialog when KingApp has no auth context.
     */
    private boolean checkLogin() {
        authContext = KingApp.SharedInstance().getAuthContext();
        if (authContext == null) {
            dialogs.showLoginDialog(this);
            return false;
        }
        return true;
    }

    /**
     * Checks run in order: login, non-empty input, then a URL found in the text; each failure
     * stops before any request is made.
     */
    private void analyseLink(View view) {
        if (!checkLogin()) {
            return;
        }

        if (TextUtils.isEmpty(linkInput.getText().toString())) {
            ToastUtils.shortCenterToast(this, "请将复制的链接粘贴到输入框");
            return;
        }

        // LinkParser picks the URL out of the pasted text; empty means no URL was found.
        String parsedLink = LinkParser.parseLink(linkInput.getText().toString());
        if (TextUtils.isEmpty(parsedLink)) {
            ToastUtils.shortCenterToast(this, "请检查您输入的内容里是否包含网址");
            return;
        }

        // sign is the lowercase hex MD5 of the parsed link followed by a fixed suffix.
        String sign = EncryptUtils.encryptMD5ToString(parsedLink + ApiClient.SIGN_SALT).toLowerCase();
        // Disabled so repeated taps cannot start parallel requests until onAnalysisDone runs.
        analyseButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在提取...");

        // The request runs on the io scheduler and its callbacks on the main thread, so they can
        // touch views and dialogs.
        Disposable disposable = ApiClient.getInstance()
                .video()
                .analysis(parsedLink, sign)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        simpleResponse -> handleResponse(simpleResponse),
                        throwable -> showError(throwable),
                        () -> onAnalysisDone());
        // Kept so that onDestroy disposes a request still in flight.
        disposables.add(disposable);
    }

    /**
     * Only clipboard text containing a URL is used, and the full text goes into the input, so
     * analyseLink parses it again.
     */
    private void fillLinkFromClipboard(String content) {
        String parsedLink = LinkParser.parseLink(content);
        if (TextUtils.isEmpty(parsedLink)) {
            return;
        }

        // The full clipboard text, not the parsed link, is compared with the last notice kept in
        // KingApp. Each clipboard value fills the input only once, even across resumes, so user edits
        // are not overwritten.
        if (content.equals(KingApp.SharedInstance().getLastNotice())) {
            return;
        }

        linkInput.setText(content);
        // Recording the text here is what makes the check above skip it on later resumes.
        KingApp.SharedInstance().setLastNotice(content);
    }

    /**
     * Chooses the title, tip text and hint in onCreate.
     */
    public enum DownloaderType {
        SHORT_VIDEO_DOWNLOADER,
        HD_VIDEO_DOWNLOADER,
        IMAGES_DOWNLOADER,
        ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        // The default up arrow is hidden because the layout has its own back button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        // The action button opens DownloadListActivity.
        findViewById(R.id.btn_action).setOnClickListener(v -> this.startActivity(new Intent(this, DownloadListActivity.class)));

        TextView tipView = findViewById(R.id.tv_support_tip);
        linkInput = findViewById(R.id.et_link);
        clearButton = findViewById(R.id.et_link_clear);

        // Null when the activity was started without createIntent's extra.
        pageType = (DownloaderType) getIntent().getSerializableExtra(EXTRA_PAGE_TYPE);
        if (pageType == null) {
            pageType = DownloaderType.SHORT_VIDEO_DOWNLOADER;
        }

        TextView titleView = findViewById(R.id.tv_title);
        // Each type sets a title, a tip from a config key and an input hint; the default branch
        // covers the short-video type and any other value.
        switch (pageType) {
            case IMAGES_DOWNLOADER: {
                titleView.setText("图集批量下载");
                tipView.setText(KingApp.SharedInstance().getConfigValue("ImagesDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴图集页面分享链接");
                break;
            }
            case HD_VIDEO_DOWNLOADER: {
                titleView.setText("高清视频下载");
                tipView.setText(KingApp.SharedInstance().getConfigValue("HDDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴视频页面分享链接");
                break;
            }
            case SHORT_VIDEO_DOWNLOADER:
            default: {
                titleView.setText("短视频去水印");
                tipView.setText(KingApp.SharedInstance().getConfigValue("ShortVideoDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴视频页面分享链接");
                break;
            }
        }

        analyseButton = findViewById(R.id.btn_analyse);
        analyseButton.setOnClickListener(v -> analyseLink(v));

        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible only while the input has text.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // Clearing the text triggers afterTextChanged, which hides this button again.
        clearButton.setOnClickListener(v -> linkInput.setText(""));

        disposables = new CompositeDisposable();
        // Looked up here but not read by the clipboard fill, which goes through ClipBoardUtil.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing after super.onDestroy cancels any pending analysis, so its callbacks do not
        // run on a destroyed activity.
        disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, e.g. when returning after copying a link in another app.
        ClipBoardUtil.getClipBoardText(this, content -> fillLinkFromClipboard(content));
    }
}
