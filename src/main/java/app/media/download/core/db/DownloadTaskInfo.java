package app.media.download.core.db;

import com.bravilin.king.downloader.bean.MediaType;

/**
 * What a download task fetches (the URLs, media type, extensions and sizes; video and audio
 * apart when separate) and where it got to (the downloaded parts, the final file). The older
 * screens hand it to DownloadService.DownloadBinder.startTask; the task row keeps it as JSON.
 */
public class DownloadTaskInfo {
    private String title;
    private String img;
    private String video;
    private String audio;
    private MediaType mediaType;
    private String vext;
    private String aext;
    private Long vsize;
    private Long asize;
    private Integer quality;
    private String qualityNote;
    private boolean separate;
    private boolean modifyMd5;
    private String videoDownloadPath;
    private String audioDownloadPath;
    private String finalFilePath;
    private long finalFileSize;
    private Integer videoDurationInSec;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getVext() {
        return vext;
    }

    public void setVext(String vext) {
        this.vext = vext;
    }

    public String getAext() {
        return aext;
    }

    public void setAext(String aext) {
        this.aext = aext;
    }

    public Long getVsize() {
        return vsize;
    }

    public void setVsize(Long vsize) {
        this.vsize = vsize;
    }

    public Long getAsize() {
        return asize;
    }

    public void setAsize(Long asize) {
        this.asize = asize;
    }

    public Integer getQuality() {
        return quality;
    }

    public void setQuality(Integer quality) {
        this.quality = quality;
    }

    public String getQualityNote() {
        return qualityNote;
    }

    public void setQualityNote(String qualityNote) {
        this.qualityNote = qualityNote;
    }

    public boolean isSeparate() {
        return separate;
    }

    public void setSeparate(boolean separate) {
        this.separate = separate;
    }

    public boolean isModifyMd5() {
        return modifyMd5;
    }

    public void setModifyMd5(boolean modifyMd5) {
        this.modifyMd5 = modifyMd5;
    }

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

    public String getFinalFilePath() {
        return finalFilePath;
    }

    public void setFinalFilePath(String finalFilePath) {
        this.finalFilePath = finalFilePath;
    }

    public long getFinalFileSize() {
        return finalFileSize;
    }

    public void setFinalFileSize(long finalFileSize) {
        this.finalFileSize = finalFileSize;
    }

    public Integer getVideoDurationInSec() {
        return videoDurationInSec;
    }

    public void setVideoDurationInSec(Integer videoDurationInSec) {
        this.videoDurationInSec = videoDurationInSec;
    }
}
