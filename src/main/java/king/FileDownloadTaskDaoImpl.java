package king;

import androidx.room.RoomDatabase;

/**
 * FileDownloadTaskDao on Room, in the form that Room's compiler generates (FileDownloadTaskDao_Impl).
 */
public final class FileDownloadTaskDaoImpl implements FileDownloadTaskDao {
    private final RoomDatabase __db;

    public FileDownloadTaskDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }
}
