package com.bravilin.king.downloader.service.impl;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import king.MediaDownloadCallback;
import king.MediaDownloadServiceImpl;

/**
 * Drops a global media-download callback when its lifecycle owner is destroyed.
 */
public final class MediaDownloadServiceImpl$addGlobalCallback$1$1 implements DefaultLifecycleObserver {
    public final MediaDownloadCallback $mediaDownloadCallback;
    public final MediaDownloadServiceImpl $service;

    public MediaDownloadServiceImpl$addGlobalCallback$1$1(MediaDownloadServiceImpl service, MediaDownloadCallback mediaDownloadCallback) {
        this.$service = service;
        this.$mediaDownloadCallback = mediaDownloadCallback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        // The observer has already been removed above, so this runs at most once.
        this.$service.globalCallbacks.remove(this.$mediaDownloadCallback);
    }
}
