/*
 * Reports back on a video conversion task as either a status event or a progress event, chosen by
 * constructor. The status form records taskId and a status string such as STATUS_FINISH, and any
 * string is accepted; its progress and progressTime stay 0. The progress form records progress and
 * progressTime and leaves status null. failReason and filePath are filled only through their
 * setters.
 */
package com.bravilin.king.downloader.bean.msg;

import java.io.Serializable;

public class VideoConvertTaskMsg implements Serializable {
    public static final long serialVersionUID = -7776421507693140972L;
    public long taskId;
    public String status;
    public static final String STATUS_FINISH = "finish";
    public static final String STATUS_FAIL = "fail";
    public static final String STATUS_CANCEL = "cancel";
    public String failReason;
    /**
     * Left null by the no-argument constructor, which sets no field, so an instance built that way
     * holds only what its setters supply.
     */
    public String eventType;
    public String filePath;
    public long progress;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getProgressTime() {
        return progressTime;
    }

    public void setProgressTime(long progressTime) {
        this.progressTime = progressTime;
    }

    /**
     * Filled only by the progress constructor or its setter, so it is 0 on status events.
     */
    public long progressTime;
    public static final String EVENT_TYPE_STATUS = "status";
    public static final String EVENT_TYPE_PROGRESS = "progress";

    public VideoConvertTaskMsg() {}

    /**
     * Does not check status against the STATUS_ constants; an unexpected string is stored as is.
     */
    public VideoConvertTaskMsg(long taskId, String status) {
        this.taskId = taskId;
        this.status = status;
        this.eventType = EVENT_TYPE_STATUS;
    }

    public VideoConvertTaskMsg(long taskId, long progress, long progressTime) {
        this.taskId = taskId;
        this.progress = progress;
        this.progressTime = progressTime;
        this.eventType = EVENT_TYPE_PROGRESS;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
}
