package king

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/** The stored media download tasks; MediaDownloadTaskDaoImpl is Room's implementation. */
@Dao
interface MediaDownloadTaskDao {
    /** Every task, newest first. */
    @Query("SELECT * FROM media_download_task ORDER BY id DESC")
    fun getAll(): List<DownloadTask>

    /** Returns the new row id. */
    @Insert
    fun insert(task: DownloadTask): Long

    @Update
    fun update(task: DownloadTask)

    @Delete
    fun delete(task: DownloadTask)
}
