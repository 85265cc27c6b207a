package app.media.download.core.net;

import com.bravilin.king.downloader.download.DownloadListner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import app.media.download.core.util.MediaFileUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One URL download of the Downloader: it writes into its point's file, resuming a partial file
 * with a Range request, and reports progress, the finished file, an error or a cancel to its
 * listener for every task id the point serves.
 */
public class DownloadTaskHandle {
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final DownloadPoint mPoint;
    private final OkHttpClient client;
    private final ExecutorService executor;
    private volatile DownloadListner listener;
    private volatile boolean downloading;
    private volatile boolean complete;
    private volatile boolean canceled;

    DownloadTaskHandle(DownloadPoint point, OkHttpClient client, ExecutorService executor) {
        this.mPoint = point;
        this.client = client;
        this.executor = executor;
    }

    void setListener(DownloadListner listener) {
        this.listener = listener;
    }

    public DownloadPoint getmPoint() {
        return mPoint;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isComplete() {
        return complete;
    }

    public synchronized void start() {
        if (downloading) {
            return;
        }
        downloading = true;
        complete = false;
        canceled = false;
        executor.execute(this::run);
    }

    public void cancel() {
        canceled = true;
    }

    private void run() {
        File file = new File(mPoint.getFilePath(), mPoint.getFileName());
        try {
            file.getParentFile().mkdirs();
            long done = file.exists() ? file.length() : 0;
            Request.Builder request = new Request.Builder().url(mPoint.getUrl());
            for (Map.Entry<String, String> header : mPoint.getHeaders().entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            if (done > 0) {
                request.header("Range", "bytes=" + done + "-");
            }
            try (Response response = client.newCall(request.build()).execute()) {
                if (response.code() == 416) {
                    // the partial file is already whole
                    finish(file);
                    return;
                }
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                boolean append = response.code() == 206;
                if (!append) {
                    done = 0;
                }
                long length = response.body().contentLength();
                long total = length < 0 ? -1 : done + length;
                String totalText = total < 0 ? "" : MediaFileUtils.humanReadableBytes(total, true);
                long lastReport = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        if (canceled) {
                            downloading = false;
                            listener.onCancel(mPoint.getBusinessTaskIdList(), "用户取消");
                            return;
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            long percent = total > 0 ? done * 100 / total : 0;
                            listener.onProgress(mPoint.getBusinessTaskIdList(), percent, MediaFileUtils.humanReadableBytes(done, true), totalText);
                        }
                    }
                }
            }
            finish(file);
        } catch (Exception e) {
            downloading = false;
            listener.onError(mPoint.getBusinessTaskIdList(), mPoint.getUrl(), e);
        }
    }

    private void finish(File file) {
        downloading = false;
        complete = true;
        listener.onFinished(mPoint.getBusinessTaskIdList(), mPoint.getUrl(), file);
    }
}
