package com.bravilin.king.downloader.service.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import king.MediaDownloadCallback;
import king.MediaDownloadServiceImpl;
import kotlin.Pair;

/**
 * Media counterpart of the file addCallback observer. It unregisters the callback on owner
 * destruction.
 */
public final class MediaDownloadServiceImpl$addCallback$1$1 implements DefaultLifecycleObserver {
    public final String $filePath;
    public final MediaDownloadCallback $mediaDownloadCallback;
    public final MediaDownloadServiceImpl $service;
    public final String $url;

    public MediaDownloadServiceImpl$addCallback$1$1(MediaDownloadServiceImpl service, String url, String filePath, MediaDownloadCallback mediaDownloadCallback) {
        this.$service = service;
        this.$url = url;
        this.$filePath = filePath;
        this.$mediaDownloadCallback = mediaDownloadCallback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        // Looked up by the same (url, filePath) pair used at registration. If no list exists,
        // nothing is removed.
        CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) this.$service.callbacks.get(new Pair(this.$url, this.$filePath));
        if (copyOnWriteArrayList != null) {
            copyOnWriteArrayList.remove(this.$mediaDownloadCallback);
        }
    }
}
