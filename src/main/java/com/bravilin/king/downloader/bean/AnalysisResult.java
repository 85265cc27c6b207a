/*
 * Holds what Gson reads from the analysis reply by field name; only imgs can be replaced
 * afterwards.
 */
package com.bravilin.king.downloader.bean;

import java.util.List;

/**
 * The data of a /king/api/analysis reply: what the server found behind a share link.
 */
public class AnalysisResult {
    private String cover;
    private String video;
    /**
     * Stays null when the reply has no imgs key.
     */
    private List<String> imgs;
    private String text;
    /**
     * Boxed, so an absent value stays null instead of becoming 0.
     */
    private Integer overseas;
    private String audio;
    private List<VideoFormat> formats;
    private List<VideoInfo> videos;
    /**
     * Read from the JSON key videoPath; VideoAdapter sends JSON with only this key for a local
     * file.
     */
    private String videoPath;

    public String getCover() {
        return cover;
    }

    public String getVideo() {
        return video;
    }

    public List<String> getImgs() {
        return imgs;
    }

    public void setImgs(List<String> imgs) {
        this.imgs = imgs;
    }

    public String getText() {
        return text;
    }

    public Integer getOverseas() {
        return overseas;
    }

    public String getAudio() {
        return audio;
    }

    public List<VideoFormat> getFormats() {
        return formats;
    }

    public List<VideoInfo> getVideos() {
        return videos;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
