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
 * FileDownloadTaskDao on Room, in the form that Room's compiler generates (FileDownloadTaskDao_Impl).
 */
public final class FileDownloadTaskDaoImpl implements FileDownloadTaskDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<FileDownloadTask> __insertionAdapterOfFileDownloadTask;
    private final EntityDeletionOrUpdateAdapter<FileDownloadTask> __deletionAdapterOfFileDownloadTask;
    private final EntityDeletionOrUpdateAdapter<FileDownloadTask> __updateAdapterOfFileDownloadTask;

    public FileDownloadTaskDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFileDownloadTask = new EntityInsertionAdapter<FileDownloadTask>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR ABORT INTO `file_download_task` (`id`,`url`,`filePath`,`status`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FileDownloadTask entity) {
                bindAll(statement, entity);
            }
        };
        this.__deletionAdapterOfFileDownloadTask = new EntityDeletionOrUpdateAdapter<FileDownloadTask>(__db) {
            @Override
            protected String createQuery() {
                return "DELETE FROM `file_download_task` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FileDownloadTask entity) {
                statement.bindLong(1, entity.getId());
            }
        };
        this.__updateAdapterOfFileDownloadTask = new EntityDeletionOrUpdateAdapter<FileDownloadTask>(__db) {
            @Override
            protected String createQuery() {
                return "UPDATE OR ABORT `file_download_task` SET `id` = ?,`url` = ?,`filePath` = ?,`status` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, FileDownloadTask entity) {
                bindAll(statement, entity);
                statement.bindLong(5, entity.getId());
            }
        };
    }

    private static void bindAll(SupportSQLiteStatement statement, FileDownloadTask entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getUrl());
        statement.bindString(3, entity.getFilePath());
        statement.bindLong(4, entity.getStatus());
    }

    @Override
    public long insert(FileDownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfFileDownloadTask.insertAndReturnId(task);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(FileDownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfFileDownloadTask.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(FileDownloadTask task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfFileDownloadTask.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<FileDownloadTask> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM file_download_task ORDER BY id DESC", 0);
        __db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
            int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            List<FileDownloadTask> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new FileDownloadTask(
                        _cursor.getLong(_cursorIndexOfId),
                        _cursor.getString(_cursorIndexOfUrl),
                        _cursor.getString(_cursorIndexOfFilePath),
                        _cursor.getInt(_cursorIndexOfStatus)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
