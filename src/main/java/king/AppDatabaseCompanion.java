package king;

import android.content.Context;

import androidx.room.Room;

import com.bravilin.king.downloader.db.AppDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * AppDatabase's companion (AppDatabase.Companion): hands out the one database of the process.
 */
public final class AppDatabaseCompanion {
    public static final String DATABASE_NAME = "king_downloader.db";

    private static AppDatabase instance;
    private static Context owner;

    public AppDatabaseCompanion(DefaultConstructorMarker marker) {
    }

    /** The database of the running application (a new application, as in each test, gets its own). */
    public synchronized AppDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || owner != application) {
            instance = Room.databaseBuilder(application, AppDatabase.class, DATABASE_NAME).allowMainThreadQueries().build();
            owner = application;
        }
        return instance;
    }
}
