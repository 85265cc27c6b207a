/*
 * Settings screen that shows the signed-in account's uid and VIP expiry, signs the user out or
 * deletes the account, opens the privacy and agreement pages, and opens the album save-folder
 * picker. Account state is read once in onCreate from the app-wide auth context. Sign-out and
 * account deletion both go through logout, which calls the auth API off the main thread and then,
 * whether the call succeeds or fails, clears local auth state, returns RESULT_OK and finishes. The
 * save-folder label is re-read when the picker returns under requestCode.
 */
package com.bravilin.king.downloader.module.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.ui.activity.WebActivity;

import com.blankj.utilcode.util.TimeUtils;
import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.AlertDialogBuilder;
import app.media.download.core.util.BuildUtils;
import app.shared.core.common.util.StoragePathUtils;
import king.WebActivityCompanion;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SettingActivity extends BaseActivity {

    /**
     * Request code for the save-location picker; onActivityResult matches only on it and ignores
     * resultCode, so the label is refreshed however the picker closed.
     */
    public final int requestCode = 100;

    public TextView savePathView;

    /**
     * Holds the logout request subscription. It is created at the end of onCreate, before any
     * click can reach logout.
     */
    public CompositeDisposable disposables;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode) {
            // Reads the current album path again instead of reading data from the result Intent.
            savePathView.setText(StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        initToolbar(toolbar);

        TextView userId  = findViewById(R.id.user_id);
        TextView expire  = findViewById(R.id.vip_expire_time);
        LinearLayout deleteAccount = findViewById(R.id.btn_delete_account);
        View deleteAccountLine = findViewById(R.id.line_delete_account);
        TextView logOut = findViewById(R.id.btn_logout);

        AuthContext authContext = KingApp.SharedInstance().getAuthContext();
        // With no auth context, both account rows show a placeholder and the delete and sign-out
        // controls are hidden, so logout cannot be reached while signed out.
        if (authContext == null) {
            userId.setText("未登录");
            expire.setText("未登录");

            deleteAccount.setVisibility(View.GONE);
            deleteAccountLine.setVisibility(View.GONE);
            logOut.setVisibility(View.GONE);
        } else {
            userId.setText(authContext.getUid());
            // A null expiry means VIP was never opened; otherwise the millisecond timestamp is
            // formatted with a year/month/day hour:minute pattern.
            if (authContext.getVipExpireTime() == null) {
                expire.setText("未开通");
            } else {
                String expireText = TimeUtils.millis2String(authContext.getVipExpireTime(), "yyyy/MM/dd HH:mm");
                expire.setText(expireText);
            }
        }


        deleteAccount.setOnClickListener((v)->{
            // Confirmation sits on the negative button, which calls the same logout as sign-out;
            // the positive button is given no listener.
            new AlertDialogBuilder(this)
                    .setTitle("温馨提示")
                    .setMessage("账号注销后不可恢复，确定注销您的账号吗？")
                    .setPositiveButton("我点错了", null)
                    .setNegativeButton("确定注销", this::logout).show(true);

        });

        logOut.setOnClickListener(this::logout);
        findViewById(R.id.btn_privacy).setOnClickListener(this::openPrivacyPolicy);
        findViewById(R.id.btn_agreement).setOnClickListener(this::openUserAgreement);

        savePathView = findViewById(R.id.tv_save_location);

        findViewById(R.id.btn_save_location)
                .setOnClickListener(v->startActivityForResult(new Intent(this, SaveLocationActivity.class), requestCode));

        savePathView.setText(StoragePathUtils.getAlbumStoragePath(this).getDisplayDirName());

        // From Android R on, the save-location row and its divider are hidden, because
        // PreviewActivity saves through GalleryHelper there and not into the album path. The path
        // label above is still filled in.
        if (BuildUtils.IS_ANDROID_R) {
            findViewById(R.id.btn_save_location).setVisibility(View.GONE);
            findViewById(R.id.btn_save_location_line).setVisibility(View.GONE);
        }

        disposables = new CompositeDisposable();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout(View v) {

        // subscribeOn puts the request on the io scheduler wherever it sits in the chain;
        // observeOn returns both callbacks to the main thread, where they finish the activity.
        Disposable disposable = ApiClient.getInstance().auth().logout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onLogoutSuccess, this::onLogoutError);

        disposables.add(disposable);
    }

    private void onLogoutSuccess(SimpleResponse response) {
        // Signs out of the Tencent SDK and drops the shared auth context. The response is never
        // read, which lets the error path pass null.
        KingApp.SharedInstance().getmTencent().logout(this);
        KingApp.SharedInstance().setAuthContext(null);
        setResult(RESULT_OK);
        finish();
    }

    private void onLogoutError(Throwable throwable) {
        // A failed request still signs the user out locally.
        onLogoutSuccess(null);
    }


    private void openPrivacyPolicy(View v) {
        startActivity(WebActivity.createIntent(this, "隐私政策", WebActivityCompanion.serverPage("king/page/privacy")));
    }

    private void openUserAgreement(View v) {
        startActivity(WebActivity.createIntent(this, "用户协议", WebActivityCompanion.serverPage("king/page/agreement")));
    }
}
