package app.media.download.core.net;

import com.bravilin.king.downloader.download.DownloadListner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The older download engine: HTTP downloads keyed by URL. A download of a URL serves every task
 * id added to it; its callbacks carry that set.
 */
public class Downloader {
    private static final Downloader INSTANCE = new Downloader();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, DownloadTaskHandle> tasks = new ConcurrentHashMap<>();

    public static Downloader getInstance() {
        return INSTANCE;
    }

    /** The download of this URL, or null when none was started. */
    public DownloadTaskHandle getTask(String url) {
        return tasks.get(url);
    }

    /** Downloads url into dir/fileName for the task businessTaskId (a new run unless one is going on). */
    public void startDownload(String url, String dir, String fileName, Map<String, String> headers, Long businessTaskId, DownloadListner listener) {
        DownloadTaskHandle handle = tasks.get(url);
        if (handle == null || !handle.isDownloading()) {
            handle = new DownloadTaskHandle(new DownloadPoint(url, dir, fileName, headers), client, executor);
            tasks.put(url, handle);
        }
        handle.getmPoint().getBusinessTaskIdList().add(businessTaskId);
        handle.setListener(listener);
        handle.start();
    }
}
