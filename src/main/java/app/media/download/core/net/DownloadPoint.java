package app.media.download.core.net;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Where one URL download goes (folder and file name), with the request headers and the ids of
 * the DownloadService tasks it serves.
 */
public class DownloadPoint {
    private final String url;
    private final String filePath;
    private final String fileName;
    private final Map<String, String> headers;
    private final Set<Long> businessTaskIdList = new CopyOnWriteArraySet<>();

    public DownloadPoint(String url, String filePath, String fileName, Map<String, String> headers) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
        this.headers = headers;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Set<Long> getBusinessTaskIdList() {
        return businessTaskIdList;
    }
}
