package com.bravilin.king.downloader.service.impl;

import king.DefaultLifecycleObserver;
import king.FileDownloadCallback;
import king.FileDownloadServiceImpl;
import kotlin.jvm.internal.Intrinsics;
import king.LifecycleOwner;

/**
 * Drops a global file-download callback when its lifecycle owner is destroyed.
 */
public final class FileDownloadServiceImpl$addGlobalCallback$1$1 implements DefaultLifecycleObserver {
    public final FileDownloadCallback $fileDownloadCallback;
    public final FileDownloadServiceImpl $service;

    public FileDownloadServiceImpl$addGlobalCallback$1$1(FileDownloadServiceImpl service, FileDownloadCallback fileDownloadCallback) {
        this.$service = service;
        this.$fileDownloadCallback = fileDownloadCallback;
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        owner.getLifecycle().removeObserver(this);
        FileDownloadServiceImpl service = this.$service;
        service.getClass();
        FileDownloadCallback callback = this.$fileDownloadCallback;
        Intrinsics.checkNotNullParameter(callback, "fileDownloadCallback");
        // Removes only this callback instance. Other global callbacks stay registered.
        service.globalCallbacks.remove(callback);
    }
}
