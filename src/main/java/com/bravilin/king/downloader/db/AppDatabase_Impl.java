package com.bravilin.king.downloader.db;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import king.AppDatabaseOpenDelegate;
import king.DatabaseConfiguration;
import king.FileDownloadTaskDao;
import king.FileDownloadTaskDaoImpl;
import king.InvalidationTracker;
import king.KotlinIntrinsics;
import king.MediaDownloadTaskDao;
import king.MediaDownloadTaskDaoImpl;
import king.Migration;
import king.OpenHelperConfiguration;
import king.OpenHelperConfigurationBuilder;
import king.RoomOpenHelper;
import king.SupportSQLiteOpenHelper;

/**
 * Room implementation backing the file_download_task and media_download_task tables.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public volatile FileDownloadTaskDaoImpl fileTaskDaoInstance;
    public volatile MediaDownloadTaskDaoImpl mediaTaskDaoInstance;
    public static final int STABILITY = 0;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // The table names passed here must match the entity tables, or changes to those tables are
        // not tracked.
        return new InvalidationTracker(this, hashMap, hashMap2, "file_download_task", "media_download_task");
    }

    @Override // king.RoomDatabase
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        AppDatabaseOpenDelegate callback = new AppDatabaseOpenDelegate(this, 4);
        RoomOpenHelper openHelper = new RoomOpenHelper(config, callback, "9420d64d7ee4437c10f2ffc553847893", "16d3a8c6f49fc007db56af8c3ea93925");
        OpenHelperConfiguration.Companion.getClass();
        Context context = config.context;
        // Throws if the configuration carries no context.
        KotlinIntrinsics.checkNotNullParameter(context, "context");
        OpenHelperConfigurationBuilder builder = new OpenHelperConfigurationBuilder(context);
        builder.name = config.name;
        // The open helper gets the database name from the configuration and the RoomOpenHelper as
        // its callback. The configured factory then builds the SQLite helper.
        builder.callback = openHelper;
        OpenHelperConfiguration configuration = builder.build();
        return config.openHelperFactory.create(configuration);
    }

    @Override
    public final List getAutoMigrations(LinkedHashMap linkedHashMap) {
        // No auto-migrations are declared, so this is always an empty list.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Neither DAO requires a type converter.
        hashMap.put(FileDownloadTaskDao.class, Collections.emptyList());
        hashMap.put(MediaDownloadTaskDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override // com.bravilin.king.downloader.db.AppDatabase
    public final FileDownloadTaskDao fileTaskDao() {
        FileDownloadTaskDao fileDownloadTaskDao;
        // Double-checked lazy creation. The volatile read skips locking once the field is set. The
        // re-check inside the lock ensures that concurrent first calls still create only one DAO
        // per database instance.
        if (this.fileTaskDaoInstance != null) {
            return this.fileTaskDaoInstance;
        }
        synchronized (this) {
            if (this.fileTaskDaoInstance == null) {
                fileDownloadTaskDao = new FileDownloadTaskDaoImpl(this);
                this.fileTaskDaoInstance = (FileDownloadTaskDaoImpl) fileDownloadTaskDao;
            } else {
                return this.fileTaskDaoInstance;
            }
        }
        return fileDownloadTaskDao;
    }

    @Override // com.bravilin.king.downloader.db.AppDatabase
    public final MediaDownloadTaskDao mediaTaskDao() {
        MediaDownloadTaskDao mediaDownloadTaskDao;
        // Same double-checked pattern as fileTaskDao, for the media DAO.
        if (this.mediaTaskDaoInstance != null) {
            return this.mediaTaskDaoInstance;
        }
        synchronized (this) {
            if (this.mediaTaskDaoInstance == null) {
                mediaDownloadTaskDao = new MediaDownloadTaskDaoImpl(this);
                this.mediaTaskDaoInstance = (MediaDownloadTaskDaoImpl) mediaDownloadTaskDao;
            } else {
                return this.mediaTaskDaoInstance;
            }
        }
        return mediaDownloadTaskDao;
    }
}
