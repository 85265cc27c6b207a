package com.bravilin.king.downloader.bean;

import java.io.File;

/**
 * A save folder together with the name the user sees for it.
 */
public class DirInfo extends File {
    private final String displayDirName;

    public DirInfo(String absolutePath, String displayDirName) {
        super(absolutePath);
        this.displayDirName = displayDirName;
    }

    public String getDisplayDirName() {
        return displayDirName;
    }
}
