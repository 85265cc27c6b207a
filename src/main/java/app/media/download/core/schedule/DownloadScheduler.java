package app.media.download.core.schedule;

import java.util.List;

import app.core.download.task.model.TaskStatus;
import app.media.download.core.db.DownloadTask;
import app.media.download.core.db.DownloadTaskInfo;

/**
 * Decides when a waiting download may start: at most MAX_RUNNING tasks download at once.
 */
public class DownloadScheduler {
    public static final int MAX_RUNNING = 3;

    public boolean isStartNow(List<DownloadTask> all, DownloadTaskInfo data) {
        int running = 0;
        for (DownloadTask task : all) {
            int status = task.getTaskStatus();
            if (status == TaskStatus.DOWNLOADING.getCode() || status == TaskStatus.AUDIO_DOWNLOADING.getCode()) {
                running++;
            }
        }
        return running < MAX_RUNNING;
    }
}
