/*
 * Dialog built on its own layout with a title, message, two buttons, a spacer and a text field.
 * All views are looked up once, and everything except the title starts hidden. Each setter reveals
 * only its own part, and the spacer appears only when both buttons are visible.
 */
package android.ui.bundle.compat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.ui.bundle.R;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class CustomDialog extends Dialog {

    public TextView titleView, messageView;
    public Button positiveButton, negativeButton;
    public View spaceView;
    public EditText editText;

    public CustomDialog(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Runs after super in every constructor, so the content view is in place before findViewById.
     */
    public final void initViews(Context context) {
        setContentView(R.layout.custom_dialog);
        titleView = findViewById(R.id.title);
        editText = findViewById(R.id.edit_text);
        messageView = findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive);
        negativeButton = findViewById(R.id.negative);
        spaceView = findViewById(R.id.space);

        messageView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
        editText.setVisibility(View.GONE);

    }

    /**
     * Returns the field even while it is hidden; call showEditor(true) to display it.
     */
    public EditText getEditor() {
        return editText;
    }

    public void setMessage(String message) {
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }


    /**
     * Whichever button setter runs second turns on the spacer; setting positive and then negative
     * shows it during this call.
     */
    public void setNegativeButton(String info, View.OnClickListener listener) {
        negativeButton.setText(info);
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
        if(positiveButton.getVisibility()==View.VISIBLE){
            spaceView.setVisibility(View.VISIBLE);
        }
    }

    public void setPositiveButton(String info, View.OnClickListener listener) {
        positiveButton.setText(info);
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(View.VISIBLE);
        if(negativeButton.getVisibility()==View.VISIBLE){
            spaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes to the layout's title view instead of calling the Dialog's own setTitle.
     */
    @Override
    public void setTitle(@Nullable CharSequence title) {
        titleView.setText(title);
    }


    /**
     * Passing false does nothing, so an editor that is already shown stays visible.
     */
    public void showEditor(boolean showEditor) {
        if (showEditor) {
            editText.setVisibility(View.VISIBLE);
        }
    }

    public CustomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews(context);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews(context);
    }
}
