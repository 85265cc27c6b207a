/*
 * One process-wide instance holds a single OkHttpClient with a 15 s connect timeout and a 30 s
 * read timeout. downloadFile builds a GET with the given headers and enqueues it, and OkHttp then
 * calls the callback on its own thread.
 */
package framework.internal.app.common.http;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The older code's shared HTTP client: asynchronous GETs whose response the caller reads.
 */
public class HttpManager {
    private static final HttpManager INSTANCE = new HttpManager();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    public void downloadFile(String url, Map<String, String> headers, Callback callback) {
        Request.Builder request = new Request.Builder().url(url);
        // header() replaces any earlier value of the same name, and the map must not be null.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        client.newCall(request.build()).enqueue(callback);
    }
}
