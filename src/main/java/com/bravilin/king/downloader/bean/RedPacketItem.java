package com.bravilin.king.downloader.bean;

/** A red-packet offer of the config's "red_packet_data": its title, description and the page it opens. */
public class RedPacketItem {
    private String title;
    private String desc;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
