package app.core.download.task.model;

/**
 * State of a download task, from queued to converted or failed. The code is what a task row
 * stores. DELETE is the state of a task the user removed.
 */
public enum TaskStatus {
    WAITING(0),
    DOWNLOADING(1),
    AUDIO_DOWNLOADING(2),
    WAITING_CONVERT(3),
    CONVERTING(4),
    COMPLETE(5),
    FAIL(6),
    DOWNLOAD_FAIL(7),
    CONVERT_FAIL(8),
    DELETE(9);

    private final int code;

    TaskStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
