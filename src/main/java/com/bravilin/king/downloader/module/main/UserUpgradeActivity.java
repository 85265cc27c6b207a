/*
 * Lets a user enter an activation code to upgrade their account, and offers ways to obtain that
 * code. These are a tip built from the configured account name, copying that name, opening an
 * external app, and saving a configured QR image. A five-character code is sent to the server on
 * an IO thread and the answer is handled on the main thread. Success closes the screen, while
 * failure re-enables the button and shows the message. The request subscription lives in one
 * CompositeDisposable that is disposed in onDestroy, and a separate button leads to PayActivity
 * instead.
 */
package com.bravilin.king.downloader.module.main;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.MediaType;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.download.SingleThreadDownloadTask;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.UserAgentUtils;
import app.shared.core.common.util.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class UserUpgradeActivity extends BaseActivity {

    public TextInputLayout codeInput;
    public TextView searchCodeButton;
    /**
     * Holds the upgrade request subscription. It is created in onCreate before any click can add
     * to it, and disposed in onDestroy.
     */
    public CompositeDisposable disposables;
    /**
     * Built once in onCreate from the follow_mp_name config value, and shown again by
     * verifyActivationCode when the user types 666 instead of a real code.
     */
    public String tipMessage;
    public TextView saveQrcodeButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_upgrade);
        setupToolbar(findViewById(R.id.toolbar));
        disposables = new CompositeDisposable();
        codeInput = findViewById(R.id.et_code_input);
        searchCodeButton = findViewById(R.id.btn_search_code);
        searchCodeButton.setOnClickListener(this::verifyActivationCode);
        findViewById(R.id.btn_to_vip).setOnClickListener(v -> {
            startActivity(new Intent(this, PayActivity.class));
            // Finishing here means going back from PayActivity does not return to this screen.
            finish();
        });
        TextView tipView = findViewById(R.id.tv_tip);
        tipMessage = "关注公众号「" + KingApp.SharedInstance().getConfigValue("follow_mp_name") + "」，" +
                "在公众号对话框输入数字「666」获取体验用户激活码。";
        tipView.setText(tipMessage);
        findViewById(R.id.copy_mp_name).setOnClickListener(v -> {
            ClipBoardUtil.setClipBoardText(this, KingApp.SharedInstance().getConfigValue("follow_mp_name"));
            ToastUtils.shortCenterToast(this, "公众号名称复制成功");
        });

        findViewById(R.id.open_wx).setOnClickListener(v -> openWeChat());
        findViewById(R.id.open_wx_2).setOnClickListener(v -> openWeChat());
        saveQrcodeButton = findViewById(R.id.save_mp_qrcode);
        saveQrcodeButton.setOnClickListener(v -> saveQrcode());
        // Keeps the search button enabled only while the field holds at least one character;
        // deleting all text disables it again.
        codeInput.getEditText().addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() > 0) {
                            searchCodeButton.setEnabled(true);
                        } else {
                            searchCodeButton.setEnabled(false);
                        }
                    }
                }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels a pending upgrade request, so its callbacks cannot update views of a
        // destroyed activity.
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveQrcode() {
        // Stays disabled until the download reports an error, is cancelled or finishes, so repeated
        // taps do not start parallel downloads.
        saveQrcodeButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在保存到相册...", "二维码已保存到相册");
        // The image URL comes from config key follow_mp_img, and the request sends this device's
        // user agent as a header.
        String url = KingApp.SharedInstance().getConfigValue("follow_mp_img");
        Map<String, String> header = new HashMap<>();
        header.put("user-agent", UserAgentUtils.getUserAgent(this));
        // A new task is created on each call, and the listener below is its only way back to this
        // screen.
        SingleThreadDownloadTask task = new SingleThreadDownloadTask();
        task.download(url, header, "mp_qrcode", MediaType.IMAGE, new SingleThreadDownloadTask.SingleThreadDownloadListener() {
            @Override
            public void onProgress(String taskId, long progress, String type, String additional) {

            }

            @Override
            public void onError(String taskId, Exception error) {
                // Each callback switches to the UI thread before touching the button or the
                // dialog, whichever thread the task reports on.
                UserUpgradeActivity.this.runOnUiThread(() -> {
                    saveQrcodeButton.setEnabled(true);
                    ToastUtils.closeLoadingDialog();
                    String msg = "二维码保存失败";
                    // A null error still produces the base failure text; otherwise its message is
                    // appended after a colon.
                    if (error != null) {
                        error.printStackTrace();
                        msg += ": " + error.getMessage();
                    }
                    ToastUtils.shortCenterToast(UserUpgradeActivity.this, msg);
                });
            }

            @Override
            public void onCancel(String taskId, String additional) {
                UserUpgradeActivity.this.runOnUiThread(() -> {
                    saveQrcodeButton.setEnabled(true);
                    ToastUtils.closeLoadingDialog();
                    ToastUtils.shortCommonToast(UserUpgradeActivity.this, additional);
                });
            }

            @Override
            public void onFinished(String taskId, String outPath) {
                UserUpgradeActivity.this.runOnUiThread(() -> {
                    saveQrcodeButton.setEnabled(true);
                    ToastUtils.successLoadingDialog();
                });
            }
        });
    }

    private void openWeChat() {
        try {
            // Starts the launcher activity of the named external package directly in a new task.
            // If that app is not installed, startActivity throws ActivityNotFoundException and a
            // toast asks the user to open it manually.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.shortCenterToast(this, "打开微信失败，您手机上可能还未安装微信客户端，请手动打开微信");
        }
    }

    private void verifyActivationCode(View v) {
        // Entering 666, the number the tip tells users to send, only repeats the tip in a long
        // toast and sends no request.
        if (codeInput.getEditText().getText().length() == 3 && "666".equals(codeInput.getEditText().getText().toString())) {
            ToastUtils.longCenterToast(this, tipMessage);
            return;
        }
        // Any length other than five is rejected locally with an error toast. For example, "1234"
        // never reaches the server, while "12345" does.
        if (codeInput.getEditText().getText().length() != 5) {
            ToastUtils.shortCenterToast(this, "激活码错误");
            return;
        }
        // Disabled to block duplicate submissions, and enabled again by a successful response or
        // by showUpgradeError.
        searchCodeButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在处理...", "激活成功");
        // Sends the code together with the configured account name. subscribeOn runs the call on
        // the IO scheduler, and observeOn delivers both the response and any error to the main
        // thread, where views are updated.
        Disposable d = ApiClient.getInstance().vip().userUpgrade(codeInput.getEditText().getText().toString(),
                KingApp.SharedInstance().getConfigValue("follow_mp_name")).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(this::handleUpgradeResponse, this::showUpgradeError);
        disposables.add(d);
    }

    /**
     * Shared by network failures and server refusals; it closes the dialog, re-enables the button
     * and shows the throwable's message.
     */
    private void showUpgradeError(Throwable throwable) {
        searchCodeButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }

    private void handleUpgradeResponse(SimpleResponse response) {
        // A response that is not ok is wrapped in a Throwable carrying the server's message, so it
        // follows the same path as a network error.
        if (response.ok()) {
            searchCodeButton.setEnabled(true);
            ToastUtils.successLoadingDialog();
            finish();
        } else {
            showUpgradeError(new Throwable(response.getMsg()));
        }
    }
}
