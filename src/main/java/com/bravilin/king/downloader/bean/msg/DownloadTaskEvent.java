/*
 * Describes one change to a download task, keyed by taskId, as one of two kinds fixed by the
 * constructor used. The two-argument constructor builds a status event, the four-argument one a
 * progress event. Fields of the other kind keep their defaults (null, or 0 for progress), so
 * readers should branch on eventType first.
 */
package com.bravilin.king.downloader.bean.msg;

import app.core.download.task.model.TaskStatus;

public class DownloadTaskEvent {

    public long taskId;

    // 如果eventType = EVENT_TYPE_STATUS
    public TaskStatus taskStatus;
    /**
     * Neither constructor sets failReason or finalFilePath; both stay null until their setters are
     * called.
     */
    public String failReason;
    public String finalFilePath;

    // 如果eventType = EVENT_TYPE_PROGRESS
    public long progress;
    public String speed;
    public String progressDetail;

    /**
     * Set by each constructor to one of the two constants below, but setEventType accepts any
     * string.
     */
    public String eventType;
    public static final String EVENT_TYPE_STATUS = "status";
    public static final String EVENT_TYPE_PROGRESS = "progress";

    public String getProgressDetail() {
        return progressDetail;
    }

    public void setProgressDetail(String progressDetail) {
        this.progressDetail = progressDetail;
    }

    /**
     * Status event: progress stays 0, and speed and progressDetail stay null.
     */
    public DownloadTaskEvent(long taskId, TaskStatus taskStatus) {
        this.taskId = taskId;
        this.taskStatus = taskStatus;
        this.eventType = EVENT_TYPE_STATUS;
    }

    public String getFinalFilePath() {
        return finalFilePath;
    }

    public void setFinalFilePath(String finalFilePath) {
        this.finalFilePath = finalFilePath;
    }

    /**
     * Progress event: taskStatus stays null, so code reading status must not assume it is present.
     */
    public DownloadTaskEvent(long taskId, long progress, String speed, String progressDetail) {
        this.taskId = taskId;
        this.progress = progress;
        this.speed = speed;
        this.progressDetail = progressDetail;
        this.eventType = EVENT_TYPE_PROGRESS;
    }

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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
