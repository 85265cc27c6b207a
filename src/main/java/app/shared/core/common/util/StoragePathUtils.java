package app.shared.core.common.util;

import android.content.Context;
import android.os.Environment;

import com.bravilin.king.downloader.bean.DirInfo;

import java.io.File;

import king.AppPreferences;

/**
 * The folders the older screens save into: the album folder (the one the user chose on the save
 * location screen, else DCIM/KingDownloader) and the audio folder (Music/KingDownloader).
 */
public class StoragePathUtils {
    private static final String STORAGE_PATH_KEY = "DEFAULT_STORAGE_PATH";
    private static final String FOLDER_NAME = "KingDownloader";

    public static DirInfo getAlbumStoragePath(Context context) {
        String defaultPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER_NAME).getAbsolutePath();
        String path = AppPreferences.getInstance().getString(STORAGE_PATH_KEY, defaultPath);
        return folder(path);
    }

    public static void setDefaultStoragePath(String dir) {
        AppPreferences.getInstance().putString(STORAGE_PATH_KEY, dir);
    }

    public static DirInfo getAudioDir() {
        return folder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), FOLDER_NAME).getAbsolutePath());
    }

    private static DirInfo folder(String path) {
        DirInfo dir = new DirInfo(path, new File(path).getName());
        dir.mkdirs();
        return dir;
    }
}
