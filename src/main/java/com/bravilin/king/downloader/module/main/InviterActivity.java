/*
 * Shows the signed-in user's invite coupon code, accumulated award and reward rules, and lets them
 * copy, share, change the code or ask to withdraw. onCreate leaves at once when the app has no
 * auth context; otherwise it wires the buttons and starts one info request whose answer fills
 * couponCode, totalAward and the rule text. Changing the code goes through CouponInputDialog: the
 * typed value waits in pendingCoupon while the update request runs and becomes couponCode only
 * when the server accepts it. Every request runs on the IO scheduler, delivers on the main thread
 * and is kept in one CompositeDisposable.
 */
package com.bravilin.king.downloader.module.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.utils.ClipBoardUtil;

import com.bravilin.king.downloader.api.ApiClient;
import king.app.core.common.share.SharePanel;
import king.app.core.common.view.dialog.CouponInputDialog;
import app.shared.core.common.util.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class InviterActivity extends BaseActivity {

    public TextView couponText;
    public TextView awardText;
    public TextView ruleText;
    /**
     * Null until the info request succeeds; the withdraw button reads it.
     */
    public BigDecimal totalAward;
    public CompositeDisposable disposables;
    public String couponCode;
    public SharePanel shareHelper;

    /**
     * Set on each modify tap so the submit handler can read the input and dismiss the same dialog.
     */
    public CouponInputDialog dialog;
    public String pendingCoupon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inviter);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        disposables = new CompositeDisposable();

        couponText = findViewById(R.id.tv_coupon);
        awardText = findViewById(R.id.tv_award);
        ruleText = findViewById(R.id.tv_rule);


        // Runs after the layout and views are set up; without an auth context the screen closes
        // before any listener or request is created.
        if (KingApp.SharedInstance().getAuthContext() == null) {
            finish();
            return;
        }

        findViewById(R.id.btn_copy_coupon).setOnClickListener(v -> {
            // couponCode is still null before the info request answers, or if it failed, so
            // copying is refused until a code is known.
            if (TextUtils.isEmpty(couponCode)) {
                ToastUtils.shortCenterToast(InviterActivity.this, "请先设置专属福利码");
                return;
            }
            ClipBoardUtil.setClipBoardText(InviterActivity.this, couponCode);
            ToastUtils.shortCenterToast(InviterActivity.this, "专属福利码已复制");
        });

        String title = KingApp.SharedInstance().getConfigValue("share_title");
        String description = KingApp.SharedInstance().getConfigValue("share_content");
        String url = KingApp.SharedInstance().getConfigValue("share_url");
        String imageUrl = KingApp.SharedInstance().getConfigValue("share_img");
        // Share text is the url, a space, the title, "!" and the description: url "u", title "t"
        // and description "d" give "u t!d".
        String content = url + " " + title + "!" + description;
        shareHelper = new SharePanel(this, title, description, url, imageUrl, content);

        findViewById(R.id.btn_share_to_friends).setOnClickListener(v -> {
            shareHelper.collapse();
        });

        findViewById(R.id.btn_withdraw).setOnClickListener(v -> {
            // compareTo ignores scale, so 50.00 counts as reaching 50 while 49.99 does not. A null
            // award, before loading or after a failed load, takes the under-threshold message.
            if (totalAward != null && totalAward.compareTo(new BigDecimal(50)) >= 0) {
                ToastUtils.shortCenterToast(InviterActivity.this, "请联系客服处理提现");
            } else {
                ToastUtils.shortCenterToast(InviterActivity.this, "获得的奖励金额未满50元！将福利码分享给更多好友，获得更多奖励哦~");
            }
        });

        findViewById(R.id.btn_modify_coupon).setOnClickListener(this::onModifyCouponClick);

        loadInviterInfo();
    }

    private void onModifyCouponClick(View view) {
        // A new dialog is built on every tap; the negative button passes no handler.
        dialog = new CouponInputDialog(this)
                .setPositiveButton("确定修改", this::onCouponSubmit)
                .setNegativeButton("取消", null);
        dialog.show();
    }

    private void onCouponSubmit(View view) {
        // Fewer than 4 characters is rejected with the dialog left open for editing.
        if (dialog.getEtCodeInput().getEditText().getText().length() < 4) {
            ToastUtils.shortCenterToast(InviterActivity.this, "福利码长度不少于4位");
            return;
        }
        ToastUtils.showLoadingDialog(InviterActivity.this, "正在处理...");
        // Kept apart from couponCode so the shown code changes only after the server confirms the
        // update.
        pendingCoupon = dialog.getEtCodeInput().getEditText().getText().toString();
        Disposable disposable = ApiClient.getInstance().auth().updateCouponCode(pendingCoupon)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onCouponUpdateResponse, this::onCouponUpdateError);

        disposables.add(disposable);
    }

    /**
     * On failure the dialog stays open and couponCode keeps its previous value.
     */
    private void onCouponUpdateError(Throwable throwable) {
        ToastUtils.closeLoadingDialog();
        ToastUtils.shortCenterToast(InviterActivity.this, throwable.getMessage());
    }

    private void onCouponUpdateResponse(SimpleResponse response) {
        if (response.ok()) {
            // dismissAllowingStateLoss lets the dialog close even if the activity's state has
            // already been saved when the reply arrives.
            dialog.dismissAllowingStateLoss();
            ToastUtils.closeLoadingDialog();
            couponCode = pendingCoupon;
            couponText.setText(couponCode);
        } else {
            onCouponUpdateError(new Throwable(response.getMsg()));
        }
    }

    private void loadInviterInfo() {
        Disposable disposable = ApiClient.getInstance().auth().getInviterInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onInviterInfoResponse, this::onInviterInfoError);
        disposables.add(disposable);
    }

    private void onInviterInfoError(Throwable throwable) {
        // A failed load leaves couponCode and totalAward null and the text views as laid out.
        ToastUtils.shortCenterToast(InviterActivity.this, "数据获取失败: " + throwable.getMessage());
    }

    private void onInviterInfoResponse(SimpleResponse response) {
        if (response.ok()) {
            JsonObject jsonObject = response.getData().getAsJsonObject();
            // Reads the coupon, totalAward and couponAwardPercent keys with no presence check.
            couponCode = jsonObject.get("coupon").getAsString();
            couponText.setText(couponCode);
            totalAward = jsonObject.get("totalAward").getAsBigDecimal();
            // Prints at most two decimals with no trailing zeros: 3.10 shows as "3.1", 7 as "7",
            // 12.346 as "12.35", 0.5 as "0.5".
            DecimalFormat format = new DecimalFormat("0.##");
            awardText.setText(format.format(totalAward));
            // intValue drops any fraction, so a percent of 12.9 is shown in the rules as 12.
            BigDecimal couponAwardPercent = jsonObject.get("couponAwardPercent").getAsBigDecimal();
            ruleText.setText("活动规则:\n" +
                    "1、将自己的VIP福利码发送给好友，好友在开通/续费VIP的支付页面，填入您的福利码，好友可获得5%的优惠，您将获得该比订单" + couponAwardPercent.intValue() + "%的现金奖励。\n" +
                    "2、福利码长期有效，每笔使用了您福利码的订单，您都会获得奖励，奖励满50元即可提现到支付宝。");
        }else {
            // A non-ok reply reuses the load-failure toast with the server's message.
            onInviterInfoError(new Throwable(response.getMsg()));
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
