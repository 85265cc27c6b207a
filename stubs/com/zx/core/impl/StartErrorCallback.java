package com.zx.core.impl;

import com.zx.sdk.common.utils.ZXTask;

/**
 * Stand-in for the Getui ZX (device id) SDK's start-error callback (the SDK is not served here):
 * the core whose listener a failed start is reported to (see ZXTask).
 */
public class StartErrorCallback implements ZXTask.ErrorCallback {
    public final ZXCore core;

    public StartErrorCallback(ZXCore core) {
        this.core = core;
    }
}
