package com.bravilin.king.downloader.db;

import king.AppDatabaseCompanion;
import king.FileDownloadTaskDao;
import king.MediaDownloadTaskDao;
import king.RoomDatabase;

/**
 * Room database exposing the file and media task DAOs. AppDatabase_Impl supplies them.
 */
public abstract class AppDatabase extends RoomDatabase {
    static {
        new AppDatabaseCompanion(null);
    }

    public abstract FileDownloadTaskDao fileTaskDao();

    public abstract MediaDownloadTaskDao mediaTaskDao();
}
