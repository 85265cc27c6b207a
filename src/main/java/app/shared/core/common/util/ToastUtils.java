/*
 * Shows toasts at a chosen gravity and keeps one shared loading dialog in static fields. Each
 * showLoadingDialog first closes the previous dialog and stores the optional success text;
 * successLoadingDialog swaps in that text and closes that same dialog 800 ms later, unless it has
 * been replaced by then.
 */
package app.shared.core.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Toasts of the older screens, and their one app-wide loading dialog: showLoadingDialog opens it
 * (with the text to show on success, if any), successLoadingDialog shows that text and closes it
 * shortly after, closeLoadingDialog closes it at once.
 */
public class ToastUtils {
    private static AlertDialog loadingDialog;
    private static String successText;

    private static void toast(Context context, String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        // NO_GRAVITY leaves the toast at the platform's default position.
        if (gravity != Gravity.NO_GRAVITY) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    public static void shortCenterToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    public static void longCenterToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_LONG, Gravity.CENTER);
    }

    public static void shortBottomToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT, Gravity.BOTTOM);
    }

    public static void shortCommonToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
    }

    public static void showLoadingDialog(Context context, String loadingText) {
        showLoadingDialog(context, loadingText, null);
    }

    public static void showLoadingDialog(Context context, String loadingText, String success) {
        closeLoadingDialog();
        // Overwritten on each show, so a previous call's success text never carries over; null
        // means the message is not swapped.
        successText = success;
        loadingDialog = new AlertDialog.Builder(context).setMessage(loadingText).setCancelable(false).show();
    }

    public static void successLoadingDialog() {
        AlertDialog dialog = loadingDialog;
        if (dialog == null) {
            return;
        }
        if (successText != null) {
            dialog.setMessage(successText);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If showLoadingDialog opened a new dialog within the 800 ms, the new one stays open.
            if (loadingDialog == dialog) {
                closeLoadingDialog();
            }
        }, 800);
    }

    public static void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a later successLoadingDialog returns
        // early.
        loadingDialog = null;
    }
}
