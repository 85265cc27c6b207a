/*
 * Shows the settings screen for the current user. onCreate gets a UserViewModel from the
 * dependency component, inflates the layout and gives each of six rows a SettingsClickListener
 * with its own index, 0 to 5. It then renders the user info once and observes userInfoData, so
 * updateUserInfo runs again whenever that data changes. updateUserInfo hides the account-only rows
 * when there is no user and fills in the phone, nickname and VIP expiry. A request success and a
 * refresh do nothing; a failure is shown through showErrorResponse.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

import king.AppComponent;
import king.BitmapViewUtils;
import king.DateUtils;
import king.ExtractCallback;
import king.DependencyInjector;
import kotlin.jvm.internal.Intrinsics;
import king.SettingsBinding;
import king.SettingsClickListener;
import king.SettingsCompanion;
import king.SettingsView;
import king.UserInfo;
import king.UserInfoObserver;
import king.UserViewModel;

/**
 * 设置中心
 */
public final class SettingsActivity extends AppCompatActivity implements SettingsView {

    public static final SettingsCompanion Companion = new SettingsCompanion(null);

    /**
     * Set before super.onCreate; read through getUserViewModel, which throws if it was never set.
     */
    public UserViewModel userViewModel;

    public SettingsBinding binding;

    /**
     * Returns the field, or throws Kotlin's uninitialized-property exception; the trailing return
     * is never reached.
     */
    public final UserViewModel getUserViewModel() {
        final UserViewModel userViewModel = this.userViewModel;
        if (userViewModel != null) {
            return userViewModel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
        return null;
    }

    @Override
    public final void onRequestSuccess(final BaseResponse response) {
    }

    @Override
    public final void updateUserInfo(final UserInfo userInfo) {
        final FrameLayout flSettingsUid = this.binding.flSettingsUid;
        BitmapViewUtils.setVisible(flSettingsUid, userInfo != null);
        final ConstraintLayout clSettingsPhone = this.binding.clSettingsPhone;
        BitmapViewUtils.setVisible(clSettingsPhone, userInfo != null);
        String phone;
        // The fallback text is used when there is no user or the phone is null. An empty phone
        // string is shown as empty text.
        if (userInfo == null || (phone = userInfo.getPhone()) == null) {
            phone = this.getString(R.string.settings_bind_phone);
        }
        this.binding.tvSettingsPhone.setText(phone);
        final ImageView ivSettingsPhoneArrowRight = this.binding.ivSettingsPhoneArrowRight;
        CharSequence boundPhone;
        if (userInfo != null) {
            boundPhone = userInfo.getPhone();
        }
        else {
            boundPhone = null;
        }
        // The arrow is only shown while no phone number is bound
        BitmapViewUtils.setVisible(ivSettingsPhoneArrowRight, boundPhone == null || boundPhone.length() == 0);
        final FrameLayout flSettingsRedeemVip = this.binding.flSettingsRedeemVip;
        BitmapViewUtils.setVisible(flSettingsRedeemVip, userInfo != null);
        final FrameLayout flSettingsVipExpireTime = this.binding.flSettingsVipExpireTime;
        BitmapViewUtils.setVisible(flSettingsVipExpireTime, userInfo != null);
        final FrameLayout flSettingsLogOff = this.binding.flSettingsLogOff;
        BitmapViewUtils.setVisible(flSettingsLogOff, userInfo != null);
        final TextView tvSettingsLogOut = this.binding.tvSettingsLogOut;
        BitmapViewUtils.setVisible(tvSettingsLogOut, userInfo != null);
        final String nickname = userInfo != null ? userInfo.getNickname() : null;
        this.binding.tvSettingsNickname.setText(nickname);
        // With no user the expiry text is left unchanged, and its row is hidden above.
        if (userInfo != null) {
            String expireText;
            // A positive expiry is read as epoch milliseconds and formatted with the yyyy/MM/dd
            // HH:mm pattern; zero or a negative value shows the no-VIP text.
            if (userInfo.getVipExpireTime() > 0L) {
                final SimpleDateFormat dateFormat = DateUtils.createDateFormat();
                dateFormat.applyPattern("yyyy/MM/dd HH:mm");
                expireText = dateFormat.format(new Date(userInfo.getVipExpireTime()));
            }
            else {
                expireText = this.getString(R.string.settings_no_vip_desc);
            }
            this.binding.tvSettingsVipExpireTime.setText(expireText);
        }
    }

    @Override
    public final Context getContext() {
        return this;
    }

    @Override
    public final void showToast(final String s) {
        BitmapViewUtils.showToast(this, s);
    }

    @Override
    public final void onSettingsRefresh() {
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        this.userViewModel = (UserViewModel) ((AppComponent) DependencyInjector.component()).userViewModelProvider.get();
        super.onCreate(bundle);
        final SettingsBinding inflate = SettingsBinding.inflate(this.getLayoutInflater());
        setContentView(inflate.root);
        this.binding = inflate;
        final ImageView ivBack = inflate.toolbar.ivBack;
        BitmapViewUtils.setupBackButton(ivBack);
        this.binding.toolbar.tvTitle.setText(this.getString(R.string.settings_title));
        // Each row gets its own listener instance, told apart only by the index passed here.
        this.binding.clSettingsPhone.setOnClickListener(new SettingsClickListener(this, 0));
        this.binding.flSettingsRedeemVip.setOnClickListener(new SettingsClickListener(this, 1));
        this.binding.flSettingsCache.setOnClickListener(new SettingsClickListener(this, 2));
        this.binding.flSettingsAbout.setOnClickListener(new SettingsClickListener(this, 3));
        this.binding.flSettingsLogOff.setOnClickListener(new SettingsClickListener(this, 4));
        this.binding.tvSettingsLogOut.setOnClickListener(new SettingsClickListener(this, 5));
        // The first render uses the current user info, so the screen is filled before any observed
        // update arrives.
        this.updateUserInfo(this.getUserViewModel().getUserInfo());
        final UserViewModel viewModel = this.getUserViewModel();
        viewModel.userInfoData.observe(this, new UserInfoObserver(this, 1));
    }

    @Override
    public final void showDialog(final String s, final ExtractCallback extractCallback) {
        BitmapViewUtils.showLoading(this, s, extractCallback);
    }

    @Override
    public final void onBackRequested() {
        BitmapViewUtils.hideLoading(this);
    }

    @Override
    public final void onRequestFailed(final BaseResponse baseResponse) {
        BitmapViewUtils.showErrorResponse(this, baseResponse);
    }
}
