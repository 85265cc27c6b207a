/*
 * Builds a non-cancelable AlertDialog with a horizontal 0–100 progress bar and a text line, then
 * lets callers push progress and detail text into them. setProgressButton must come before show(),
 * which reads the button text while building; the update methods do nothing until show() creates
 * the views.
 */
package app.shared.core.common.util;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The older screens' progress dialog: a title, a percent bar, a detail line (speed and size) and
 * an optional action button (for example "cancel" or "go to the download list").
 */
public class LoadingDialog {
    private final Context context;
    private final String title;
    private String buttonText;
    private View.OnClickListener buttonListener;
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView detailView;

    public LoadingDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public LoadingDialog setProgressButton(String text, View.OnClickListener listener) {
        this.buttonText = text;
        this.buttonListener = listener;
        return this;
    }

    public LoadingDialog show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20dp in pixels: at density 2.0 the padding is 40px on the sides, 20px on top and none at
        // the bottom.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        detailView = new TextView(context);
        layout.addView(progressBar);
        layout.addView(detailView);
        // Not cancelable, so back and outside taps leave it open; only the button or dismiss()
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(layout).setCancelable(false);
        if (buttonText != null) {
            builder.setNegativeButton(buttonText, null);
        }
        dialog = builder.show();
        // The handler is attached after builder.show(), since getButton returns the button only
        // once the dialog exists.
        if (buttonText != null) {
            // dismiss() runs before the caller's listener, so that listener finds this dialog
            // already closed.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                dismiss();
                if (buttonListener != null) {
                    buttonListener.onClick(v);
                }
            });
        }
        return this;
    }

    public void updateProgress(long percent) {
        if (progressBar != null) {
            progressBar.setProgress((int) percent);
        }
    }

    public void updateDetailProgress(String speed, String detail) {
        if (detailView != null) {
            // Two spaces join the parts: "1.2MB/s" and "3/10MB" show as "1.2MB/s  3/10MB".
            detailView.setText(speed + "  " + detail);
        }
    }

    public boolean isVisible() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isVisible()) {
            dialog.dismiss();
        }
    }

    public void dismissAllowingStateLoss() {
        dismiss();
    }
}
