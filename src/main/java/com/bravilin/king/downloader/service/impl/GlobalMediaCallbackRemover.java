/*
 * Lifecycle observer that drops a media download callback from the service's global list once its
 * owner is destroyed, so the service stops calling a dead screen.
 */
package com.bravilin.king.downloader.service.impl;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import king.MediaDownloadCallback;
import king.MediaDownloadServiceImpl;

public final class GlobalMediaCallbackRemover implements DefaultLifecycleObserver {
    public final MediaDownloadCallback callback;
    public final MediaDownloadServiceImpl service;

    public GlobalMediaCallbackRemover(MediaDownloadServiceImpl service, MediaDownloadCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        this.service.globalCallbacks.remove(this.callback);
    }
}
