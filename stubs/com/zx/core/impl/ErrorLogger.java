package com.zx.core.impl;

import android.util.Log;

/** Stand-in for the Getui ZX (device id) SDK's error log (the SDK is not served here): logcat. */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void log(Throwable error, StringBuilder prefix) {
        Log.e("ZXCore", prefix.append(error.getMessage()).toString(), error);
    }
}
