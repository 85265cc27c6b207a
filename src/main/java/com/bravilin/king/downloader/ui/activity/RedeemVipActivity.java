/*
 * Lets the user redeem a VIP code and judges the outcome against a saved user snapshot. onCreate
 * obtains the UserViewModel, wires the input field and submit button, and observes redeemResult.
 * loadUserInfo saves the current user as prevUserInfo, observes userInfoResult and asks for a
 * refresh. onRedeemResponse compares VIP expiry times: only an expiry later than the snapshot
 * counts as success and closes the screen.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;

import king.AppComponent;
import king.RedeemClickListener;
import king.RedeemVipCompanion;
import king.RedeemVipView;
import king.RedeemObserver;
import king.DependencyInjector;
import king.BitmapViewUtils;
import king.RedeemVipBinding;
import king.UserInfo;
import king.UserViewModel;
import king.ExtractCallback;
import kotlin.jvm.internal.Intrinsics;

public final class RedeemVipActivity extends AppCompatActivity implements RedeemVipView {
    public static final RedeemVipCompanion Companion = new RedeemVipCompanion(null);
    public RedeemVipBinding binding;
    /**
     * Snapshot taken in loadUserInfo; it must be set before a successful redeem response arrives,
     * or onRedeemResponse throws UninitializedPropertyAccessException.
     */
    public UserInfo prevUserInfo;
    public UserViewModel userViewModel;

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void onBackRequested() {
        BitmapViewUtils.hideLoading(this);
    }

    @Override
    public final void onRedeemResponse(BaseResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        if (response.isSuccess()) {
            Object data = response.getData();
            // A successful response without data throws here, because Kotlin's checkNotNull raises
            // NullPointerException.
            Intrinsics.checkNotNull(data);
            long vipExpireTime = ((UserInfo) data).getVipExpireTime();
            UserInfo userInfo = this.prevUserInfo;
            if (userInfo == null) {
                Intrinsics.throwUninitializedPropertyAccessException("prevUserInfo");
                userInfo = null;
            }
            // The new expiry must be strictly later. With old and new both at 1000, the user gets
            // the not-updated toast and the screen stays open; with 2000 against 1000, the success
            // toast shows and the activity finishes.
            if (vipExpireTime > userInfo.getVipExpireTime()) {
                String string2 = getString(R.string.rv_success);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(R.string.rv_success)");
                BitmapViewUtils.showToast(this, string2);
                finish();
                return;
            }
            BitmapViewUtils.showToast(this, getString(R.string.common_vip_status_not_update));
            return;
        }
        Context context2 = this;
        String string3 = response.getMsg();
        // A failure without a message still shows a toast, only an empty one.
        if (string3 == null) {
            string3 = "";
        }
        BitmapViewUtils.showToast(context2, string3);
    }

    @Override
    public final void onUserInfo(UserInfo userInfo) {
    }

    public final UserViewModel getUserViewModel() {
        UserViewModel userViewModel = this.userViewModel;
        if (userViewModel != null) {
            return userViewModel;
        }
        // Throws if called before onCreate assigns the field, so the return null is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
        return null;
    }

    @Override
    public final void loadUserInfo() {
        UserInfo user = getUserViewModel().getUserInfo();
        // With no current user, nothing is snapshotted, observed or refreshed.
        if (user != null) {
            this.prevUserInfo = user;
            getUserViewModel().userInfoResult.observe(this, new RedeemObserver(this, 0));
            getUserViewModel().refreshUserInfo();
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The view model is fetched before super.onCreate, so getUserViewModel already works when
        // the redeemResult observer is registered at the end.
        this.userViewModel = (UserViewModel) ((AppComponent) DependencyInjector.component()).userViewModelProvider.get();
        super.onCreate(savedInstanceState);
        RedeemVipBinding binding = RedeemVipBinding.inflate(getLayoutInflater());
        View rootView = binding.rootView;
        setContentView(rootView);
        this.binding = binding;
        // Root and submit share RedeemClickListener, told apart only by their int argument (0 and
        // 1); the redeemResult observer uses 2.
        rootView.setOnClickListener(new RedeemClickListener(this, 0));

        RedeemVipBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            backBinding = null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(imageView);

        RedeemVipBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            titleBinding = null;
        }

        titleBinding.toolbar.tvTitle.setText(getString(R.string.rv_title));
        RedeemVipBinding inputBinding = this.binding;
        if (inputBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            inputBinding = null;
        }
        EditText editText = inputBinding.edtRv;
        Intrinsics.checkNotNullExpressionValue(editText, "binding.edtRv");
        BitmapViewUtils.setupInput(editText);

        RedeemVipBinding submitBinding = this.binding;
        if (submitBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            submitBinding = null;
        }
        submitBinding.tvRvSubmit.setOnClickListener(new RedeemClickListener(this, 1));
        // Redeem results return through a RedeemObserver holding this activity; the success check
        // in onRedeemResponse relies on loadUserInfo having stored prevUserInfo first.
        this.getUserViewModel().redeemResult.observe(this, new RedeemObserver(this, 2));
    }

    @Override
    public final void showDialog(String s, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, s, callback);
    }

    @Override
    public final void onError(BaseResponse baseResponse) {
        Intrinsics.checkNotNullParameter(baseResponse, "baseResponse");
        BitmapViewUtils.showErrorResponse(this, baseResponse);
    }

    @Override
    public final void showToast(String msg) {
        BitmapViewUtils.showToast(this, msg);
    }
}
