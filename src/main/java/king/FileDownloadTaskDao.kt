package king

import androidx.room.Dao

/** The stored file download tasks; FileDownloadTaskDaoImpl is Room's implementation. */
@Dao
interface FileDownloadTaskDao
