package com.zx.core.impl;

import com.zx.module.base.Listener;

/**
 * Stand-in for the Getui ZX (device id) SDK's core (the SDK is not served here): it holds the
 * listener that the app gave the SDK.
 */
public class ZXCore {
    public final Listener listener;

    public ZXCore(Listener listener) {
        this.listener = listener;
    }
}
