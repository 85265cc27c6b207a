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

    private static volatile AppDatabase instance;

    public AppDatabaseCompanion(DefaultConstructorMarker marker) {
    }

    public AppDatabase getInstance(Context context) {
        AppDatabase database = instance;
        if (database == null) {
            synchronized (AppDatabaseCompanion.class) {
                database = instance;
                if (database == null) {
                    database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME).build();
                    instance = database;
                }
            }
        }
        return database;
    }
}
