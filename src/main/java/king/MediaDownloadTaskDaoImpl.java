/*
 * Implements the download-task DAO over a RoomDatabase. Three statement adapters, built once in
 * the constructor, carry the insert, delete and update SQL, and bindAll fills the nine columns
 * that insert and update share. Each write runs in its own transaction that is marked successful
 * only after the adapter call returns. getAll runs a plain query and maps each cursor row to a
 * DownloadTask. Every method blocks the calling thread, and each one first asserts through Room
 * that no suspending transaction is open.
 */
package king;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaDownloadTaskDao on Room, in the form that Room's compiler generates (MediaDownloadTaskDao_Impl).
 */
public final class MediaDownloadTaskDaoImpl implements MediaDownloadTaskDao {
    /**
     * The one database that all three adapters, the transactions and the query in getAll run on.
     */
    private final RoomDatabase __db;
    /**
     * Each adapter holds a single SQL statement and binds one entity into it per call.
     */
    private final EntityInsertionAdapter<DownloadTask> __insertionAdapterOfDownloadTask;
    private final EntityDeletionOrUpdateAdapter<DownloadTask> __deletionAdapterOfDownloadTask;
    private final EntityDeletionOrUpdateAdapter<DownloadTask> __updateAdapterOfDownloadTask;

    public MediaDownloadTaskDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDownloadTask = new EntityInsertionAdapter<DownloadTask>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an unsaved task with id 0 is stored
                // with a NULL id for the database to fill in. A task with id 7 is inserted as 7,
                // and OR ABORT makes the insert throw if row 7 already exists.
                return "INSERT OR ABORT INTO `media_download_task` (`id`,`urls`,`fileName`,`title`,`headers`,`source`,`mediaType`,`status`,`uri`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, DownloadTask entity) {
                // Insert and update share bindAll, so both bind the same nine values at the same
                // positions.
                bindAll(statement, entity);
            }
        };
        this.__deletionAdapterOfDownloadTask = new EntityDeletionOrUpdateAdapter<DownloadTask>(__db) {
            @Override
            protected String createQuery() {
                // Only the id picks the row, so the other fields of the passed task are ignored,
                // and an id that matches no row deletes nothing.
                return "DELETE FROM `media_download_task` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, DownloadTask entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.__updateAdapterOfDownloadTask = new EntityDeletionOrUpdateAdapter<DownloadTask>(__db) {
            @Override
            protected String createQuery() {
                // The SET list uses positions 1 to 9, the same ones as the insert, and the WHERE
                // id uses position 10.
                return "UPDATE OR ABORT `media_download_task` SET `id` = ?,`urls` = ?,`fileName` = ?,`title` = ?,`headers` = ?,`source` = ?,`mediaType` = ?,`status` = ?,`uri` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, DownloadTask entity) {
                bindAll(statement, entity);
                // Position 10 selects the row by the same id that position 1 writes, so the row
                // keeps the id it was matched by.
                statement.bindLong(10, entity.getId());
            }
        };
    }

    /**
     * The positions follow the column order of the INSERT and UPDATE lists above, so a new column
     * must be added at the same place in both lists and here.
     */
    private static void bindAll(SupportSQLiteStatement statement, DownloadTask entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrls());
        statement.bindString(3, entity.getFileName());
        statement.bindString(4, entity.getTitle());
        statement.bindString(5, entity.getHeaders());
        statement.bindString(6, entity.getSource());
        statement.bindString(7, entity.getMediaType());
        // status is bound as a long but read back with getInt in getAll.
        statement.bindLong(8, entity.getStatus());
        statement.bindString(9, entity.getUri());
    }

    @Override
    public long insert(DownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // If the adapter throws, setTransactionSuccessful is skipped, endTransaction in finally
        // rolls the write back, and the exception reaches the caller.
        try {
            // Returns the row id of the inserted row, which is the new id when the task's id was
            // 0.
            long _result = __insertionAdapterOfDownloadTask.insertAndReturnId(task);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(DownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle reports how many rows changed, and delete discards that count.
            __deletionAdapterOfDownloadTask.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(DownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfDownloadTask.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<DownloadTask> getAll() {
        // Takes a query object with 0 arguments from Room's pool, and the finally block returns
        // it.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM media_download_task ORDER BY id DESC", 0);
        __db.assertNotSuspendingTransaction();
        // false and null mean the cursor is not copied and no cancellation signal is used.
        Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The column indexes are looked up by name once, before the loop, and
            // getColumnIndexOrThrow throws if the table lacks one of them.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfUrls = CursorUtil.getColumnIndexOrThrow(_cursor, "urls");
            int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
            int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            int _cursorIndexOfHeaders = CursorUtil.getColumnIndexOrThrow(_cursor, "headers");
            int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
            int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
            // The list is sized to the row count, so an empty table gives an empty list rather
            // than null.
            List<DownloadTask> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new DownloadTask(
                        _cursor.getLong(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfUrls),
                        _cursor.getString(_cursorIndexOfFileName),
                        _cursor.getString(_cursorIndexOfTitle),
                        _cursor.getString(_cursorIndexOfHeaders),
                        _cursor.getString(_cursorIndexOfSource),
                        _cursor.getString(_cursorIndexOfMediaType),
                        _cursor.getInt(_cursorIndexOfStatus),
                        _cursor.getString(_cursorIndexOfUri)));
            }
            return _result;
        } finally {
            // The cursor is closed and the query released on both the return and the exception
            // path.
            _cursor.close();
            _statement.release();
        }
    }
}
