package com.tencent.bugly.crashreport;

import android.util.Log;

/**
 * Stand-in for Tencent Bugly's log (the real SDK keeps the lines for crash reports it uploads to
 * Tencent): writes them to the Android log.
 */
public class BuglyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
