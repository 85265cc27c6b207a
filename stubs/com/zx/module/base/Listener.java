package com.zx.module.base;

/**
 * Stand-in for the Getui ZX (device id) SDK's listener (the SDK is not served here): it gets the
 * SDK's messages, each a message name and its JSON.
 */
public interface Listener {
    void onMessage(String name, String json);
}
