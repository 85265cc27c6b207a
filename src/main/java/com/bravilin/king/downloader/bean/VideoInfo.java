/*
 * Carries two strings, cover and video, as a Serializable record whose public fields and accessors
 * share the same storage; both start null.
 */
package com.bravilin.king.downloader.bean;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    public static final long serialVersionUID = 107136463967663002L;
    public String cover;
    public String video;

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
