/*
 * Requests a start or a cancel of a video conversion for a task, and the constructor chosen
 * decides which. The three-argument form sets msgType to START with the command array and video
 * path. The taskId-only form sets CANCEL and leaves cmd and videoPath null. The no-argument
 * constructor leaves msgType null until setMsgType is called.
 */
package com.bravilin.king.downloader.bean.msg;

import java.io.Serializable;

public class VideoConvertMsg implements Serializable {
    public static final long serialVersionUID = -4034380420384386267L;

    public Long taskId;
    /**
     * Stored by reference without copying, so later changes to the caller's array show through
     * getCmd.
     */
    public String[] cmd;
    public String videoPath;
    public String msgType;

    public VideoConvertMsg() {
    }

    public String[] getCmd() {
        return cmd;
    }

    public String getMsgType() {
        return msgType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setCmd(String[] cmd) {
        this.cmd = cmd;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public static final String START = "start";
    public static final String CANCEL = "cancel";

    public VideoConvertMsg(Long taskId, String[] cmd, String videoPath) {
        this.taskId = taskId;
        this.cmd = cmd;
        this.videoPath = videoPath;
        this.msgType = START;
    }

    public VideoConvertMsg(Long taskId) {
        this.taskId = taskId;
        this.msgType = CANCEL;
    }


}
