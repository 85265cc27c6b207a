/*
 * Reads and writes plain text on the system clipboard for an activity, handing readers a string
 * rather than null. getClipBoardText picks a path by SDK level. Before Android 10 it reads
 * immediately and calls back synchronously. From Android 10 the same checks run in a runnable
 * posted to the decor view, so the callback comes later on the UI thread. Every failed check (no
 * service, no clip, no items, no text) produces an empty string. setClipBoardText replaces the
 * primary clip with a plain-text one.
 */
package com.bravilin.king.downloader.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ClipBoardUtil {
    /**
     * Only the first item of the primary clip is consulted, even when the clip holds several.
     */
    public static String readClipBoardText(Activity activity) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager == null) {
            return "";
        }

        if (!clipboardManager.hasPrimaryClip()) {
            return "";
        }

        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() < 1) {
            return "";
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return "";
        }

        // getText is null for items that carry no text, and TextUtils.isEmpty treats null and ""
        // alike, so both return "".
        CharSequence clip = item.getText();
        if (TextUtils.isEmpty(clip)) {
            return "";
        }

        return clip.toString();
    }

    // From Android 10 on the clipboard can only be read once the window has focus, so the read is posted to the decor view.
    @TargetApi(android.os.Build.VERSION_CODES.Q)
    public static void readClipBoardTextLater(@NonNull Activity activity, Function function) {
        // Repeats the checks of readClipBoardText, but each exit path calls function, so one run
        // of the runnable invokes the callback exactly once.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

                if (clipboardManager == null) {
                    function.invoke("");
                    return;
                }

                if (!clipboardManager.hasPrimaryClip()) {
                    function.invoke("");
                    return;
                }

                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData == null || clipData.getItemCount() < 1) {
                    function.invoke("");
                    return;
                }

                ClipData.Item item = clipData.getItemAt(0);
                if (item == null) {
                    function.invoke("");
                    return;
                }

                CharSequence clip = item.getText();
                if (TextUtils.isEmpty(clip)) {
                    function.invoke("");
                } else {
                    function.invoke(clip.toString());
                }
            }
        };
        // Registered on this activity only. If the activity is destroyed before the posted
        // runnable runs, it is removed from the decor view's queue, and the callback never fires.
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                activity.getWindow().getDecorView().removeCallbacks(runnable);
            }
        });
        // The read runs on the UI thread after work already queued, so function is invoked after
        // this method returns.
        activity.getWindow().getDecorView().post(runnable);
    }

    public static void getClipBoardText(@NonNull Activity activity, Function function) {
        // Below Android 10 the callback runs synchronously on the caller's thread before this
        // method returns.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            readClipBoardTextLater(activity, function);
        } else {
            function.invoke(readClipBoardText(activity));
        }
    }

    public static void setClipBoardText(@NonNull Activity activity, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is a fixed package-style string; readers in this class look only at the text.
        ClipData clip = ClipData.newPlainText("com.bravilin.king.downloader", text);
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * Receives the clipboard text, or "" when none could be read.
     */
    public interface Function {
        void invoke(String text);
    }
}
