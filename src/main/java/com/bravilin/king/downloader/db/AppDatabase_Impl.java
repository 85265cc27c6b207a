/*
 * Room's concrete form of AppDatabase: it builds the SQLite open helper, reports writes on both
 * task tables to change observers, empties both tables on request and hands out one lazily built
 * DAO per table. AppDatabaseOpenDelegate, given to the open helper, calls back into getCallbacks
 * and onDatabaseOpened while the database opens, so those must stay public.
 */
package com.bravilin.king.downloader.db;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;
import kotlin.jvm.internal.Intrinsics;
import king.AppDatabaseOpenDelegate;
import king.FileDownloadTaskDao;
import king.FileDownloadTaskDaoImpl;
import king.MediaDownloadTaskDao;
import king.MediaDownloadTaskDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Set once inside the synchronized block of each accessor; volatile so a thread that reads a
     * non-null value without locking also sees the finished DAO.
     */
    public volatile FileDownloadTaskDaoImpl fileTaskDaoInstance;
    public volatile MediaDownloadTaskDaoImpl mediaTaskDaoInstance;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        HashMap shadowTables = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        // Both task tables are tracked, so observers of either one hear of writes to it; there are
        // no shadow or view tables to map.
        return new InvalidationTracker(this, shadowTables, viewTables, "file_download_task", "media_download_task");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        AppDatabaseOpenDelegate callback = new AppDatabaseOpenDelegate(this, 4);
        // Room's open helper checks the database's stored schema identity against these two hash
        // strings when it opens.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, callback, "9420d64d7ee4437c10f2ffc553847893", "16d3a8c6f49fc007db56af8c3ea93925");
        Context context = config.context;
        Intrinsics.checkNotNullParameter(context, "context");
        Configuration.Builder builder = new Configuration.Builder(context);
        // The file name comes from the Room configuration; the helper factory builds the actual
        // SQLite helper from it.
        builder.name(config.name);
        builder.callback(openHelper);
        Configuration configuration = builder.build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public final List getAutoMigrations(Map autoMigrationSpecs) {
        // No automatic migrations are declared.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final void clearAllTables() {
        // Throws when called on the main thread, since the deletes and VACUUM below can take long.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables end empty or neither
            // changes.
            super.beginTransaction();
            db.execSQL("DELETE FROM `file_download_task`");
            db.execSQL("DELETE FROM `media_download_task`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full WAL checkpoint folds pending log pages into the main file before VACUUM
            // compacts it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    // AppDatabaseOpenDelegate (Room's AppDatabase_Impl$1) sits in another package: these hand it
    // the protected members that it reaches.
    public final List<? extends RoomDatabase.Callback> getCallbacks() {
        return mCallbacks;
    }

    public final void onDatabaseOpened(SupportSQLiteDatabase db) {
        // Keeps the opened database and starts change tracking on it, so notices work from the
        // first write.
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap converters = new HashMap();
        // Neither DAO needs a type converter, so each maps to an empty list.
        converters.put(FileDownloadTaskDao.class, Collections.emptyList());
        converters.put(MediaDownloadTaskDao.class, Collections.emptyList());
        return converters;
    }

    @Override // com.bravilin.king.downloader.db.AppDatabase
    public final FileDownloadTaskDao fileTaskDao() {
        FileDownloadTaskDaoImpl fileDownloadTaskDao;
        // Fast path without the lock once the DAO exists.
        if (this.fileTaskDaoInstance != null) {
            return this.fileTaskDaoInstance;
        }
        synchronized (this) {
            // Second check under the lock: if two threads both saw null, only the first builds the
            // DAO and the second returns that same instance.
            if (this.fileTaskDaoInstance == null) {
                fileDownloadTaskDao = new FileDownloadTaskDaoImpl(this);
                this.fileTaskDaoInstance = fileDownloadTaskDao;
            } else {
                return this.fileTaskDaoInstance;
            }
        }
        return fileDownloadTaskDao;
    }

    @Override // com.bravilin.king.downloader.db.AppDatabase
    public final MediaDownloadTaskDao mediaTaskDao() {
        MediaDownloadTaskDaoImpl mediaDownloadTaskDao;
        if (this.mediaTaskDaoInstance != null) {
            return this.mediaTaskDaoInstance;
        }
        synchronized (this) {
            // Same double-checked creation as the file-task DAO, guarded by the same lock on this
            // database.
            if (this.mediaTaskDaoInstance == null) {
                mediaDownloadTaskDao = new MediaDownloadTaskDaoImpl(this);
                this.mediaTaskDaoInstance = mediaDownloadTaskDao;
            } else {
                return this.mediaTaskDaoInstance;
            }
        }
        return mediaDownloadTaskDao;
    }
}
