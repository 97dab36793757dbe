/*
 * Declares the Room database with a single DAO accessor and keeps one shared instance in a
 * volatile static field. DatabaseProvider.getDatabase builds that instance lazily with
 * double-checked locking on the class, using the application context, destructive migration
 * fallback, main-thread queries and the static callback; getInstance returns null until that first
 * call.
 */
package com.selrelio.justvideodownload.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.selrelio.justvideodownload.db.download.DownloadDao;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 主数据库类（Room）。
 */
public abstract class MainDataBase extends RoomDatabase {
    /**
     * Static holder of the provider; the marker constructor only forwards to the private one.
     */
    public static final DatabaseProvider Companion = new DatabaseProvider((DefaultConstructorMarker) null);
    private static final RoomDatabase.Callback callback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);
        }
    };
    /**
     * Volatile so a thread that passes the unlocked first check sees a fully built instance.
     */
    private static volatile MainDataBase instance;

    public static final MainDataBase getInstance() {
        return instance;
    }

    public abstract DownloadDao getDownloadDao();

    public static final RoomDatabase.Callback getCallback() {
        return callback;
    }

    public static final void setInstance(MainDataBase mainDataBase) {
        instance = mainDataBase;
    }

    public static final class DatabaseProvider {
        private DatabaseProvider() {
        }

        public DatabaseProvider(DefaultConstructorMarker marker) {
            this();
        }

        public final MainDataBase getDatabase(Context context) {
            if (MainDataBase.getInstance() == null) {
                synchronized (MainDataBase.class) {
                    // Checked again under the lock: a thread that waited here finds the instance
                    // the first one built.
                    if (MainDataBase.getInstance() == null) {
                        RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), MainDataBase.class, "qdownloader_database");
                        // A version change without a migration drops and recreates the tables,
                        // losing stored downloads.
                        builder.fallbackToDestructiveMigration();
                        builder.allowMainThreadQueries();
                        builder.addCallback(MainDataBase.getCallback());
                        MainDataBase.setInstance((MainDataBase) builder.build());
                    }
                }
            }
            return MainDataBase.getInstance();
        }
    }
}
