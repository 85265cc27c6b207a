package king

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A media download task, one row of `media_download_task`. [urls] holds the task's URLs as a JSON
 * array and [headers] its HTTP headers as a JSON object. [uri] is where the finished file is stored;
 * [status] 10 means finished.
 */
@Entity(tableName = "media_download_task")
data class DownloadTask(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    var urls: String = "",
    var fileName: String = "",
    var title: String = "",
    var headers: String = "",
    var source: String = "",
    var mediaType: String = "",
    var status: Int = 0,
    var uri: String = "",
)
