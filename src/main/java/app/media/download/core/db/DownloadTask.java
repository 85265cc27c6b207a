package app.media.download.core.db;

/**
 * One queued download of DownloadService: its status code (TaskStatus.getCode()), the hash of its
 * data that finds duplicates, the data, when it finished or why it failed, and its progress text
 * (kept in memory only).
 */
public class DownloadTask {
    private Long id;
    private Integer taskStatus;
    private String taskMd5;
    private DownloadTaskInfo taskData;
    private Long completeTime;
    private String failReason;
    private String taskProcess;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Integer taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskMd5() {
        return taskMd5;
    }

    public void setTaskMd5(String taskMd5) {
        this.taskMd5 = taskMd5;
    }

    public DownloadTaskInfo getTaskData() {
        return taskData;
    }

    public void setTaskData(DownloadTaskInfo taskData) {
        this.taskData = taskData;
    }

    public Long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(Long completeTime) {
        this.completeTime = completeTime;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getTaskProcess() {
        return taskProcess;
    }

    public void setTaskProcess(String taskProcess) {
        this.taskProcess = taskProcess;
    }
}
