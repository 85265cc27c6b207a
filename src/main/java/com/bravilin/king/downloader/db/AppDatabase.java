/*
 * Room database that stores download tasks in two tables, one for plain files and one for media,
 * each reached through its own DAO.
 */
package com.bravilin.king.downloader.db;

import androidx.room.RoomDatabase;
import king.AppDatabaseCompanion;
import king.FileDownloadTaskDao;
import king.MediaDownloadTaskDao;

public abstract class AppDatabase extends RoomDatabase {
    public static final AppDatabaseCompanion Companion = new AppDatabaseCompanion(null);

    public abstract FileDownloadTaskDao fileTaskDao();

    public abstract MediaDownloadTaskDao mediaTaskDao();
}
