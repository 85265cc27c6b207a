/*
 * Runs a wrapped Runnable and turns anything it throws into an error message for a listener plus a
 * log entry.
 */
package com.zx.sdk.common.utils;

import com.zx.core.impl.ResultMessage;
import com.zx.core.impl.ErrorLogger;
import com.zx.core.impl.StartErrorCallback;

public class ZXTask implements Runnable {
    public Runnable task;
    public ErrorCallback errorCallback;

    public ZXTask(Runnable task, ErrorCallback errorCallback) {
        this.task = task;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // Every Throwable, including Errors, is caught and logged; only an errorCallback hears of
        // it.
        try {
            // A null task makes run a no-op.
            if (task != null) {
                task.run();
            }
        } catch (Throwable e) {
            // A non-null errorCallback must be a StartErrorCallback, since the cast below would
            // otherwise throw and skip the logging.
            if (errorCallback != null) {
                // Report the failure to the listener
                ((StartErrorCallback) errorCallback).core.listener.onMessage(
                        "MESSAGE_ON_ZXID_RECEIVED",
                        ResultMessage.error(10008, e.getMessage()));
            }
            ErrorLogger.log(e, new StringBuilder("ZXCore start failed: "));
        }
    }

    /**
     * Declares no methods; it only types the callback field.
     */
    public interface ErrorCallback {
    }
}
