/*
 * Builds, drops and checks AppDatabase's two download tables for Room's open helper. On a new
 * file, createAllTables makes the tables and the master row, and onCreate then tells the
 * database's callbacks. Each open runs onOpen. Before migrations, onPreMigrate runs, and
 * onValidateSchema compares each table on disk with the expected columns. dropAllTables serves
 * destructive migration and tells the callbacks.
 */
package king;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.bravilin.king.downloader.db.AppDatabase_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Creates and checks AppDatabase's tables, as the delegate that Room's compiler generates inside
 * AppDatabase_Impl. The identity hash written here is the one AppDatabase_Impl gives RoomOpenHelper.
 */
public final class AppDatabaseOpenDelegate extends RoomOpenHelper.Delegate {
    /**
     * The generated database whose callbacks and open hook these methods call.
     */
    private final AppDatabase_Impl database;

    public AppDatabaseOpenDelegate(AppDatabase_Impl database, int version) {
        super(version);
        this.database = database;
    }

    @Override
    public void createAllTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `file_download_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `filePath` TEXT NOT NULL, `status` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_download_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `urls` TEXT NOT NULL, `fileName` TEXT NOT NULL, `title` TEXT NOT NULL, `headers` TEXT NOT NULL, `source` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `status` INTEGER NOT NULL, `uri` TEXT NOT NULL)");
        // The master table keeps a single row, replaced at key 42, that holds the schema's
        // identity hash, so a later open can tell whether the file's schema matches the code.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9420d64d7ee4437c10f2ffc553847893')");
    }

    @Override
    public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `file_download_task`");
        db.execSQL("DROP TABLE IF EXISTS `media_download_task`");
        // The callbacks run only after both download tables have been dropped.
        List<? extends RoomDatabase.Callback> callbacks = database.getCallbacks();
        if (callbacks != null) {
            for (RoomDatabase.Callback callback : callbacks) {
                callback.onDestructiveMigration(db);
            }
        }
    }

    @Override
    public void onCreate(SupportSQLiteDatabase db) {
        List<? extends RoomDatabase.Callback> callbacks = database.getCallbacks();
        if (callbacks != null) {
            for (RoomDatabase.Callback callback : callbacks) {
                callback.onCreate(db);
            }
        }
    }

    @Override
    public void onOpen(SupportSQLiteDatabase db) {
        // The database's own open step runs before any callback, so callbacks find it already set
        // up for this connection.
        database.onDatabaseOpened(db);
        List<? extends RoomDatabase.Callback> callbacks = database.getCallbacks();
        if (callbacks != null) {
            for (RoomDatabase.Callback callback : callbacks) {
                callback.onOpen(db);
            }
        }
    }

    @Override
    public void onPreMigrate(SupportSQLiteDatabase db) {
        // Room drops its full-text sync triggers before migrating; none of the tables created here
        // is a full-text table.
        DBUtil.dropFtsSyncTriggers(db);
    }

    @Override
    public void onPostMigrate(SupportSQLiteDatabase db) {
    }

    @Override
    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        HashMap<String, TableInfo.Column> columnsFile = new HashMap<>(4);
        // Position 1 marks id as the only primary-key column; 0 means a column is not part of the
        // key.
        columnsFile.put("id", column("id", "INTEGER", 1));
        columnsFile.put("url", column("url", "TEXT", 0));
        columnsFile.put("filePath", column("filePath", "TEXT", 0));
        columnsFile.put("status", column("status", "INTEGER", 0));
        // The file table is checked first and a mismatch returns at once, so the message names
        // only the first table that differs.
        RoomOpenHelper.ValidationResult result = validate(db, "file_download_task", "king.FileDownloadTask", columnsFile);
        if (!result.isValid) {
            return result;
        }
        HashMap<String, TableInfo.Column> columnsMedia = new HashMap<>(9);
        columnsMedia.put("id", column("id", "INTEGER", 1));
        columnsMedia.put("urls", column("urls", "TEXT", 0));
        columnsMedia.put("fileName", column("fileName", "TEXT", 0));
        columnsMedia.put("title", column("title", "TEXT", 0));
        columnsMedia.put("headers", column("headers", "TEXT", 0));
        columnsMedia.put("source", column("source", "TEXT", 0));
        columnsMedia.put("mediaType", column("mediaType", "TEXT", 0));
        columnsMedia.put("status", column("status", "INTEGER", 0));
        columnsMedia.put("uri", column("uri", "TEXT", 0));
        return validate(db, "media_download_task", "king.DownloadTask", columnsMedia);
    }

    /**
     * Every column is expected to be NOT NULL with no default, matching the CREATE statements, so
     * a nullable column on disk fails validation.
     */
    private static TableInfo.Column column(String name, String type, int primaryKeyPosition) {
        return new TableInfo.Column(name, type, true, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY);
    }

    private static RoomOpenHelper.ValidationResult validate(SupportSQLiteDatabase db, String table, String entity, HashMap<String, TableInfo.Column> columns) {
        TableInfo expected = new TableInfo(table, columns, new HashSet<>(0), new HashSet<>(0));
        TableInfo existing = TableInfo.read(db, table);
        // TableInfo.equals compares columns, foreign keys and indices. For example, a media table
        // without the uri column gives an invalid result whose message shows both the expected and
        // found tables, and Room treats that as a failed migration.
        if (!expected.equals(existing)) {
            return new RoomOpenHelper.ValidationResult(false, table + "(" + entity + ").\n Expected:\n" + expected + "\n Found:\n" + existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
    }
}
