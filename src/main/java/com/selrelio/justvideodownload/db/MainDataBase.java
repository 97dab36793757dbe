package com.selrelio.justvideodownload.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.selrelio.justvideodownload.db.download.DownloadDao;

import kotlin.Unit;
import kotlin.y.c.f_2;
import kotlin.y.c.m;

/**
 * 主数据库类（Room）。
 */
public abstract class MainDataBase extends RoomDatabase {
    /**
     * The null marker argument only selects the public constructor.
     */
    public static final DatabaseProvider Companion = new DatabaseProvider((f_2) null);
    /**
     * Only delegates to the superclass. The callback is registered on the builder in getDatabase.
     */
    private static final RoomDatabase.Callback callback = new RoomDatabase.Callback() {
        @Override
        public void a(e.r.a.b db) {
            super.a(db);
        }
    };
    private static MainDataBase instance;

    /**
     * Null until DatabaseProvider.getDatabase has built and stored the database.
     */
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

        public DatabaseProvider(f_2 marker) {
            this();
        }

        /**
         * Builds the database under a class-level lock, using the application context so no
         * activity is kept alive. Once stored, the same instance is returned. Renaming
         * "qdownloader_database" would open a different, empty database file.
         */
        public final MainDataBase getDatabase(Context context) {
            if (MainDataBase.getInstance() == null) {
                synchronized (m.a(MainDataBase.class)) {
                    RoomDatabase.Builder builder = Room.databaseBuilder(context.getApplicationContext(), MainDataBase.class, "qdownloader_database");
                    builder.e();
                    builder.c();
                    builder.addCallback(MainDataBase.getCallback());
                    MainDataBase.setInstance((MainDataBase) builder.d());
                    Unit unit = Unit.INSTANCE;
                }
            }
            return MainDataBase.getInstance();
        }
    }
}
