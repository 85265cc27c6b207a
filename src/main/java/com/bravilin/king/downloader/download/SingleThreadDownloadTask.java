/*
 * Downloads one URL into a uniquely named file in the app's external cache directory, then moves
 * it into final storage and reports each outcome through SingleThreadDownloadListener. download()
 * only starts the request through HttpManager and returns this; the work happens in the OkHttp
 * response callback, which streams 4 KB chunks and checks the volatile canceled flag set by
 * cancel() before each write. Progress reports are spaced more than 800 ms apart using the public
 * byte and time fields, which download() does not reset. On Android R the cached file goes to
 * GalleryHelper; otherwise it is moved to a path from MediaFileUtils.genFinalFile, with one retry
 * under a UUID name, and videos and images are announced to the media store.
 */
package com.bravilin.king.downloader.download;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.bravilin.king.downloader.KingApp;
import com.bravilin.king.downloader.bean.MediaType;

import framework.internal.app.common.http.HttpManager;
import app.media.download.core.util.BuildUtils;
import app.media.download.core.util.MediaFileUtils;
import app.media.download.core.util.GalleryHelper;
import app.media.download.core.util.UuidUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SingleThreadDownloadTask {
    /**
     * Set from Content-Length; OkHttp gives -1 when the length is unknown, and then percent stays
     * 0 and totalSizeText keeps its default.
     */
    public long totalBytes;
    /**
     * Uptime of the last progress report; starting at 0 means the first chunk is reported as soon
     * as device uptime exceeds 800 ms.
     */
    public long lastUpdateTime;
    /**
     * Downloaded byte count at the last progress report, the base for the next speed sample.
     */
    public long lastBytes;
    /**
     * Shown after the slash in the progress text; replaced only when the content length is
     * positive.
     */
    public String totalSizeText = "未知";
    /**
     * Volatile so that a cancel() made on another thread is seen by the read loop.
     */
    public volatile boolean canceled = false;

    /**
     * Skips null entries and files that do not exist; the result of delete() is ignored.
     */
    private void removeFiles(File... files) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    private void closeAll(Closeable... closeables) {
        // 任一关闭失败即停止关闭其余对象，但始终清空数组
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0, size = closeables.length; i < size; i++) {
                closeables[i] = null;
            }
        }
    }

    /**
     * 任务取消
     */
    public void cancel() {
        // Only raises the flag; the loop notices it after its next successful read, so a download
        // that has already left the loop finishes normally.
        canceled = true;
    }

    /**
     * Errors thrown while starting the request are reported through onError as well; listener must
     * not be null because every path calls it.
     */
    public SingleThreadDownloadTask download(final String url, final Map<String, String> headers, final String fileName, final MediaType mediaType, final SingleThreadDownloadListener listener) {
        try {
            HttpManager.getInstance().downloadFile(url, headers, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Network failure before any response arrives; nothing has been written yet,
                    // so there is nothing to clean up.
                    listener.onError(url, e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    File cacheFile = null;
                    BufferedOutputStream fileOutputStream = null;
                    try {
                        // Any code other than 200, including other 2xx codes, is treated as an
                        // error after closing the body.
                        if (response.code() != 200) {
                            closeAll(response.body());
                            listener.onError(url, new Exception("状态码非200:" + response.code()));
                            return;
                        }
                        // The extension comes from Content-Type first, then the URL suffix, then
                        // the media type's default, so ext is never left empty by the fallbacks.
                        String contentType = response.header("Content-Type");
                        String ext = MediaFileUtils.getExtension(contentType, "");
                        if (TextUtils.isEmpty(ext)) {
                            //尝试根据url后缀
                            ext = MediaFileUtils.getUrlExtension(url);
                            if (TextUtils.isEmpty(ext)) {
                                ext = mediaType.getDefaultExt();
                            }
                        }
                        // Used only on the pre-R path; the Android R branch passes fileName and
                        // contentType instead.
                        String fileNameWithExt = fileName + "." + ext;

                        totalBytes = response.body().contentLength();
                        if (totalBytes > 0) {
                            totalSizeText = MediaFileUtils.humanReadableBytes(totalBytes, true);
                        }

                        // A fresh UUID name keeps concurrent tasks from writing to the same cache
                        // file.
                        cacheFile = new File(KingApp.SharedInstance().getExternalCacheDir(), UuidUtils.genUUID());

                        fileOutputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));

                        InputStream inputStream = response.body().byteStream();
                        int realCount = 0;
                        byte[] bytes = new byte[4096];
                        long downloadedBytes = 0;
                        // Stops when read returns -1 at end of stream; a read of 0 would also end
                        // the loop.
                        while ((realCount = inputStream.read(bytes)) > 0) {
                            // Checked after a read and before the write; the partial cache file is
                            // deleted and onCancel is sent instead of onError.
                            if (canceled) {
                                closeAll(fileOutputStream, inputStream, response.body());
                                removeFiles(cacheFile);
                                listener.onCancel(url, "用户取消");
                                return;
                            }
                            fileOutputStream.write(bytes, 0, realCount);
                            downloadedBytes += realCount;

                            long now = SystemClock.uptimeMillis();
                            // Example: reports at uptime 10000 and 10900 both pass because 900 >
                            // 800, while a chunk at 10500 is skipped.
                            if (now - lastUpdateTime > 800) {
                                long percent = 0;
                                if (totalBytes > 0) {
                                    // Example: 524288 of 2097152 bytes gives 52428800 / 2097152 =
                                    // 25.
                                    percent = downloadedBytes * 100L / totalBytes;
                                }
                                String progress = MediaFileUtils.humanReadableBytes(downloadedBytes, true) + "/" + totalSizeText;
                                String speed = "";
                                // Speed is computed only when the gap is under 2000 ms; e.g.
                                // 400000 new bytes over 1000 ms gives 400 bytes/ms, shown as
                                // 400000 per second, while a longer gap leaves the speed text
                                // empty.
                                if (now - lastUpdateTime < 2000) {
                                    long elapsedMillis = now - lastUpdateTime;
                                    long curSpeed = (downloadedBytes - lastBytes) / elapsedMillis;
                                    speed = MediaFileUtils.humanReadableBytes(1000L * curSpeed, true) + "/s";
                                }

                                lastUpdateTime = now;
                                lastBytes = downloadedBytes;
                                listener.onProgress(url, percent, progress, speed);
                            }
                        }
                        // Streams are closed before the move so the buffered output is flushed to
                        // the cache file.
                        closeAll(fileOutputStream, inputStream, response.body());

                        if (BuildUtils.IS_ANDROID_R) {
                            //Android R 起改为移动到相机目录
                            Uri targetUri = new GalleryHelper(KingApp.SharedInstance().getApplicationContext()).moveFileToCameraDir(fileName, cacheFile, mediaType, contentType);
                            // A null Uri from GalleryHelper is reported as a move failure.
                            if (targetUri == null) {
                                listener.onError(url, new Exception("移动到目标文件夹失败"));
                                return;
                            }

                            listener.onFinished(url, targetUri.toString());
                            return;
                        }

                        File finalFile = MediaFileUtils.genFinalFile(KingApp.SharedInstance().getApplicationContext(), fileName, fileNameWithExt);

                        // First tries the requested name, then a UUID-based name, before giving
                        // up.
                        if (!FileUtils.move(cacheFile, finalFile)) {
                            finalFile = MediaFileUtils.genFinalFile(KingApp.SharedInstance().getApplicationContext(), UuidUtils.genUUID(), fileNameWithExt);
                            if (!FileUtils.move(cacheFile, finalFile)) {
                                cacheFile.deleteOnExit();
                                listener.onError(url, new Exception("移动到目标文件夹失败"));
                                return;
                            }
                        }

                        // onFinished is sent before the media store is notified.
                        listener.onFinished(url, finalFile.getAbsolutePath());

                        if (MediaType.VIDEO.equals(mediaType)) {
                            MediaFileUtils.notifyVideoInsert(KingApp.SharedInstance().getApplicationContext(), finalFile);
                        } else if (MediaType.IMAGE.equals(mediaType)) {
                            MediaFileUtils.notifyImageInsert(KingApp.SharedInstance().getApplicationContext(), finalFile);
                        }

                    } catch (Exception e) {
                        closeAll(response.body(), fileOutputStream);
                        removeFiles(cacheFile);
                        listener.onError(url, e);
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown synchronously by downloadFile before a callback is set up.
            listener.onError(url, e);
        }
        return this;
    }

    /**
     * onProgress receives a "downloaded/total" size text and a per-second speed text that may be
     * empty.
     */
    public interface SingleThreadDownloadListener {
        void onFinished(String url, String path);

        void onError(String url, Exception e);

        void onProgress(String url, long percent, String progress, String speed);

        void onCancel(String url, String msg);
    }
}
