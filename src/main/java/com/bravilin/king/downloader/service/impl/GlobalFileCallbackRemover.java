/*
 * Lifecycle observer that drops a callback from the file download service's global list when the
 * owner is destroyed, so finished screens stop getting events for every download.
 */
package com.bravilin.king.downloader.service.impl;

import king.DefaultLifecycleObserver;
import king.FileDownloadCallback;
import king.FileDownloadServiceImpl;
import kotlin.jvm.internal.Intrinsics;
import king.LifecycleOwner;

public final class GlobalFileCallbackRemover implements DefaultLifecycleObserver {
    public final FileDownloadCallback callback;
    public final FileDownloadServiceImpl service;

    public GlobalFileCallbackRemover(FileDownloadServiceImpl service, FileDownloadCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Unregisters itself from the lifecycle before removing the callback.
        owner.getLifecycle().removeObserver(this);
        FileDownloadServiceImpl service = this.service;
        // Throws NullPointerException right away when no service was given.
        service.getClass();
        FileDownloadCallback callback = this.callback;
        Intrinsics.checkNotNullParameter(callback, "fileDownloadCallback");
        service.globalCallbacks.remove(callback);
    }
}
