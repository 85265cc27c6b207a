/*
 * Lifecycle observer that detaches one per-download callback when its screen or other lifecycle
 * owner is destroyed, so the download service stops holding and calling it. It finds the callback
 * through the service's map keyed by the URL and target path pair.
 */
package com.bravilin.king.downloader.service.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import king.DefaultLifecycleObserver;
import king.FileDownloadCallback;
import king.FileDownloadServiceImpl;
import kotlin.jvm.internal.Intrinsics;
import king.LifecycleOwner;
import king.Pair;

public final class FileCallbackRemover implements DefaultLifecycleObserver {
    public final String filePath;
    public final FileDownloadCallback callback;
    public final FileDownloadServiceImpl service;
    public final String url;

    public FileCallbackRemover(FileDownloadServiceImpl service, String url, String filePath, FileDownloadCallback callback) {
        this.service = service;
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Unregisters itself first, so it runs at most once for this owner.
        owner.getLifecycle().removeObserver(this);
        FileDownloadServiceImpl service = this.service;
        // Throws NullPointerException right away when no service was given.
        service.getClass();
        String url = this.url;
        Intrinsics.checkNotNullParameter(url, "url");
        String filePath = this.filePath;
        Intrinsics.checkNotNullParameter(filePath, "filePath");
        FileDownloadCallback callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "fileDownloadCallback");
        // The key must equal the pair used at registration; with no list for that URL and path,
        // nothing is removed.
        CopyOnWriteArrayList copyOnWriteArrayList = (CopyOnWriteArrayList) service.callbacks.get(new Pair(url, filePath));
        if (copyOnWriteArrayList != null) {
            copyOnWriteArrayList.remove(callback);
        }
    }
}
