package app.shared.core.common.usage;

import android.app.Activity;
import android.content.Intent;

import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.module.login.LoginActivity;
import com.bravilin.king.downloader.module.main.PayActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.shared.core.common.util.AlertDialogBuilder;
import king.AppPreferences;

/**
 * The older screens' login, VIP and daily free-use checks. Without a session the login dialog
 * leads to the login screen; a feature for VIPs, or a free user's used-up daily saves, leads to
 * the purchase screen. A VIP has no daily limit.
 */
public class UsageLimiter {
    /** Free saves a user without VIP has each day. */
    public static final int FREE_TIMES_PER_DAY = 3;
    private static final String USED_TIMES_KEY = "FREE_USED_TIMES_";

    public void showLoginDialog(Activity activity) {
        new AlertDialogBuilder(activity)
                .setTitle("温馨提示")
                .setMessage("请先登录后再使用此功能")
                .setPositiveButton("去登录", v -> activity.startActivity(new Intent(activity, LoginActivity.class)))
                .setNegativeButton("取消", null)
                .show();
    }

    public void showVipDialog(Activity activity, String message) {
        new AlertDialogBuilder(activity)
                .setTitle("温馨提示")
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.to_buy_vip), v -> activity.startActivity(new Intent(activity, PayActivity.class)))
                .setNegativeButton(activity.getString(R.string.reject_to), null)
                .show();
    }

    /** True when logged in; otherwise shows the login dialog. */
    public boolean checkAuthContext(Activity activity) {
        if (KingApp.SharedInstance().getAuthContext() == null) {
            showLoginDialog(activity);
            return false;
        }
        return true;
    }

    /** True for a VIP; otherwise shows the VIP dialog. */
    public boolean checkVip(Activity activity) {
        if (!KingApp.SharedInstance().isVip()) {
            showVipDialog(activity, "此功能仅限会员使用，开通会员即可使用哦~");
            return false;
        }
        return true;
    }

    public boolean isFreeTimeUseUp() {
        return !KingApp.SharedInstance().isVip() && usedTimes() >= FREE_TIMES_PER_DAY;
    }

    public void updateUsedTime() {
        AppPreferences.getInstance().putString(todayKey(), String.valueOf(usedTimes() + 1));
    }

    private int usedTimes() {
        return Integer.parseInt(AppPreferences.getInstance().getString(todayKey(), "0"));
    }

    private static String todayKey() {
        return USED_TIMES_KEY + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
