/*
 * Shows VIP membership plans, lets the user pick a plan, a payment method and an optional coupon
 * code, then creates a server order and pays it. Plans come from the app's user config, or from a
 * built-in list when there is none. The chosen row is tracked only by the child views' selected
 * flag, and its index is mapped back into getGoodsList(). A verified coupon is kept in
 * couponCode/couponType/couponAmount, which refreshCouponText turns into a discounted price.
 * Paying runs createPayOrder2, then the Alipay PayTask, then queryPayStatus, whose success stores
 * the VIP expiry time and closes the screen. Every subscription goes into disposables, which
 * onDestroy releases.
 */
package com.bravilin.king.downloader.module.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alipay.sdk.app.PayTask;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.tencent.bugly.crashreport.BuglyLog;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.bean.UserConfig;
import com.bravilin.king.downloader.bean.VipGoods;
import com.bravilin.king.downloader.bean.msg.ReloadConfigDataEvent;

import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayActivity extends BaseActivity {
    public static final String TAG = "PayActivity";

    public CheckBox wepayCheckBox;
    public CheckBox alipayCheckBox;
    public CheckBox qqpayCheckBox;
    public TextView payButton;
    public LinearLayout goodsContainer;

    /**
     * Compared in onActivityResult; a result carrying this code triggers a server status query for
     * payId.
     */
    public static final int payRequestCode = 9;

    // 福利码
    public String couponCode;
    /**
     * "subtract" makes couponAmount a yuan amount taken off the price; any other type makes it a
     * percentage off.
     */
    public String couponType;
    public int couponAmount;
    public TextView couponText;
    public BottomSheetBehavior couponSheetBehavior;
    public TextInputLayout codeInputLayout;
    public TextView useCodeButton;

    public CompositeDisposable disposables;

    /**
     * Server order id from the last successful createPayOrder response; queryPayStatus sends it,
     * so a status query is only meaningful after an order was created.
     */
    public Integer payId;

    /**
     * Kept apart from disposables so that a new pay tap or status query can dispose the previous
     * in-flight request before starting another.
     */
    public Disposable createOrderDisposable;
    public Disposable payStatusDisposable;

    /**
     * Returns the configured list when user config exists, otherwise a new fallback list on each
     * call. Row index i is looked up again through this method, so rows and list must stay in the
     * same order between calls.
     */
    private List<VipGoods> getGoodsList() {
        UserConfig userConfig = KingApp.SharedInstance().getUserConfig();
        if (userConfig != null) {
            return userConfig.getVipGoodsList();
        }

        List<VipGoods> goods = new ArrayList<>();
        // The first argument is the id later sent as goodsId when an order is created.
        goods.add(new VipGoods(365, "年度会员", new BigDecimal(118), "每月￥9", "人气首选"));
        goods.add(new VipGoods(90, "季度会员", new BigDecimal(68), "每月￥22"));
        goods.add(new VipGoods(30, "单月会员", new BigDecimal(30), "每月￥30"));
        goods.add(new VipGoods(0, "永久会员", new BigDecimal(268), "永久有效"));
        return goods;
    }

    private void initCouponViews() {
        codeInputLayout = findViewById(R.id.et_code_input);

        // Cancelling clears only couponCode; refreshCouponText treats an empty code as no coupon,
        // and createPayOrder2 then sends a null code.
        findViewById(R.id.btn_cancel_use_code).setOnClickListener((v) -> {
            couponCode = null;
            couponText.setText("使用福利码");
            couponSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        findViewById(R.id.dialog_close).setOnClickListener((v) -> {
            couponSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        useCodeButton = findViewById(R.id.btn_use_code);
        useCodeButton.setOnClickListener((v) -> {
            // An empty input asks for a code, and 1 to 3 characters are rejected locally, so only
            // codes of 4 or more characters reach the server.
            if (codeInputLayout.getEditText().getText().length() < 1) {
                ToastUtils.shortCenterToast(this, "请输入福利码");
                return;
            }

            if (codeInputLayout.getEditText().getText().length() < 4) {
                ToastUtils.shortCenterToast(this, "无效的福利码");
                return;
            }

            checkCoupon(codeInputLayout.getEditText().getText().toString());
        });
    }

    private void renderGoods() {
        // Old rows are cleared first so that a config reload event does not duplicate them.
        goodsContainer.removeAllViews();

        for (VipGoods goods : getGoodsList()) {
            View item = getLayoutInflater().inflate(R.layout.layout_vip_goods, goodsContainer, false);
            TextView name = item.findViewById(R.id.tv_name);
            TextView price = item.findViewById(R.id.tv_price);
            TextView originPrice = item.findViewById(R.id.tv_origin_price);

            name.setText(goods.getName());
            // intValue truncates, so whole prices print without decimals and others print with
            // two: 118 gives "¥118", while 9.9 compares unequal to 9 and gives "¥9.90".
            BigDecimal intPrice = new BigDecimal(goods.getPrice().intValue());
            if (intPrice.compareTo(goods.getPrice()) == 0) {
                price.setText(String.format("¥%s", goods.getPrice().setScale(0, BigDecimal.ROUND_HALF_UP)));
            } else {
                price.setText(String.format("¥%s", goods.getPrice().setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
            originPrice.setText(goods.getPromotionText());

            if (!TextUtils.isEmpty(goods.getTag())) {
                TextView badgeText = item.findViewById(R.id.tv_vip_badge);
                badgeText.setText(goods.getTag());
                badgeText.setVisibility(View.VISIBLE);
            }

            item.setOnClickListener((v) -> {
                selectGoods(v);
            });

            goodsContainer.addView(item);
        }

        // Clicking the first row selects it and refreshes the coupon text, so a plan is selected
        // as soon as the rows are built.
        goodsContainer.getChildAt(0).performClick();
    }

    /**
     * Keeps a single selection by marking only the clicked row as selected, then reprices the
     * coupon text for that plan.
     */
    private void selectGoods(View v) {
        for (int i = 0; i < goodsContainer.getChildCount(); i++) {
            View child = goodsContainer.getChildAt(i);
            if (child == v) {
                child.setSelected(true);
            } else {
                child.setSelected(false);
            }
        }

        refreshCouponText();
    }

    // 校验福利码
    private void checkCoupon(String code) {
        // The button stays disabled until the success or error callback re-enables it, which
        // blocks duplicate checks.
        useCodeButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在校验福利码...");

        // The request runs on the io scheduler and its callbacks run on the main thread, where
        // views may be touched.
        disposables.add(ApiClient.getInstance().auth().isCouponValid(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        this::onCouponResponse,
                        this::onCouponError
                ));
    }

    private void onCouponResponse(SimpleResponse response) {
        // A response that is not ok is routed through onCouponError with the server message, so
        // both failure paths share the same cleanup.
        if (response.ok()) {
            JsonObject data = response.getData().getAsJsonObject();
            couponCode = data.get("coupon").getAsString();
            couponType = data.get("couponType").getAsString();
            couponAmount = data.get("couponAmount").getAsInt();
            refreshCouponText();
            ToastUtils.closeLoadingDialog();
            useCodeButton.setEnabled(true);
            couponSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            onCouponError(new Throwable(response.getMsg()));
        }
    }

    private void onCouponError(Throwable error) {
        ToastUtils.closeLoadingDialog();
        useCodeButton.setEnabled(true);
        ToastUtils.longCenterToast(this, error.getMessage());
    }

    private void refreshCouponText() {
        // A coupon counts only with a non-empty code and type and a positive amount; otherwise the
        // default label is shown.
        if (TextUtils.isEmpty(couponCode) || TextUtils.isEmpty(couponType) || couponAmount <= 0) {
            couponText.setText("使用福利码");
        } else {
            String discountText = couponAmount + "%";
            if ("subtract".equals(couponType)) {
                discountText = couponAmount + "元";
            }

            String text = "已使用福利码:" + couponCode + ", 支付时将获得" + discountText + "的优惠";

            // The selected row's index picks the plan; with no row selected, goods stays null and
            // the text is shown without a final price.
            VipGoods goods = null;
            for (int i = 0; i < goodsContainer.getChildCount(); i++) {
                View child = goodsContainer.getChildAt(i);
                if (child.isSelected()) {
                    goods = getGoodsList().get(i);
                    break;
                }
            }

            if (goods != null) {
                // For "subtract" the result is price minus amount, so 118 with 10 gives 108.
                // Otherwise it is price × (100 − amount) / 100, kept to one decimal and rounded
                // down, so 118 with 12 gives 10384 / 100 = 103.84 and then 103.8.
                BigDecimal coupon = "subtract".equals(couponType)?
                        new BigDecimal(couponAmount) : new BigDecimal(100 - couponAmount);
                BigDecimal price = "subtract".equals(couponType)?
                        goods.getPrice().subtract(new BigDecimal(couponAmount)) :
                        goods.getPrice().multiply(coupon).divide(new BigDecimal(100), 1, RoundingMode.DOWN);
                text = text + ", 实付金额为:" + price.toString() + "元";

                // lastIndexOf is used because the same digits may appear earlier, in the code or
                // the discount, while the price is always appended last. Only the price is colored
                // red.
                int start = text.lastIndexOf(price.toString());
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff4444")),
                        start, start + price.toString().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                couponText.setText(builder);
                return;
            }
            couponText.setText(text);
        }
    }

    private void dismissPayLoading() {
        payButton.setEnabled(true);
        ToastUtils.closeLoadingDialog();
    }

    /**
     * With no row selected, goodsId stays 0.
     */
    private void createPayOrder2() {
        if (createOrderDisposable != null) {
            createOrderDisposable.dispose();
        }

        int goodsId = 0;
        for (int i = 0; i < goodsContainer.getChildCount(); i++) {
            View child = goodsContainer.getChildAt(i);
            if (child.isSelected()) {
                goodsId = getGoodsList().get(i).getId();
                break;
            }
        }

        // 支付方式
        boolean wepay = wepayCheckBox.isChecked();
        boolean qqpay = qqpayCheckBox.isChecked();

        String payMethod;
        if (wepay) {
            payMethod = "wxpay";
        } else if (qqpay) {
            payMethod = "qqpay";
        } else {
            payMethod = "alipay";
        }

        payButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在发起支付...");

        // Both the completion handler and the error path re-enable the pay button and close the
        // loading dialog.
        createOrderDisposable = ApiClient.getInstance().vip().createPayOrder(goodsId, payMethod, couponCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        (res) -> onCreateOrderResponse(res),
                        (e) -> onCreateOrderError(e),
                        () -> dismissPayLoading()
                );
        disposables.add(createOrderDisposable);
    }

    private void onCreateOrderResponse(SimpleResponse response) {
        if (response.ok()) {
            JsonObject payInfo = response.getData().getAsJsonObject();
            payId = payInfo.get("payId").getAsInt();
            String payUrl = payInfo.get("payUrl").getAsString();

            // 发起支付
            Disposable disposable = Observable.create(
                    (emitter) -> {
                        emitter.onNext(new PayTask(PayActivity.this).payV2(payUrl, true));
                        emitter.onComplete();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            (res) -> handlePayResult((Map<String, String>) res),
                            (error) -> showPayError(error)
                    );

            disposables.add(disposable);

        } else {
            // 生成订单失败
            onCreateOrderError(new Throwable(response.getMsg()));
        }
    }

    private void onCreateOrderError(Throwable error) {
        ToastUtils.longCenterToast(this, error.getMessage());
        dismissPayLoading();
    }

    private void handlePayResult(Map<String, String> result) {
        String resultStatus = result.get("resultStatus");
        // These three statuses are treated as finished and confirmed with the server; 6001 is
        // reported as a user cancellation, and any other status shows the SDK's memo.
        if ("9000".equals(resultStatus) || "6004".equals(resultStatus) || "8000".equals(resultStatus)) {
            // 支付完成, 向服务器查询支付状态
            Toast.makeText(this, "支付完成", Toast.LENGTH_SHORT).show();
            queryPayStatus();
        } else if ("6001".equals(resultStatus)){
            Toast.makeText(this, "用户取消支付", Toast.LENGTH_SHORT).show();
        } else { // 支付失败
            Toast.makeText(this, "支付失败:" + result.get("memo"), Toast.LENGTH_SHORT).show();
        }
    }

    private void showPayError(Throwable error) {
        error.printStackTrace();
        Toast.makeText(this, "支付失败:" + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Earlier queries are disposed so that repeated "我已支付" taps do not stack. retry(3)
     * resubscribes up to three times after an error before the fail dialog is shown.
     */
    private void queryPayStatus() {
        if (payStatusDisposable != null) {
            payStatusDisposable.dispose();
        }

        payStatusDisposable = ApiClient.getInstance().vip().payStatus(payId)
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        res -> onPayStatusResponse(res),
                        error -> showPayFailDialog(error)
                );
        disposables.add(payStatusDisposable);
    }

    private void onPayStatusResponse(SimpleResponse response) {
        if (response.ok()) {
            JsonObject payInfo = response.getData().getAsJsonObject();
            int payStatus = payInfo.get("payStatus").getAsInt(); // 支付状态: 1 为支付成功
            if (payStatus == 1) {

                // The expiry is written back through setAuthContext only when the server sends a
                // non-null value.
                if (!payInfo.get("vipExpireTime").isJsonNull()) {
                    AuthContext authContext = KingApp.SharedInstance().getAuthContext();
                    authContext.setVipExpireTime(payInfo.get("vipExpireTime").getAsLong());
                    KingApp.SharedInstance().setAuthContext(authContext);
                }

                Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Any payStatus other than 1 counts as unpaid.
                showPayFailDialog(new Throwable());
            }

        } else {
            showPayFailDialog(new Throwable(response.getMsg()));
        }
    }

    /**
     * The error is not shown to the user. "我已支付" queries again, so the user can repeat the check
     * until it succeeds or they choose "未支付".
     */
    private void showPayFailDialog(Throwable error) {
        new AlertDialogBuilder(this)
                .setTitle("温馨提示")
                .setMessage("您好，您的支付结果显示失败!\n如果您确认已经支付，请点击\"我已支付\"!\n如有疑问，请联系客服处理!")
                .setNegativeButton("未支付", null)
                .setPositiveButton("我已支付", (v) -> queryPayStatus())
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        setupToolbar(findViewById(R.id.toolbar));

        // Created before any step that subscribes, so that onDestroy can release every request.
        disposables = new CompositeDisposable();

        goodsContainer = findViewById(R.id.vip_goods);

        View wepay = findViewById(R.id.checkbox_wepay);
        View alipay = findViewById(R.id.checkbox_alipay);
        View qqpay = findViewById(R.id.checkbox_qqpay);

        wepayCheckBox = wepay.findViewById(R.id.wepay);
        alipayCheckBox = alipay.findViewById(R.id.alipay);
        qqpayCheckBox = qqpay.findViewById(R.id.qqpay) ;

        couponText = findViewById(R.id.tv_user_coupon);

        // The config value is a semicolon-separated list of wxpay, alipay and qqpay, and each
        // listed row is hidden. Unknown tokens are ignored, and exceptions are only logged so that
        // the screen still opens.
        try {
            String notSupportsPayMethods = KingApp.SharedInstance().getConfigValue("notSupportedPayMethod");
            if (!TextUtils.isEmpty(notSupportsPayMethods)) {
                String[] payMethods = notSupportsPayMethods.split(";");
                for (String payMethod : payMethods) {
                    switch (payMethod) {
                        case "wxpay":
                            wepay.setVisibility(View.GONE);
                            break;
                        case "alipay":
                            alipay.setVisibility(View.GONE);
                            break;
                        case "qqpay":
                            qqpay.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            BuglyLog.e(TAG, "隐藏暂不支持的支付方式异常", e);
        }

        // Checking one box unchecks the other two. Unchecking does nothing, so all three may end
        // up unchecked, which createPayOrder2 treats as Alipay.
        this.wepayCheckBox.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                alipayCheckBox.setChecked(false);
                qqpayCheckBox.setChecked(false);
            }
        });
        this.alipayCheckBox.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                wepayCheckBox.setChecked(false);
                qqpayCheckBox.setChecked(false);
            }
        });

        this.qqpayCheckBox.setOnCheckedChangeListener((v, checked) -> {
            if (checked) {
                alipayCheckBox.setChecked(false);
                wepayCheckBox.setChecked(false);
            }
        });

        couponSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.use_coupon_sheet));
        couponText.setOnClickListener((v) -> {
            if (couponSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                couponSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                couponSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        this.initCouponViews();

        // Tapping a row checks its box, which fires the exclusion listeners above.
        alipay.setOnClickListener((v) -> {
            alipayCheckBox.setChecked(true);
        });
        wepay.setOnClickListener((v) -> {
            wepayCheckBox.setChecked(true);
        });
        qqpay.setOnClickListener((v) -> {
            qqpayCheckBox.setChecked(true);
        });

        alipayCheckBox.setChecked(true);

        payButton = findViewById(R.id.btn_pay);
        payButton.setOnClickListener((v) -> {
            createPayOrder2();
        });

        // This runs after couponText and goodsContainer are bound, because the first row's click
        // calls refreshCouponText.
        renderGoods();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending order, payment and status callbacks, so none of them touch the
        // closed screen.
        disposables.dispose();
        EventBus.getDefault().unregister(this);

        KingApp.SharedInstance().pullLatestUserConfig();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(ReloadConfigDataEvent event) {
        this.renderGoods();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == payRequestCode) {
            queryPayStatus();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
