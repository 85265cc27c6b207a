/*
 * Observes a lifecycle owner for one callback that is registered with the service under a url and
 * filePath pair. When the owner is destroyed, it stops observing and removes that callback from
 * the service's list for the pair, so the service no longer calls into a destroyed owner.
 */
package com.bravilin.king.downloader.service.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import king.MediaDownloadCallback;
import king.MediaDownloadServiceImpl;
import kotlin.Pair;

/**
 * Media counterpart of FileCallbackRemover. It unregisters the callback on owner destruction.
 */
public final class MediaCallbackRemover implements DefaultLifecycleObserver {
    public final String filePath;
    public final MediaDownloadCallback callback;
    public final MediaDownloadServiceImpl service;
    public final String url;

    public MediaCallbackRemover(MediaDownloadServiceImpl service, String url, String filePath, MediaDownloadCallback callback) {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        // The lookup pair must equal the key the service registered under; with no list for it,
        // nothing is removed.
        CopyOnWriteArrayList<MediaDownloadCallback> callbacks = this.service.callbacks.get(new Pair(this.url, this.filePath));
        if (callbacks != null) {
            callbacks.remove(this.callback);
        }
    }
}
