/*
 * Hosts three ways to sign in on one screen: phone registration with an SMS code, phone login with
 * a password, and QQ login through the Tencent SDK. Two layouts swap visibility to show either the
 * register or the login form, and text watchers enable each submit button only when its phone
 * field has exactly 11 characters and its other fields are filled. Every server call ends in
 * onLoginResponse or onLoginError. On success onLoginResponse parses an AuthContext from the
 * response data, stores it on KingApp, sets RESULT_OK and closes the screen. QQ login takes two
 * steps: the SDK result reaches qqListener through onActivityResult, then loginWithQq fetches the
 * profile before calling the server.
 */
package com.bravilin.king.downloader.module.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.BaseActivity;
import com.bravilin.king.downloader.R;
import com.bravilin.king.downloader.bean.AuthContext;
import com.bravilin.king.downloader.bean.SimpleResponse;
import com.bravilin.king.downloader.ui.activity.WebActivity;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.EncryptUtils;
import com.bravilin.king.downloader.api.ApiClient;
import app.shared.core.common.util.ToastUtils;
import king.WebActivityCompanion;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Tag for the BuglyLog entries written by the QQ and SMS error paths.
     */
    public static final String TAG = "LoginActivity";

    /***
     * 注册界面短信验证码
     */
    public TextInputLayout regPhoneInput;
    public TextInputLayout regCodeInput;
    public TextInputLayout regPwdInput;
    public TextView regButton;
    public Button smsButton;
    /**
     * Only the registration form uses the SMS button and countdown; password login sends no code.
     */
    public CountDownTimer smsTimer;


    /**
     * 登录界面
     */
    public TextInputLayout loginPhoneInput;
    public TextInputLayout loginPwdInput;

    public TextView loginButton;
    /**
     * Holds each request subscription for disposal in onDestroy, which also cancels smsTimer.
     */
    public CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a light status bar, then grows the back button's top padding by the status bar
        // height so the button sits below the bar.
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.activity_login_older);
        disposables = new CompositeDisposable();
        TextView backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> onBackPressed());
        backButton.setPadding(backButton.getPaddingLeft(), backButton.getPaddingTop() + BarUtils.getStatusBarHeight(), backButton.getPaddingRight(), backButton.getPaddingBottom());
        regPhoneInput = findViewById(R.id.et_reg_input_phone);
        regCodeInput = findViewById(R.id.et_reg_input_code);
        regPwdInput = findViewById(R.id.et_reg_input_pwd);
        smsButton = findViewById(R.id.btn_sms);
        regButton = findViewById(R.id.btn_reg);

        regButton.setOnClickListener(v -> onRegClick(v));

        loginPhoneInput = findViewById(R.id.et_login_input_phone);
        loginPwdInput = findViewById(R.id.et_login_input_pwd);

        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(v -> onLoginClick(v));


        LinearLayout phoneRegView = findViewById(R.id.phone_num_reg);
        LinearLayout phoneLoginView = findViewById(R.id.phone_num_login);
        View regToLoginButton = findViewById(R.id.btn_to_login);
        // These two handlers only toggle visibility. Both forms stay inflated, so text typed in
        // one survives switching to the other.
        regToLoginButton.setOnClickListener(v -> {
            phoneRegView.setVisibility(View.GONE);
            phoneLoginView.setVisibility(View.VISIBLE);
        });
        View loginToRegButton = findViewById(R.id.btn_to_reg);
        loginToRegButton.setOnClickListener(v -> {
            phoneRegView.setVisibility(View.VISIBLE);
            phoneLoginView.setVisibility(View.GONE);
        });

        findViewById(R.id.btn_qq).setOnClickListener(this::qqLogin);

        findViewById(R.id.btn_forget_pwd).setOnClickListener(v -> {
            Intent intent = new Intent(LoginActivity.this, FindPwdActivity.class);
            startActivity(intent);
        });


        // Same 60-second, 1-second-tick countdown as the reset screen. The idle label restored by
        // onFinish must match the string the phone watcher compares against.
        smsTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                smsButton.setEnabled(false);
                smsButton.setText(String.format("重新获取(%s)", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                smsButton.setEnabled(true);
                smsButton.setText("获取验证码");
            }
        };
        smsButton.setOnClickListener(v -> onRegSmsClick(v));


        regPhoneInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The SMS button is enabled only for exactly 11 characters and only while it shows
                // the idle label, so editing the number mid-countdown cannot unlock it.
                if (s.length() == 11) {
                    if (smsButton.getText().equals("获取验证码")) {
                        smsButton.setEnabled(true);
                    }
                } else {
                    smsButton.setEnabled(false);
                }

                // The register button needs phone length exactly 11, a non-empty code and a
                // non-empty password. The code and password watchers repeat this check from their
                // side.
                if (s.length() == 11 && regCodeInput.getEditText().getText().length() > 0 && regPwdInput.getEditText().getText().length() > 0) {
                    regButton.setEnabled(true);
                } else {
                    regButton.setEnabled(false);
                }
            }
        });

        regCodeInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && regPhoneInput.getEditText().getText().length() == 11 && regPwdInput.getEditText().getText().length() > 0) {
                    regButton.setEnabled(true);
                } else {
                    regButton.setEnabled(false);
                }
            }
        });
        regPwdInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && regPhoneInput.getEditText().getText().length() == 11 && regCodeInput.getEditText().getText().length() > 0) {
                    regButton.setEnabled(true);
                } else {
                    regButton.setEnabled(false);
                }
            }
        });

        loginPhoneInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login needs only phone length 11 and a non-empty password; there is no code
                // check here, unlike registration.
                if (s.length() == 11 && loginPwdInput.getEditText().getText().length() > 0) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });
        loginPwdInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && loginPhoneInput.getEditText().getText().length() == 11) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }
        });


        TextView userAgreementView = findViewById(R.id.tv_user_agreement);
        SpannableStringBuilder ssb = new SpannableStringBuilder("登录即代表您已同意《用户协议》");

        //设置部分文字点击事件
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false); //去掉下划线

            }

            @Override
            public void onClick(@NonNull View widget) {
                // Opens the agreement page in WebActivity, with the URL built by
                // WebActivityCompanion from a server page path.
                Intent intent = WebActivity.createIntent(getBaseContext(),
                        "用户协议", WebActivityCompanion.serverPage("king/page/agreement"));
                startActivity(intent);
            }
        };
        // Span offsets index into the 15-character sentence: 0 to 15 makes the whole sentence
        // clickable, while 9 to 15 colours only the last six characters, 《用户协议》.
        ssb.setSpan(clickableSpan, 0, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 9, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        userAgreementView.setText(ssb);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        userAgreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Receives the QQ authorization result. The object is cast to JSONObject and must hold openid,
     * access_token and expires_in; a failed cast or a missing key throws, and the catch logs the
     * error and shows a toast.
     */
    public IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object object) {
            try {
                JSONObject jsonObject = (JSONObject) object;
                final String openid = jsonObject.getString("openid");
                String access_token = jsonObject.getString("access_token");
                String expires_in = jsonObject.getString("expires_in");

                // The token is stored on the shared Tencent instance before loginWithQq runs,
                // because loginWithQq builds UserInfo from that instance's QQ token.
                KingApp.SharedInstance().getmTencent().setOpenId(openid);
                KingApp.SharedInstance().getmTencent().setAccessToken(access_token, expires_in);

                loginWithQq(openid);
            } catch (Exception e) {
                //异常上报 错误提示
                BuglyLog.e(TAG, "QQ登录失败,回调成功获取openid失败", e);
                ToastUtils.shortCenterToast(LoginActivity.this, "QQ登录失败,请重试");
            }
        }

        @Override
        public void onError(UiError uiError) {
            ToastUtils.shortCenterToast(LoginActivity.this, "QQ登录失败:" + uiError.errorMessage);

        }

        @Override
        public void onCancel() {
            ToastUtils.shortCommonToast(LoginActivity.this, "已取消QQ登录");
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only QQ login results are forwarded to the SDK, which then calls qqListener. All
        // results, including these, still reach the superclass.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows the loading dialog, then fetches the QQ profile. Each branch either hands off to the
     * server call, whose handlers close the dialog, or closes the dialog itself.
     */
    private void loginWithQq(String openid) {
        ToastUtils.showLoadingDialog(LoginActivity.this, "登录中...", "登录成功");
        UserInfo info = new UserInfo(this, KingApp.SharedInstance().getmTencent().getQQToken());
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                try {
                    JSONObject info = (JSONObject) o;
                    String avatar = info.getString("figureurl_qq_2");
                    String name = info.getString("nickname");

                    // Signs the request with the lowercase MD5 hex of openid followed by
                    // ApiClient.SIGN_SALT.
                    String sign = EncryptUtils.encryptMD5ToString(openid + ApiClient.SIGN_SALT).toLowerCase();
                    Observable<SimpleResponse> observable = ApiClient.getInstance().auth().thirdLogin(
                            openid,
                            avatar,
                            name,
                            KingApp.SharedInstance().getPushId(),
                            sign,
                            "qq",
                            KingApp.SharedInstance().getInstallFrom()
                    );

                    Disposable disposable = observable.observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    response -> onLoginResponse(response),
                                    throwable -> onLoginError(throwable)
                            );
                    disposables.add(disposable);
                } catch (Exception e) {
                    // Reached when the profile lacks figureurl_qq_2 or nickname, or when building
                    // the call throws. The dialog opened at the start of loginWithQq must be
                    // closed here.
                    e.printStackTrace();
                    ToastUtils.closeLoadingDialog();
                    ToastUtils.shortCenterToast(LoginActivity.this, "QQ登录失败,请重试");
                }
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.closeLoadingDialog();
                ToastUtils.shortCenterToast(LoginActivity.this, "QQ登录失败:获取信息失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.closeLoadingDialog();
                ToastUtils.shortCenterToast(LoginActivity.this, "已取消QQ登录");
            }
        });
    }

    public void qqLogin(View view) {
        // Starts the SDK login with scope all. The result comes back through onActivityResult
        // rather than directly through this call.
        KingApp.SharedInstance().getmTencent().login(this, "all", qqListener, true);
    }


    /**
     * No checks beyond the watchers: the password is hashed with MD5, the button is disabled, and
     * the result goes to the shared login handlers along with the push id.
     */
    private void onLoginClick(View view) {
        String pwd = EncryptUtils.encryptMD5ToString(loginPwdInput.getEditText().getText().toString());
        String phone = loginPhoneInput.getEditText().getText().toString();
        loginButton.setEnabled(false);
        ToastUtils.showLoadingDialog(LoginActivity.this, "登录中...", "登录成功");
        Disposable disposable = ApiClient.getInstance().auth().phoneLogin(phone, pwd, KingApp.SharedInstance().getPushId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> onLoginResponse(response),
                        throwable -> onLoginError(throwable)
                );
        disposables.add(disposable);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        smsTimer.cancel();
        disposables.dispose();
    }

    /**
     * Shared by the QQ, phone-login and registration paths, so it re-enables both the login and
     * register buttons whichever one started the request.
     */
    private void onLoginError(Throwable throwable) {
        ToastUtils.closeLoadingDialog();
        loginButton.setEnabled(true);
        regButton.setEnabled(true);
        throwable.printStackTrace();
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }

    /**
     * The response data is parsed as AuthContext JSON and stored before pullLatestUserConfig runs.
     * setResult runs before finish so the caller that opened this screen receives RESULT_OK.
     */
    private void onLoginResponse(SimpleResponse response) {
        if (response.ok()) {
            Gson gson = new Gson();
            AuthContext context = gson.fromJson(response.getData(), AuthContext.class);
            KingApp.SharedInstance().setAuthContext(context);
            setResult(RESULT_OK);
            KingApp.SharedInstance().pullLatestUserConfig();
            ToastUtils.successLoadingDialog();
            this.finish();
        } else {
            onLoginError(new Throwable(response.getMsg()));
        }
    }


    /**
     * Uses the same 4-character code minimum as password reset. Registration reuses
     * onLoginResponse, so a successful sign-up also stores the returned AuthContext and closes the
     * screen.
     */
    private void onRegClick(View view) {
        String smsCode = regCodeInput.getEditText().getText().toString();
        if (TextUtils.isEmpty(smsCode) || smsCode.length() < 4) {
            ToastUtils.shortCenterToast(this, "短信验证码错误");
            return;
        }
        String pwd = EncryptUtils.encryptMD5ToString(regPwdInput.getEditText().getText().toString());
        regButton.setEnabled(false);
        ToastUtils.showLoadingDialog(LoginActivity.this, "注册中...", "注册成功");
        Disposable disposable = ApiClient.getInstance().auth().phoneReg(
                regPhoneInput.getEditText().getText().toString(),
                pwd,
                smsCode,
                KingApp.SharedInstance().getPushId(),
                KingApp.SharedInstance().getInstallFrom()
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        response -> onLoginResponse(response),
                        throwable -> onLoginError(throwable)
                );
        disposables.add(disposable);
    }


    /**
     * Locks the button and starts the countdown before the request, then sends the registration
     * phone number with the literal reg as the second argument.
     */
    private void onRegSmsClick(View view) {
        smsButton.setEnabled(false);
        smsTimer.start();
        Disposable disposable = ApiClient.getInstance().auth().getSmsCode(regPhoneInput.getEditText().getText().toString(),
                "reg"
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
     * Logs the error, then cancels the countdown and calls onFinish directly so the SMS button is
     * usable again at once.
     */
    private void onSmsError(Throwable throwable) {
        BuglyLog.i(TAG, "onRequestError: " + throwable);
        smsTimer.cancel();
        smsTimer.onFinish();
        ToastUtils.shortCenterToast(this, throwable.getMessage());
    }

    /**
     * A response that is not ok becomes a Throwable with the server message, so it resets the
     * timer through onSmsError.
     */
    private void onSmsResponse(SimpleResponse response) {
        if (response.ok()) {
            ToastUtils.shortCommonToast(this, "验证码已发送");
        } else {
            onSmsError(new Throwable(response.getMsg()));
        }
    }

}
