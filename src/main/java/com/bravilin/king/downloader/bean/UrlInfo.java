package com.bravilin.king.downloader.bean;

import android.net.Uri;

/**
 * One item of a media grid: a network video or image (with its cover and title), or a local file,
 * with the flag that it was already queued or saved.
 */
public class UrlInfo {
    private String video;
    private String img;
    private String title;
    private MediaType type;
    private boolean added;
    private long size;
    private Long updateT;
    private Uri videoUri;

    /** A network video with its cover. */
    public UrlInfo(String video, String img, String title) {
        this.video = video;
        this.img = img;
        this.title = title;
        this.type = MediaType.VIDEO;
    }

    /** A network image: it is downloaded from {@link #getImg()}. */
    public UrlInfo(String img, String title) {
        this.img = img;
        this.title = title;
        this.type = MediaType.IMAGE;
    }

    /** A local video file. */
    public UrlInfo(String path, long size, long updateT) {
        this.video = path;
        this.size = size;
        this.updateT = updateT;
        this.type = MediaType.VIDEO;
    }

    /** A local video given as a content Uri (a document under a tree grant). */
    public UrlInfo(Uri videoUri, long size, long updateT) {
        this.videoUri = videoUri;
        this.size = size;
        this.updateT = updateT;
        this.type = MediaType.VIDEO;
    }

    public String getVideo() {
        return video;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public MediaType getType() {
        return type;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public Long getUpdateT() {
        return updateT;
    }

    public Uri getVideoUri() {
        return videoUri;
    }
}
