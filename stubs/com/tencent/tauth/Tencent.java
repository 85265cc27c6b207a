package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.AssistActivity;
import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ open SDK's entry point (the SDK is not served here, and sign-in is not
 * rebuilt). login starts the stand-in AssistActivity for the result Constants.REQUEST_LOGIN, which
 * signs this device's stand-in QQ account in at once; the calling screen's onActivityResult hands
 * the answer to onActivityResultData (or reads it itself). The session (openid, access token) is
 * kept in this instance, as the SDK does.
 */
public class Tencent {
    private static boolean permissionGranted;
    private final QQToken token = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    /** QQ counts as installed when the package manager knows its package. */
    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        activity.startActivityForResult(new Intent(activity, AssistActivity.class), Constants.REQUEST_LOGIN);
        return 0;
    }

    /**
     * Reads a sign-in answer: a result other than RESULT_OK is a cancel; key_error_code other
     * than 0 an error; otherwise key_response is the JSON that onComplete gets. False for another
     * request code.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"), data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        try {
            listener.onComplete(new JSONObject(response == null ? "{}" : response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "json error", response));
        }
        return true;
    }

    public void initSessionCache(JSONObject session) {
        setOpenId(session.optString("openid", null));
        setAccessToken(session.optString("access_token", null), session.optString("expires_in", "0"));
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
    }
}
