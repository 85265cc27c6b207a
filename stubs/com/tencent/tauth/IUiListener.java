package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's result listener (the SDK is not served here). A sign-in answers
 * with onComplete (a JSONObject with openid, access_token and expires_in), onError or onCancel;
 * listeners written for the SDK versions before onWarning need not implement it.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    /** A warning from the SDK (newer versions): none comes from the stand-in. */
    default void onWarning(int code) {
    }
}
