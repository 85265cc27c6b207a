/*
 * Runs a password-reset screen: the user types an 11-character phone number, asks for an SMS code,
 * then submits that code with a new password. Text watchers on the three inputs keep the SMS and
 * reset buttons enabled only while the fields meet their length rules, and a 60-second countdown
 * locks the SMS button after each request. Both network calls run on the IO scheduler, report back
 * on the main thread and are held in one CompositeDisposable, which onDestroy disposes along with
 * the timer. A successful reset shows a dialog whose button closes the screen; a failure toasts
 * the message and re-enables the button.
 */
package com.bravilin.king.downloader.module.login;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.SimpleResponse;

import com.blankj.utilcode.util.EncryptUtils;
import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.ToastUtils;
import app.shared.core.common.util.AlertDialogBuilder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/***
 * 找回密码
 *
 */
public class FindPwdActivity extends BaseActivity {

    public TextInputLayout phoneInput;
    public TextInputLayout codeInput;
    public TextInputLayout pwdInput;
    public TextView resetButton;
    public Button smsButton;
    /**
     * Created once in onCreate and restarted on every SMS request; onSmsError cancels it and calls
     * onFinish itself so the button comes back at once instead of after the full minute.
     */
    public CountDownTimer smsTimer;
    /**
     * Collects each request subscription so onDestroy can dispose every pending call and no result
     * handler runs against a destroyed screen.
     */
    public CompositeDisposable disposables;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd);
        setupToolbar(findViewById(R.id.toolbar));
        disposables = new CompositeDisposable();

        phoneInput = findViewById(R.id.et_reg_input_phone);
        codeInput = findViewById(R.id.et_reg_input_code);
        pwdInput = findViewById(R.id.et_reg_input_pwd);
        smsButton = findViewById(R.id.btn_sms);
        resetButton = findViewById(R.id.btn_reset_pwd);

        resetButton.setOnClickListener(v -> onResetClick(v));

        // Counts down 60 seconds in 1-second ticks. onTick shows the remaining whole seconds, so
        // 59000 ms left shows 重新获取(59). onFinish restores the exact label 获取验证码, which the phone
        // watcher compares against.
        smsTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                // Disabling on every tick keeps the button locked for the whole countdown,
                // whatever the phone watcher did in between.
                smsButton.setEnabled(false);
                smsButton.setText(String.format("重新获取(%s)", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                smsButton.setEnabled(true);
                smsButton.setText("获取验证码");
            }
        };
        smsButton.setOnClickListener(v -> onSmsClick(v));


        phoneInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The SMS button is enabled only for exactly 11 characters and only while its
                // label is the idle text, so editing the number during a countdown cannot unlock
                // it early. Any other length disables it.
                if (s.length() == 11) {
                    if (smsButton.getText().equals("获取验证码")) {
                        smsButton.setEnabled(true);
                    }
                } else {
                    smsButton.setEnabled(false);
                }

                // All three watchers apply the same reset-button rule: phone length exactly 11, a
                // non-empty code and a non-empty password. Each one re-checks all three fields
                // because any of them can be the last to change.
                if (s.length() == 11 && codeInput.getEditText().getText().length() > 0 && pwdInput.getEditText().getText().length() > 0) {
                    resetButton.setEnabled(true);
                } else {
                    resetButton.setEnabled(false);
                }
            }
        });

        codeInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && phoneInput.getEditText().getText().length() == 11 && pwdInput.getEditText().getText().length() > 0) {
                    resetButton.setEnabled(true);
                } else {
                    resetButton.setEnabled(false);
                }
            }
        });


        pwdInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && phoneInput.getEditText().getText().length() == 11 && codeInput.getEditText().getText().length() > 0) {
                    resetButton.setEnabled(true);
                } else {
                    resetButton.setEnabled(false);
                }
            }
        });
    }


    /**
     * Checks the code length, hashes the password with MD5 before sending it, and keeps the button
     * disabled until onResetResponse or onResetError.
     */
    private void onResetClick(View view) {
        String smsCode = codeInput.getEditText().getText().toString();
        // A code shorter than 4 characters, such as 123, stops here with a toast and no request is
        // made; the button stays enabled.
        if (TextUtils.isEmpty(smsCode) || smsCode.length() < 4) {
            ToastUtils.shortCenterToast(this, "短信验证码错误");
            return;
        }
        String pwd = EncryptUtils.encryptMD5ToString(pwdInput.getEditText().getText().toString());
        resetButton.setEnabled(false);
        ToastUtils.showLoadingDialog(this, "正在重置密码...", "重置密码成功");
        // subscribeOn runs the request on the IO pool, and observeOn delivers the response or
        // error on the main thread, so both handlers may touch views.
        Disposable disposable = ApiClient.getInstance().auth().findPwd(phoneInput.getEditText().getText().toString(), pwd, smsCode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> onResetResponse(response),
                        throwable -> onResetError(throwable)
                );
        disposables.add(disposable);
    }


    /**
     * Locks the button and starts the countdown before the request returns, so repeated taps are
     * blocked at once. The phone number is sent with the literal findpwd as the second argument.
     */
    private void onSmsClick(View view) {
        smsButton.setEnabled(false);
        smsTimer.start();
        Disposable disposable = ApiClient.getInstance().auth().getSmsCode(phoneInput.getEditText().getText().toString(),
                "findpwd"
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> onSmsResponse(response),
                        throwable -> onSmsError(throwable)
                );

        disposables.add(disposable);
    }

    /**
     * cancel stops further ticks, and the direct onFinish call re-enables the button and restores
     * its idle label immediately.
     */
    private void onSmsError(Throwable throwable) {
        smsTimer.cancel();
        smsTimer.onFinish();
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }

    /**
     * A response that is not ok is wrapped in a Throwable carrying the server message, so the same
     * error path resets the timer and shows the text.
     */
    private void onSmsResponse(SimpleResponse response) {
        if (response.ok()) {
            ToastUtils.shortCommonToast(this, "验证码已发送");
        } else {
            onSmsError(new Throwable(response.getMsg()));
        }
    }


    /**
     * On success the loading dialog is closed and the screen stays open until the dialog's button
     * calls finish. On failure the server message goes through onResetError.
     */
    private void onResetResponse(SimpleResponse response) {
        if (response.ok()) {
            ToastUtils.closeLoadingDialog();
            new AlertDialogBuilder(this)
                    .setMessage("密码重置成功，请牢记新密码！")
                    .showMessageCenter()
                    .setPositiveButton("立即登录", view -> {
                        finish();
                    })
                    .show();
        } else {
            onResetError(new Throwable(response.getMsg()));
        }
    }

    /**
     * Re-enables the reset button that onResetClick disabled so the user can retry after the
     * toast.
     */
    private void onResetError(Throwable throwable) {
        ToastUtils.closeLoadingDialog();
        resetButton.setEnabled(true);
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }


    /**
     * Cancelling the timer stops ticks from touching the button after the screen is gone, and
     * disposing drops any in-flight request callbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        smsTimer.cancel();
        disposables.dispose();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home (up) button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
