/*
 * Implements MainDataBase for Room: createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops, opens and validates the single Downloads table at schema version 1 and forwards lifecycle
 * events to registered callbacks. The invalidation tracker watches Downloads so observed queries
 * refresh after writes. clearAllTables empties the table in a transaction off the main thread,
 * then checkpoints and vacuums. getDownloadDao lazily creates one DownloadDaoImpl per database
 * with double-checked locking on the instance.
 */
package com.selrelio.justvideodownload.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selrelio.justvideodownload.db.download.DownloadDao;
import com.selrelio.justvideodownload.db.download.DownloadDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room 自动生成的实现类（无需手动编辑）。
 */
public final class MainDataBase_Impl extends com.selrelio.justvideodownload.db.MainDataBase {
    /**
     * Volatile so the unsynchronized first check in getDownloadDao sees a fully constructed DAO.
     */
    private volatile com.selrelio.justvideodownload.db.download.DownloadDao downloadDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 and the two hashes passed last are what RoomOpenHelper uses to decide between
        // creating, migrating or rejecting the database; the first hash is the one written into
        // room_master_table at creation.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(1) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase db) {
                        // These columns must match the set validated in onValidateSchema below. Changing a
                        // column means updating both places and the identity hashes together.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `Downloads` (`video_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `size` TEXT, `type` TEXT, `link` TEXT, `name` TEXT, `page` TEXT, `website` TEXT, `details` TEXT, `chunked` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `videoStatus` INTEGER NOT NULL, `fileLocation` TEXT NOT NULL, `filePath` TEXT NOT NULL, `create_at` TEXT NOT NULL, `modified_at` TEXT NOT NULL)");
                        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // Stores the same identity hash passed to RoomOpenHelper below, which
                        // later opens compare against to detect a changed schema.
                        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c57a773ef5d2c784f7efe006cd6843d4')");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase db) {
                        // Runs during destructive migration; each registered callback, including
                        // the one added by MainDataBase's builder, is then told through
                        // onDestructiveMigration.
                        db.execSQL("DROP TABLE IF EXISTS `Downloads`");
                        if (MainDataBase_Impl.this.mCallbacks != null) {
                            int size = MainDataBase_Impl.this.mCallbacks.size();
                            for (int i = 0; i < size; i++) {
                                MainDataBase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                            }
                        }
                    }

                    @Override
                    protected void onCreate(SupportSQLiteDatabase db) {
                        // Runs after the tables are first created, so the builder callback from
                        // MainDataBase receives onCreate here.
                        if (MainDataBase_Impl.this.mCallbacks != null) {
                            int size = MainDataBase_Impl.this.mCallbacks.size();
                            for (int i = 0; i < size; i++) {
                                MainDataBase_Impl.this.mCallbacks.get(i).onCreate(db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        // The opened database is stored and the tracker initialized before the
                        // callbacks' onOpen, so those callbacks can already query.
                        MainDataBase_Impl.this.mDatabase = db;
                        MainDataBase_Impl.this.internalInitInvalidationTracker(db);
                        if (MainDataBase_Impl.this.mCallbacks != null) {
                            int size = MainDataBase_Impl.this.mCallbacks.size();
                            for (int i = 0; i < size; i++) {
                                MainDataBase_Impl.this.mCallbacks.get(i).onOpen(db);
                            }
                        }
                    }

                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase db) {
                        // Removes FTS sync triggers before a migration runs.
                        DBUtil.dropFtsSyncTriggers(db);
                    }

                    @Override
                    protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                        HashMap<String, TableInfo.Column> _columnsDownloads = new HashMap<>(15);
                        // Arguments are name, type, not-null flag, primary key position (1 only
                        // for video_id, 0 for every other column), default value and created-from
                        // constant.
                        _columnsDownloads.put("video_id", new TableInfo.Column("video_id", "INTEGER", true, 1, null, 1));
                        _columnsDownloads.put("size", new TableInfo.Column("size", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("page", new TableInfo.Column("page", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("details", new TableInfo.Column("details", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("chunked", new TableInfo.Column("chunked", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("videoStatus", new TableInfo.Column("videoStatus", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("fileLocation", new TableInfo.Column("fileLocation", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("create_at", new TableInfo.Column("create_at", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("modified_at", new TableInfo.Column("modified_at", "TEXT", true, 0, null, 1));
                        HashSet<TableInfo.ForeignKey> _foreignKeysDownloads = new HashSet<>(0);
                        HashSet<TableInfo.Index> _indicesDownloads = new HashSet<>(0);
                        TableInfo _infoDownloads = new TableInfo("Downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
                        // The table actually found in the file is compared as a whole; any
                        // difference in columns, keys or indices fails validation with both
                        // descriptions in the message, which makes Room reject the open.
                        TableInfo _existingDownloads = TableInfo.read(db, "Downloads");
                        if (!_infoDownloads.equals(_existingDownloads)) {
                            return new RoomOpenHelper.ValidationResult(false, "Downloads(com.selrelio.justvideodownload.utils.videoDownload.VideoModel).\n Expected:\n" + _infoDownloads + "\n Found:\n" + _existingDownloads);
                        }
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }

                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase db) {
                    }
                },
                "c57a773ef5d2c784f7efe006cd6843d4",
                "7d71f8f605c72618e9c04ef06ca6e262");
        SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name);
        _sqliteConfigBuilder.callback(_openCallback);
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The configuration's helper factory builds the SQLite helper under the configured
        // database name, with the delegate above as its callback.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Downloads is the only tracked table, with no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Downloads");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, even though MainDataBase's builder allows
        // main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Downloads`");
            super.setTransactionSuccessful();
        } finally {
            // The checkpoint and VACUUM sit in finally, so they run even when the delete fails;
            // VACUUM is skipped while an outer transaction is still open, since SQLite cannot
            // vacuum inside one.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DownloadDao getDownloadDao() {
        // Fast path without locking once the DAO exists; the second check inside the lock stops
        // two threads from each creating one.
        if (this.downloadDao != null) {
            return this.downloadDao;
        }
        synchronized (this) {
            if (this.downloadDao == null) {
                this.downloadDao = new DownloadDaoImpl(this);
            }
            return this.downloadDao;
        }
    }
}
