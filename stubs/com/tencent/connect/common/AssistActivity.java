package com.tencent.connect.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ open SDK's screen that hands a sign-in over to the QQ app. QQ sign-in is not
 * rebuilt: this screen at once completes the sign-in for this device's stand-in QQ account (an
 * openid kept in the preferences file "qq_stand_in", a new access token each time) and answers
 * the calling screen as QQ does: RESULT_OK with key_action "action_login", key_error_code 0 and
 * key_response {"openid", "access_token", "expires_in"}.
 */
public class AssistActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences account = getSharedPreferences("qq_stand_in", MODE_PRIVATE);
        String openid = account.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            account.edit().putString("openid", openid).apply();
        }
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openid);
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent()
                .putExtra("key_action", "action_login")
                .putExtra("key_error_code", 0)
                .putExtra("key_response", response.toString()));
        finish();
    }
}
