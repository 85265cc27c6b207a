package king

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** The stored file download tasks; FileDownloadTaskDaoImpl is Room's implementation. */
@Dao
interface FileDownloadTaskDao {
    /** Every task, newest first. */
    @Query("SELECT * FROM file_download_task ORDER BY id DESC")
    fun getAll(): List<FileDownloadTask>

    /** Returns the new row id. */
    @Insert
    fun insert(task: FileDownloadTask): Long

    @Update
    fun update(task: FileDownloadTask)

    @Delete
    fun delete(task: FileDownloadTask)
}
