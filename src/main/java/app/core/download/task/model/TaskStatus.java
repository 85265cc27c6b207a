package app.core.download.task.model;

/**
 * State of a download task, from queued to converted or failed.
 */
public enum TaskStatus {
    WAITING,
    DOWNLOADING,
    AUDIO_DOWNLOADING,
    WAITING_CONVERT,
    CONVERTING,
    COMPLETE,
    FAIL,
    DOWNLOAD_FAIL,
    CONVERT_FAIL
}
