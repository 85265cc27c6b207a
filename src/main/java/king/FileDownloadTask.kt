package king

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A file download task, one row of `file_download_task`: [url] saved to [filePath]. */
@Entity(tableName = "file_download_task")
data class FileDownloadTask(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var url: String = "",
    var filePath: String = "",
    var status: Int = 0,
)
