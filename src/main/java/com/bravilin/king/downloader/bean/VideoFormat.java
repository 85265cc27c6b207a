/*
 * Holds one media format as a mutable Serializable record whose fields are public and also exposed
 * through matching getters and setters, so direct access and accessors read and write the same
 * value. No method checks, converts or derives anything. The boxed Integer and Long fields start
 * as null, so code that unboxes them must check first. Only modifyMd5 is primitive, so it defaults
 * to false and can never be null.
 */
package com.bravilin.king.downloader.bean;

import java.io.Serializable;

public class VideoFormat implements Serializable {
    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    public static final long serialVersionUID = 2630243511977316295L;

    /**
     * The thirteen fields from here through quality form one group with no links between them, so
     * setting one never updates another.
     */
    public String cover;
    public Long asize;
    public String aext;
    public Integer mediaTypeCode;
    public Long vsize;
    public String vext;
    public Integer videoDurationInSec;
    public Integer separate;
    public String qualityNote;
    public String audio;
    public String title;
    public String video;
    public Integer quality;

    /**
     * The six fields below are set apart from the first group, and like them are plain storage, so
     * each path stays null until a caller assigns it.
     */
    public String videoDownloadPath;
    public String audioDownloadPath;
    public Integer downloadMethod;
    public String finalVideoPath;
    public Long finalVideoSize;
    /**
     * Primitive, unlike every other non-constant field here, so a new instance reports false
     * rather than null.
     */
    public boolean modifyMd5;

    public String getVideoDownloadPath() {
        return videoDownloadPath;
    }

    public void setVideoDownloadPath(String videoDownloadPath) {
        this.videoDownloadPath = videoDownloadPath;
    }

    public String getAudioDownloadPath() {
        return audioDownloadPath;
    }

    public void setAudioDownloadPath(String audioDownloadPath) {
        this.audioDownloadPath = audioDownloadPath;
    }

    public Integer getDownloadMethod() {
        return downloadMethod;
    }

    public void setDownloadMethod(Integer downloadMethod) {
        this.downloadMethod = downloadMethod;
    }

    public String getFinalVideoPath() {
        return finalVideoPath;
    }

    public void setFinalVideoPath(String finalVideoPath) {
        this.finalVideoPath = finalVideoPath;
    }

    /**
     * Returns the boxed value as stored; assigning it to a long before a size is set throws
     * NullPointerException.
     */
    public Long getFinalVideoSize() {
        return finalVideoSize;
    }

    public void setFinalVideoSize(Long finalVideoSize) {
        this.finalVideoSize = finalVideoSize;
    }

    public boolean isModifyMd5() {
        return modifyMd5;
    }

    public void setModifyMd5(boolean modifyMd5) {
        this.modifyMd5 = modifyMd5;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public Long getAsize() {
        return asize;
    }

    public void setAsize(Long asize) {
        this.asize = asize;
    }

    public String getAext() {
        return aext;
    }

    public void setAext(String aext) {
        this.aext = aext;
    }

    public Integer getMediaTypeCode() {
        return mediaTypeCode;
    }

    /**
     * The parameter is spelled mediatypeCode, but it assigns the mediaTypeCode field.
     */
    public void setMediaTypeCode(Integer mediatypeCode) {
        this.mediaTypeCode = mediatypeCode;
    }

    public Long getVsize() {
        return vsize;
    }

    public void setVsize(Long vsize) {
        this.vsize = vsize;
    }

    public String getVext() {
        return vext;
    }

    public void setVext(String vext) {
        this.vext = vext;
    }

    /**
     * Returns the stored number unchanged, with no unit conversion, and null until it is set.
     */
    public Integer getVideoDurationInSec() {
        return videoDurationInSec;
    }

    public void setVideoDurationInSec(Integer videoDurationInSec) {
        this.videoDurationInSec = videoDurationInSec;
    }

    public Integer getSeparate() {
        return separate;
    }

    public void setSeparate(Integer separate) {
        this.separate = separate;
    }

    public String getQualityNote() {
        return qualityNote;
    }

    public void setQualityNote(String qualityNote) {
        this.qualityNote = qualityNote;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }
}
