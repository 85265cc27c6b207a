package com.bravilin.king.downloader.bean;

/**
 * Kind of a media item or download task, with the file extension used when no other is known.
 */
public enum MediaType {
    IMAGE("jpg"),
    VIDEO("mp4"),
    AUDIO("mp3"),
    LIVE("flv");

    private final String defaultExt;

    MediaType(String defaultExt) {
        this.defaultExt = defaultExt;
    }

    public String getDefaultExt() {
        return defaultExt;
    }
}
