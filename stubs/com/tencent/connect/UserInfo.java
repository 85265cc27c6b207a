package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ open SDK's profile request. The stand-in QQ account's profile is plain: the
 * nickname "QQ用户" with the openid's last four characters, and no picture.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openId = token.getOpenId();
        if (openId == null || token.getAccessToken() == null) {
            listener.onError(new UiError(100030, "not signed in", null));
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("ret", 0);
            profile.put("nickname", "QQ用户" + openId.substring(Math.max(0, openId.length() - 4)));
            profile.put("figureurl_qq_2", "");
            listener.onComplete(profile);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "json error", null));
        }
    }
}
