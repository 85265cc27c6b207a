/*
 * Defines the callback a multi-id download reports to: completion with the saved file, failure,
 * percentage progress with size texts, user cancellation and pause.
 */
package com.bravilin.king.downloader.download;

import java.io.File;
import java.util.Set;

public interface DownloadListner {
    /*完成通知*/
    void onFinished(Set<Long> downloadIds, String url, File file);

    /*失败通知*/
    void onError(Set<Long> downloadIds, String url, Exception e);

    /*进度通知*/
    void onProgress(Set<Long> downloadIds, long percent, String currentSize, String totalSize);

    /*用户取消*/
    void onCancel(Set<Long> downloadIds, String msg);

    /*暂停*/
    void onPause();
}
