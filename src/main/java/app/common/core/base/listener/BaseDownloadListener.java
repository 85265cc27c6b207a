/*
 * Narrows okdownload's speed-tracking listener to three hooks for subclasses. connectEnd runs once
 * a connection answers: it records the task's content type in a map keyed by task id and passes
 * every header to onTaskInfo. progress passes the task offset to onTaskProgress. The other
 * callbacks do nothing.
 */
package app.common.core.base.listener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * okdownload's callbacks narrowed to three hooks (progress, end, each response header), keeping
 * each task's content type for {@link #getInfo(DownloadTask)}.
 */
public abstract class BaseDownloadListener extends DownloadListener4WithSpeed {
    /**
     * Keyed by DownloadTask id. It is concurrent so getInfo can read while callbacks write.
     * Entries are never removed; a later connectEnd for the same id replaces the value.
     */
    private final Map<Integer, String> contentTypes = new ConcurrentHashMap<>();

    public abstract void onTaskProgress(@NonNull DownloadTask task, long currentOffset);

    public abstract void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception e, @NonNull SpeedCalculator model);

    /**
     * Gets each response header with its first value; connectEnd always passes 0 as currentOffset.
     */
    public abstract void onTaskInfo(DownloadTask task, long currentOffset, String key, String value);

    /** The content type the host gave for the task's file (null when it gave none). */
    public String getInfo(DownloadTask task) {
        // Also null until connectEnd has run for this task.
        return contentTypes.get(task.getId());
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        for (Map.Entry<String, List<String>> header : responseHeaderFields.entrySet()) {
            // Skips a header whose name is null or whose value list is empty, so get(0) below
            // cannot fail.
            if (header.getKey() == null || header.getValue().isEmpty()) {
                continue;
            }
            // The name is matched case-insensitively, as HTTP header names are. Only the first
            // value is kept, and each later connectEnd for the task (one per block) overwrites it.
            if ("content-type".equalsIgnoreCase(header.getKey())) {
                contentTypes.put(task.getId(), header.getValue().get(0));
            }
            // Every header reaches onTaskInfo, content-type included.
            onTaskInfo(task, 0, header.getKey(), header.getValue().get(0));
        }
    }

    @Override
    public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4SpeedAssistExtend.Listener4SpeedModel model) {
    }

    @Override
    public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentBlockOffset, @NonNull SpeedCalculator blockSpeed) {
    }

    @Override
    public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator taskSpeed) {
        // Only the whole task's offset goes on; the speed argument is dropped here.
        onTaskProgress(task, currentOffset);
    }

    @Override
    public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator blockSpeed) {
    }
}
