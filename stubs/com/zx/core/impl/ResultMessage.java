package com.zx.core.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Getui ZX (device id) SDK's result messages (the SDK is not served here): the
 * JSON that a listener gets, {"code": ..., "msg": ...}.
 */
public final class ResultMessage {
    private ResultMessage() {
    }

    public static String error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg == null ? JSONObject.NULL : msg).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
