/*
 * Phone-binding screen: the user types a phone number, asks for an SMS code, then submits both.
 * The send button is usable only for an 11-character number while canRequestCode is true, and the
 * action button only for an 11-character number with a non-empty code. Sending goes through
 * UserViewModel.sendSmsCode with this activity as the SmsCodeCallback; success starts a one-second
 * repeating countdown task, failure re-enables sending. Binding launches UserBindPhoneTask in the
 * view model's scope, and results come back through the bindPhoneState and userState observers.
 */
package com.bravilin.king.downloader.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelKt;

import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.entity.BaseResponse;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import king.ActivityBindPhoneBinding;
import king.AppComponent;
import king.BindPhoneActivityCompanion;
import king.BitmapViewUtils;
import king.ButtonTouchListener;
import king.DependencyInjector;
import king.ExtractCallback;
import kotlin.jvm.internal.Intrinsics;
import king.PhoneTextWatcher;
import king.SmsCodeCallback;
import king.SmsCodeTextWatcher;
import king.SmsCountdownTask;
import king.TaskExecutors;
import king.UserBindPhoneTask;
import king.UserResultObserver;
import king.UserViewModel;

public final class BindPhoneActivity extends AppCompatActivity implements View.OnClickListener, SmsCodeCallback {
    public static final BindPhoneActivityCompanion companion = new BindPhoneActivityCompanion(null);
    public ActivityBindPhoneBinding binding;
    /**
     * Starting value of the countdown field, in seconds.
     */
    public int countdownSeconds = 60;
    public float downX;
    public float downY;
    /**
     * Kept so onDestroy can cancel the repeating countdown.
     */
    public ScheduledFuture countdownTask;
    /**
     * False from a send tap until the request fails; while false the send button stays disabled.
     */
    public boolean canRequestCode = true;
    public UserViewModel userViewModel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The view model is taken from the app's dependency graph before super.onCreate.
        this.userViewModel = (UserViewModel) ((AppComponent) DependencyInjector.component()).userViewModelProvider.get();
        super.onCreate(savedInstanceState);
        ActivityBindPhoneBinding inflated = ActivityBindPhoneBinding.inflate(getLayoutInflater());
        setContentView(inflated.root);
        // Every later binding null check throws only when a method runs before this assignment.
        this.binding = inflated;

        ImageView ivBack = inflated.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(ivBack, "binding.toolbar.ivBack");
        BitmapViewUtils.setupBackButton(ivBack);

        ActivityBindPhoneBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(R.string.bp_title));

        ActivityBindPhoneBinding phoneBinding = this.binding;
        if (phoneBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        EditText edtBpPhone = phoneBinding.edtBpPhone;
        PhoneTextWatcher phoneWatcher = new PhoneTextWatcher(this);
        edtBpPhone.addTextChangedListener(phoneWatcher);

        ActivityBindPhoneBinding codeBinding = this.binding;
        if (codeBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        EditText edtBpSmsCode = codeBinding.edtBpSmsCode;
        SmsCodeTextWatcher codeWatcher = new SmsCodeTextWatcher(this);
        edtBpSmsCode.addTextChangedListener(codeWatcher);

        ActivityBindPhoneBinding sendBinding = this.binding;
        if (sendBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // setOnClickListener makes a view clickable again, so updateButtonStates must run after
        // these listeners are set or disabled buttons would accept taps.
        sendBinding.tvBpSendSmsCode.setOnClickListener(this);

        ActivityBindPhoneBinding actionBinding = this.binding;
        if (actionBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        actionBinding.tvBpAction.setOnClickListener(this);

        ActivityBindPhoneBinding touchBinding = this.binding;
        if (touchBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        View tvBpSendSmsCode = touchBinding.tvBpSendSmsCode;

        ButtonTouchListener listener = new ButtonTouchListener(this, 2);
        tvBpSendSmsCode.setOnTouchListener(listener);

        // Sets the first enabled state: with both fields empty, both buttons start disabled.
        updateButtonStates();

        UserViewModel viewModel = this.userViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
            throw null;
        }
        UserResultObserver bindObserver = new UserResultObserver(this, 1);
        // Observers are bound to this activity's lifecycle, so LiveData stops delivering once the
        // screen is destroyed.
        viewModel.bindPhoneState.observe(this, bindObserver);

        UserViewModel userModel = this.userViewModel;
        if (userModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
            throw null;
        }
        UserResultObserver userObserver = new UserResultObserver(this, 0);
        userModel.userState.observe(this, userObserver);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops ticks that would otherwise keep updating the buttons after the screen is gone.
        if (this.countdownTask != null) {
            this.countdownTask.cancel(true);
        }
    }

    /**
     * Rechecks both buttons from the current field text and canRequestCode; the text watchers and
     * the SMS result call it again when these change.
     */
    public final void updateButtonStates() {
        ActivityBindPhoneBinding sendButtonBinding = this.binding;
        if (sendButtonBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        View tvBpSendSmsCode = sendButtonBinding.tvBpSendSmsCode;
        Intrinsics.checkNotNullExpressionValue(tvBpSendSmsCode, "binding.tvBpSendSmsCode");

        ActivityBindPhoneBinding phoneBinding = this.binding;
        if (phoneBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        boolean actionEnabled = false;
        // Only the length is checked: a 10-character number keeps sending off, while 11 characters
        // with canRequestCode true turn it on.
        boolean sendEnabled = phoneBinding.edtBpPhone.getText().length() == 11 && this.canRequestCode;
        tvBpSendSmsCode.setBackgroundResource(sendEnabled ? R.drawable.shape_rect_solid_primary_cmax : R.drawable.shape_rect_solid_ffcbbeff_cmax);
        // Clickable false blocks taps entirely, and the lighter background shows the button as
        // disabled.
        tvBpSendSmsCode.setClickable(sendEnabled);

        ActivityBindPhoneBinding actionBinding = this.binding;
        if (actionBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        View tvBpAction = actionBinding.tvBpAction;
        Intrinsics.checkNotNullExpressionValue(tvBpAction, "binding.tvBpAction");

        ActivityBindPhoneBinding phoneCheckBinding = this.binding;
        if (phoneCheckBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // For example, 11 characters in the phone field and "1" in the code field enable the
        // action button; an empty code keeps it off.
        if (phoneCheckBinding.edtBpPhone.getText().length() == 11) {
            ActivityBindPhoneBinding codeBinding = this.binding;
            if (codeBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            CharSequence text = codeBinding.edtBpSmsCode.getText();
            Intrinsics.checkNotNullExpressionValue(text, "binding.edtBpSmsCode.text");
            if (text.length() > 0) {
                actionEnabled = true;
            }
        }
        tvBpAction.setBackgroundResource(actionEnabled ? R.drawable.shape_rect_solid_primary_cmax : R.drawable.shape_rect_solid_ffcbbeff_cmax);
        tvBpAction.setClickable(actionEnabled);
    }

    @Override
    public void onClick(View v) {
        ActivityBindPhoneBinding clickBinding = this.binding;
        if (clickBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // Send-code tap: hides whichever keyboard is open, locks sending, then asks the view model
        // for a code.
        if (Intrinsics.areEqual(v, clickBinding.tvBpSendSmsCode)) {
            ActivityBindPhoneBinding phoneFocusBinding = this.binding;
            if (phoneFocusBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (phoneFocusBinding.edtBpPhone.hasFocus()) {
                ActivityBindPhoneBinding phoneBinding = this.binding;
                if (phoneBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                EditText edtBpPhone = phoneBinding.edtBpPhone;
                Intrinsics.checkNotNullExpressionValue(edtBpPhone, "binding.edtBpPhone");
                BitmapViewUtils.hideKeyboard(edtBpPhone);
            }
            ActivityBindPhoneBinding codeFocusBinding = this.binding;
            if (codeFocusBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            if (codeFocusBinding.edtBpSmsCode.hasFocus()) {
                ActivityBindPhoneBinding codeBinding = this.binding;
                if (codeBinding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                EditText edtBpSmsCode = codeBinding.edtBpSmsCode;
                Intrinsics.checkNotNullExpressionValue(edtBpSmsCode, "binding.edtBpSmsCode");
                BitmapViewUtils.hideKeyboard(edtBpSmsCode);
            }
            // Cleared and applied before the request, so a second tap during the network call
            // finds the button unclickable and cannot send twice.
            this.canRequestCode = false;
            updateButtonStates();

            UserViewModel viewModel = this.userViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
                throw null;
            }
            ActivityBindPhoneBinding sendBinding = this.binding;
            if (sendBinding != null) {
                // Passes this activity as the callback, so the reply arrives in onSmsCodeResult.
                viewModel.sendSmsCode(sendBinding.edtBpPhone.getText().toString(), this);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
        ActivityBindPhoneBinding actionCheckBinding = this.binding;
        if (actionCheckBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        // Bind tap: shows the bp_binding loading text, then starts the bind task; its result comes
        // back through the bindPhoneState observer.
        if (Intrinsics.areEqual(v, actionCheckBinding.tvBpAction)) {
            String message = getString(R.string.bp_binding);
            showLoading(message, null);

            UserViewModel viewModel = this.userViewModel;
            if (viewModel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("userViewModel");
                throw null;
            }
            ActivityBindPhoneBinding phoneBinding = this.binding;
            if (phoneBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String phone = phoneBinding.edtBpPhone.getText().toString();
            ActivityBindPhoneBinding codeBinding = this.binding;
            if (codeBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            String code = codeBinding.edtBpSmsCode.getText().toString();
            Intrinsics.checkNotNullParameter(phone, "phone");
            Intrinsics.checkNotNullParameter(code, "code");
            // Runs in the view model's coroutine scope, so the task is tied to the view model's
            // life rather than to this click.
            BitmapViewUtils.launch(ViewModelKt.getViewModelScope(viewModel), null, new UserBindPhoneTask(viewModel, phone, code, null), 3);
        }
    }

    @Override
    public final Context context() {
        return this;
    }

    @Override
    public final void showToast(String title) {
        BitmapViewUtils.showToast(this, title);
    }

    @Override
    public final void onSmsCodeResult(BaseResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        if (response.isSuccess()) {
            // First tick at once, then one each second; the future is saved so onDestroy can stop
            // it.
            this.countdownTask = TaskExecutors.scheduler().scheduleAtFixedRate(new SmsCountdownTask(this, 12), 0L, 1L, TimeUnit.SECONDS);
        } else {
            // A failed request allows another try: sending is re-enabled and the server's error is
            // shown.
            this.canRequestCode = true;
            BitmapViewUtils.showErrorResponse(this, response);
            updateButtonStates();
        }
    }

    @Override
    public final void showLoading(String title, ExtractCallback callback) {
        BitmapViewUtils.showLoading(this, title, callback);
    }

    @Override
    public final void hideLoading() {
        BitmapViewUtils.hideLoading(this);
    }

    @Override
    public final void showError(BaseResponse baseResponse) {
        Intrinsics.checkNotNullParameter(baseResponse, "baseResponse");
        BitmapViewUtils.showErrorResponse(this, baseResponse);
    }
}
