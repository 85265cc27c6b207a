/*
 * Lets the user paste a share link and fetch every video of that link's author in one request. On
 * each resume, clipboard text that holds a link is copied into the input, unless it matches the
 * last text noticed app-wide. A click on analyse passes two UsageLimiter checks, extracts the
 * link, signs it and sends it on an IO thread. The reply comes back on the main thread, where
 * handleResponse either opens MultiVideoDownloadActivity or shows an error. The button and loading
 * dialog stay locked until resetAnalyseState runs, and the shared CompositeDisposable cancels
 * pending requests when the activity is destroyed.
 */
package com.bravilin.king.downloader.module.analysis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.EncryptUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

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

public class AnalysisAuthorBatchActivity extends BaseActivity {
    public EditText linkInput;
    public TextView clearButton;
    public TextView analyseButton;
    public UsageLimiter authChecker;
    public String currentLink;
    public CompositeDisposable disposables;

    /**
     * Chooses by server code: 200 needs a non-empty "video" array inside data, -101 shows a
     * rate-limit dialog, and any other code shows the server message. A 200 reply whose "video"
     * array is missing or has size 0 is treated as a failed extraction rather than success. The
     * 200 and -101 paths do not unlock the button themselves; the completion callback passed to
     * subscribe does that.
     */
    private void handleResponse(SimpleResponse response) {
        if (response.getCode() == 200) {
            JsonObject data = response.getData().getAsJsonObject();
            JsonArray list = JsonUtil.getAsJsonArraySafety(data, "video");
            if (list == null || list.size() <= 0) {
                // 提取失败
                showError(new Throwable("提取失败，请检查粘贴的分享链接是否包含视频/图片"));
                return;
            }
            // The whole data object is passed on as a JSON string, along with the link that
            // produced it.
            Intent intent = MultiVideoDownloadActivity.authorVideoIntent(this, data.toString(), currentLink);
            startActivity(intent);
        } else if (response.getCode() == -101) {
            // 操作过于频繁
            new AlertDialogBuilder(this)
                    .setMessage("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~")
                    .setPositiveButton("我知道了", null)
                    .show(true);

        } else {
            // 未知状态
            showError(new Throwable(response.getMsg() + "\n\n如有疑问，请联系客服反馈!"));
        }
    }

    /**
     * Each check runs in order and stops at the first failure: auth context, then VIP status, then
     * non-empty input, then a link found inside the input.
     */
    private void onAnalyseClick(View view) {
        if (!authChecker.checkAuthContext(this)) {
            return;
        }
        if (!authChecker.checkVip(this)) {
            return;
        }
        String inputText = linkInput.getText().toString();
        if (TextUtils.isEmpty(inputText)) {
            ToastUtils.shortCenterToast(this, "请将复制的链接粘贴到输入框");
            return;
        }
        currentLink = LinkParser.parseLink(linkInput.getText().toString());
        if (TextUtils.isEmpty(currentLink)) {
            ToastUtils.shortCenterToast(this, "请检查您输入的内容里是否包含网址");
            return;
        }
        // 请求签名
        String sign = EncryptUtils.encryptMD5ToString(currentLink + ApiClient.SIGN_SALT).toLowerCase();
        // Disabling the button prevents a second request while one is in flight; resetAnalyseState
        // re-enables it on error or completion.
        analyseButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在提取...");
        Disposable disposable = ApiClient.getInstance()
                .video()
                .analysisAuthor(currentLink, sign, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::showError, this::resetAnalyseState);
        disposables.add(disposable);
    }

    /**
     * Unlocks the UI first, so the toast is not left behind a loading dialog.
     */
    private void showError(Throwable e) {
        resetAnalyseState();
        ToastUtils.longCenterToast(this, e.getMessage());
    }

    private void resetAnalyseState() {
        analyseButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authChecker = new UsageLimiter();
        setContentView(R.layout.activity_auth_batch_analysis);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(v -> {
            Intent intent = new Intent(this, DownloadListActivity.class);
            startActivity(intent);
        });
        TextView tipView = findViewById(R.id.tv_support_tip);
        // The support tip text comes from remote app config under the key "AuthorBatchSupportTip".
        String supportTip = KingApp.SharedInstance().getConfigValue("AuthorBatchSupportTip");
        tipView.setText(supportTip);
        linkInput = findViewById(R.id.et_link);
        clearButton = findViewById(R.id.et_link_clear);
        analyseButton = findViewById(R.id.btn_analyse);
        analyseButton.setOnClickListener(this::onAnalyseClick);
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the input holds at least one character.
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        clearButton.setOnClickListener(v -> linkInput.setText(""));
        // Created last in onCreate; onDestroy disposes it, which cancels any request still
        // running.
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The clipboard is read on every resume, so a link copied in another app appears when the
        // user returns.
        ClipBoardUtil.getClipBoardText(this, this::handleClipboardText);
    }

    /**
     * The full clipboard text is stored as the last notice, not only the extracted link. Returning
     * again with the same clipboard therefore does not refill an input the user has since cleared.
     */
    private void handleClipboardText(String text) {
        String link = LinkParser.parseLink(text);
        if (TextUtils.isEmpty(link)) {
            return;
        }
        if (text.equals(KingApp.SharedInstance().getLastNotice())) return;
        linkInput.setText(text);
        KingApp.SharedInstance().setLastNotice(text);
    }
}
