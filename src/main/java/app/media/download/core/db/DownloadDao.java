/*
 * Stores DownloadTask rows in one SQLite table through a helper shared across the process.
 * values() maps a task's stored fields to columns for insert and update, and query() maps rows
 * back. The status-filtered calls build their IN lists with marks() and args(). Task data is kept
 * as a JSON string through GsonUtils.
 */
package app.media.download.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.core.download.task.model.TaskStatus;

/**
 * DownloadService's task table (SQLite, one database per application): each row keeps a task's
 * status code, data hash, data (as JSON), completion time and fail reason.
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download_task";
    /**
     * Shared by every getInstance call; replaced only when the call brings a different application
     * context.
     */
    private static DownloadDao instance;

    private final Context appContext;

    private DownloadDao(Context appContext) {
        super(appContext, "older_download_tasks.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized DownloadDao getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Holds the application context, not the caller's, so the singleton does not keep an
        // Activity alive.
        if (instance == null || instance.appContext != appContext) {
            instance = new DownloadDao(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, task_status INTEGER, "
                + "task_md5 TEXT, task_data TEXT, complete_time INTEGER, fail_reason TEXT)");
    }

    /**
     * Empty because version 1 is the only schema; raising the version in the constructor would
     * need migration code here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * id is left out, so insert gets a new id from SQLite and update keeps the existing one;
     * taskProcess is never stored.
     */
    private static ContentValues values(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("task_status", task.getTaskStatus());
        values.put("task_md5", task.getTaskMd5());
        values.put("task_data", GsonUtils.toJson(task.getTaskData()));
        values.put("complete_time", task.getCompleteTime());
        values.put("fail_reason", task.getFailReason());
        return values;
    }

    public long insert(DownloadTask task) {
        // Returns the new row id, or -1 when the insert fails.
        return getWritableDatabase().insert(TABLE, null, values(task));
    }

    public int update(DownloadTask task) {
        // Matches on the task's id, so the task must carry the id that a query or insert gave it.
        // Returns the number of rows changed.
        return getWritableDatabase().update(TABLE, values(task), "id = ?", new String[]{String.valueOf(task.getId())});
    }

    public int delRow(Long id) {
        return getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public int delRowsByStatus(List<Integer> statuses) {
        return getWritableDatabase().delete(TABLE, "task_status IN (" + marks(statuses) + ")", args(statuses));
    }

    public List<DownloadTask> queryList(List<Integer> statuses, String orderBy) {
        return query("task_status IN (" + marks(statuses) + ")", args(statuses), orderBy);
    }

    /** The tasks that are neither complete nor failed, oldest first. */
    public List<DownloadTask> queryUncompletedTaskList() {
        List<Integer> finished = Arrays.asList(TaskStatus.COMPLETE.getCode(), TaskStatus.FAIL.getCode());
        // Only COMPLETE and FAIL are excluded, so DOWNLOAD_FAIL, CONVERT_FAIL and DELETE rows are
        // returned too, ordered by id.
        return query("task_status NOT IN (" + marks(finished) + ")", args(finished), "id");
    }

    private List<DownloadTask> query(String where, String[] args, String orderBy) {
        List<DownloadTask> tasks = new ArrayList<>();
        // try-with-resources closes the cursor even when parsing a row throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                task.setTaskStatus(cursor.getInt(cursor.getColumnIndexOrThrow("task_status")));
                task.setTaskMd5(cursor.getString(cursor.getColumnIndexOrThrow("task_md5")));
                task.setTaskData(GsonUtils.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("task_data")), DownloadTaskInfo.class));
                int completeTime = cursor.getColumnIndexOrThrow("complete_time");
                // A NULL complete_time stays null instead of reading as 0.
                task.setCompleteTime(cursor.isNull(completeTime) ? null : cursor.getLong(completeTime));
                task.setFailReason(cursor.getString(cursor.getColumnIndexOrThrow("fail_reason")));
                tasks.add(task);
            }
        }
        return tasks;
    }

    private static String marks(List<Integer> values) {
        // One placeholder per value, e.g. three statuses give "?,?,?".
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    private static String[] args(List<Integer> values) {
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            // Selection args are strings, so each status code is passed in decimal text.
            args[i] = String.valueOf(values.get(i));
        }
        return args;
    }
}
