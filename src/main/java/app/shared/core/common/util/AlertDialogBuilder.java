/*
 * Setters only store values; show() builds an AppCompat AlertDialog from them and then replaces
 * each button's click handling with one that reads autoClose and calls the stored listener. So
 * settings must be made before show(), except autoClose, which is read at click time.
 * dismissAllowingStateLoss closes the dialog that show() created most recently.
 */
package app.shared.core.common.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The older screens' message dialog: a title, a message and up to two buttons whose listeners
 * get the clicked button. A click closes the dialog unless notAutoCloseDialogWhenClickBtn() was
 * called; a null listener only closes it.
 */
public class AlertDialogBuilder {
    private final Context context;
    private String title;
    private String message;
    private boolean messageCenter;
    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    /**
     * Read when a button is clicked, not when it is bound, so the last value set before the click
     * decides.
     */
    private boolean autoClose = true;
    /**
     * Null until show(); each later show() replaces it, so dismissAllowingStateLoss reaches only
     * the newest dialog.
     */
    private Dialog dialog;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder showMessageCenter() {
        this.messageCenter = true;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialogBuilder notAutoCloseDialogWhenClickBtn() {
        this.autoClose = false;
        return this;
    }

    public AlertDialogBuilder show() {
        return show(true);
    }

    /** Shows the dialog; with cancelable false only its buttons close it. */
    public AlertDialogBuilder show(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            // A null listener here still creates the button; bind() replaces its click handling
            // once the dialog is shown.
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(cancelable);
        // The buttons and the message view exist only after the dialog is shown, so the binding
        // and the gravity change below must follow this call.
        alertDialog.show();
        bind(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveListener);
        bind(alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeListener);
        TextView messageView = alertDialog.findViewById(android.R.id.message);
        if (messageCenter && messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
        // Stored after binding; the click handlers read it only when a click happens, by which
        // time it is set.
        dialog = alertDialog;
        return this;
    }

    private void bind(Button button, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            if (autoClose) {
                dialog.dismiss();
            }
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    /**
     * Does nothing before show() or once the dialog is already closed.
     */
    public void dismissAllowingStateLoss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
