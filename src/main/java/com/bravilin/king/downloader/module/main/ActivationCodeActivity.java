/*
 * Lets the user look up a 16-character activation code and then redeem it. A lookup fills the info
 * panel from the server's answer and shows either the used state or a redeem button. Redeeming
 * calls a second endpoint with the input text and, on success, writes the returned VIP expiry back
 * into the app's shared auth context. Both requests run on the IO scheduler and deliver on the
 * main thread, tracked in one CompositeDisposable created in onCreate before any listener is
 * attached.
 */
package com.bravilin.king.downloader.module.main;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.KingActivationCode;
import com.bravilin.king.downloader.bean.SimpleResponse;

import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.ToastUtils;
import king.app.core.common.util.YesNo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ActivationCodeActivity extends BaseActivity {

    public TextInputLayout inputLayout;
    public TextView searchButton;
    public LinearLayout infoLayout;
    public TextView codeName;
    public TextView codeDesc;
    public TextView notUsedText;
    public TextView usedText;
    public TextView useButton;

    /**
     * Holds every request subscription this screen starts, both lookups and redemptions.
     */
    public CompositeDisposable disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        disposables = new CompositeDisposable();

        inputLayout = findViewById(R.id.et_code_input);
        searchButton = findViewById(R.id.btn_search_code);
        searchButton.setOnClickListener(this::onSearchClick);

        infoLayout = findViewById(R.id.code_info);

        codeName = findViewById(R.id.code_name);
        codeDesc = findViewById(R.id.code_desc);

        notUsedText = findViewById(R.id.code_not_used);
        usedText = findViewById(R.id.code_used);

        useButton = findViewById(R.id.btn_use_code);
        useButton.setOnClickListener(this::onUseClick);

        // Enables search as soon as any text is present; the exact length rule is only checked
        // when search is tapped.
        inputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchButton.setEnabled(true);
                } else {
                    searchButton.setEnabled(false);
                }
            }
        });
    }

    private void onUseClick(View view) {
        // The button is disabled before the request so repeated taps cannot send the same code
        // twice. The error path re-enables it. On success the button is hidden instead, and the
        // lookup of an unused code shows it enabled again.
        useButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在兑换...", "兑换成功");
        // The code sent is read from the field again at tap time, not kept from the lookup, so
        // text edited after a lookup is what gets redeemed. subscribeOn moves the request to IO
        // whatever its place in the chain, while observeOn puts the callbacks on the main thread.
        Disposable disposable = ApiClient.getInstance().vip().useActivationCode(inputLayout.getEditText().getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onUseCodeResponse, this::onUseCodeError);
        disposables.add(disposable);
    }

    private void onUseCodeError(Throwable throwable) {
        throwable.printStackTrace();
        useButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }

    /**
     * Ends the loading dialog through successLoadingDialog rather than closeLoadingDialog, and
     * switches the panel to the used state so the code cannot be redeemed again from this view.
     */
    private void onUseCodeResponse(SimpleResponse response) {
        if (response.ok()) {
            ToastUtils.successLoadingDialog();
            notUsedText.setVisibility(View.GONE);
            usedText.setVisibility(View.VISIBLE);
            useButton.setVisibility(View.GONE);
            // The response data is read as a JSON object; the expiry is applied only when that key
            // is present.
            JsonObject jsonObject = response.getData().getAsJsonObject();
            if (jsonObject.has("vipExpireTime")) {
                AuthContext authContext = KingApp.SharedInstance().getAuthContext();
                authContext.setVipExpireTime(jsonObject.get("vipExpireTime").getAsLong());
                // The updated context is stored back through setAuthContext so the app-wide copy
                // carries the new expiry.
                KingApp.SharedInstance().setAuthContext(authContext);
            }
        } else {
            // A non-ok reply is wrapped in a Throwable carrying the server message, so one path
            // re-enables the button, closes the dialog and shows the message.
            onUseCodeError(new Throwable(response.getMsg()));
        }

    }


    private void onSearchClick(View view) {
        // Exactly 16 characters are required: 15 or 17 shows a toast and sends nothing. The check
        // comes before the button is disabled, so a rejected tap leaves search usable.
        if (inputLayout.getEditText().getText().length() != 16) {
            ToastUtils.shortCenterToast(ActivationCodeActivity.this, "请输入16位长度兑换码");
            return;
        }
        searchButton.setEnabled(false);
        // Hides the previous result so stale details are not shown while the new lookup runs.
        infoLayout.setVisibility(View.GONE);

        ToastUtils.showLoadingDialog(this, "正在查询...", "查询成功");

        // The three-callback subscribe makes onQueryComplete run once a successful stream
        // finishes, closing the dialog and re-enabling search.
        Disposable disposable = ApiClient.getInstance().vip().getActivationCodeInfo(inputLayout.getEditText().getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onQueryResponse, this::onQueryError, this::onQueryComplete);
        disposables.add(disposable);
    }

    private void onQueryComplete() {
        ToastUtils.closeLoadingDialog();
        searchButton.setEnabled(true);
    }

    private void onQueryError(Throwable throwable) {
        throwable.printStackTrace();
        // RxJava does not call onComplete after onError, so the error path restores the dialog and
        // search button itself.
        onQueryComplete();
        ToastUtils.shortCenterToast(ActivationCodeActivity.this, throwable.getMessage());
    }

    private void onQueryResponse(SimpleResponse response) {
        if (response.ok()) {
            Gson gson = new Gson();
            // Gson maps the response data tree onto KingActivationCode.
            KingActivationCode activationCode = gson.fromJson(response.getData(), KingActivationCode.class);

            codeName.setText(activationCode.getGoodsName());
            codeDesc.setText(activationCode.getCodeDesc());
            // The constant is on the left, so a null used value falls into the unused branch.
            if (YesNo.YES.equals(activationCode.getUsed())) {
                notUsedText.setVisibility(View.GONE);
                usedText.setVisibility(View.VISIBLE);
                useButton.setVisibility(View.GONE);
            } else {
                notUsedText.setVisibility(View.VISIBLE);
                usedText.setVisibility(View.GONE);
                useButton.setVisibility(View.VISIBLE);
                // Re-enabled here because onUseClick disables it and only the error path turns it
                // back on.
                useButton.setEnabled(true);
            }
            infoLayout.setVisibility(View.VISIBLE);
        } else {
            onQueryError(new Throwable(response.getMsg()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
