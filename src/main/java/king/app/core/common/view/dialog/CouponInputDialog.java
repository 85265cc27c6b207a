/*
 * Builds an AlertDialog from the dialog_coupon_input layout when show() runs. It uses the texts
 * and listeners that the chained setters stored beforehand. show() reads those fields once, so the
 * setters must be called before it. getEtCodeInput() and dismissAllowingStateLoss() depend on the
 * input and dialog that show() stores.
 */
package king.app.core.common.view.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bravilin.king.downloader.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A dialog with one input for a coupon code. The positive button's listener decides when the
 * dialog closes (dismissAllowingStateLoss); the negative button closes it, then calls its
 * listener if there is one.
 */
public class CouponInputDialog {
    private final Activity activity;
    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    /**
     * Null until show() runs; dismissAllowingStateLoss() checks for that before dismissing.
     */
    private AlertDialog dialog;
    private TextInputLayout etCodeInput;

    public CouponInputDialog(Activity activity) {
        this.activity = activity;
    }

    public CouponInputDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public CouponInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_coupon_input, null);
        etCodeInput = view.findViewById(R.id.et_code_input);
        // The builder gets null listeners only so that the buttons exist. The real handlers go on
        // the button views after show(), replacing AlertDialog's own click handling, which would
        // dismiss the dialog on every tap.
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null)
                .create();
        // getButton returns the buttons only once the dialog is shown, so this call must come
        // before the listeners are set.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            // The dialog is dismissed first, so the negative listener runs with it already closed.
            dialog.dismiss();
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
        });
    }

    /**
     * Null until show() has run.
     */
    public TextInputLayout getEtCodeInput() {
        return etCodeInput;
    }

    public void dismissAllowingStateLoss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
