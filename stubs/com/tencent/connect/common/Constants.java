package com.tencent.connect.common;

/** Stand-in for the QQ open SDK's constants: the request code of a sign-in. */
public final class Constants {
    public static final int REQUEST_LOGIN = 11101;

    private Constants() {
    }
}
