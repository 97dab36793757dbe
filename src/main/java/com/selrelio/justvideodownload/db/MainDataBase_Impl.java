package com.selrelio.justvideodownload.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.t.f_2;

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
     * volatile, so a thread reading the field without the lock sees a fully built DAO created
     * inside getDownloadDao.
     */
    private volatile com.selrelio.justvideodownload.db.download.DownloadDao downloadDao;

    @Override
    protected e.r.a.c g(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash passed below must equal the value written into
        // room_master_table, or opening the database fails identity validation.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(1) {
                    @Override
                    public void a(e.r.a.b db) {
                        // These columns must match the set validated in g below. Changing a column
                        // means updating both places and the identity hashes together.
                        db.K("CREATE TABLE IF NOT EXISTS `Downloads` (`video_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `size` TEXT, `type` TEXT, `link` TEXT, `name` TEXT, `page` TEXT, `website` TEXT, `details` TEXT, `chunked` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `videoStatus` INTEGER NOT NULL, `fileLocation` TEXT NOT NULL, `filePath` TEXT NOT NULL, `create_at` TEXT NOT NULL, `modified_at` TEXT NOT NULL)");
                        db.K("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // Row 42 stores the identity hash that Room compares against this schema
                        // on later opens.
                        db.K("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c57a773ef5d2c784f7efe006cd6843d4')");
                    }

                    @Override
                    public void b(e.r.a.b db) {
                        // Drops the Downloads table and every stored download.
                        db.K("DROP TABLE IF EXISTS `Downloads`");
                        if (MainDataBase_Impl.this.h != null) {
                            int size = MainDataBase_Impl.this.h.size();
                            for (int i = 0; i < size; i++) {
                                ((RoomDatabase.Callback) MainDataBase_Impl.this.h.get(i)).b(db);
                            }
                        }
                    }

                    @Override
                    protected void c(e.r.a.b db) {
                        if (MainDataBase_Impl.this.h != null) {
                            int size = MainDataBase_Impl.this.h.size();
                            for (int i = 0; i < size; i++) {
                                ((RoomDatabase.Callback) MainDataBase_Impl.this.h.get(i)).a(db);
                            }
                        }
                    }

                    @Override
                    public void d(e.r.a.b db) {
                        MainDataBase_Impl.this.a_4 = db;
                        MainDataBase_Impl.this.p(db);
                        if (MainDataBase_Impl.this.h != null) {
                            int size = MainDataBase_Impl.this.h.size();
                            for (int i = 0; i < size; i++) {
                                ((RoomDatabase.Callback) MainDataBase_Impl.this.h.get(i)).c(db);
                            }
                        }
                    }

                    @Override
                    public void f(e.r.a.b db) {
                        androidx.room.t.c.a(db);
                    }

                    @Override
                    protected RoomOpenHelper.ValidationResult g(e.r.a.b db) {
                        // One entry for each of the 15 columns created above. A column missing
                        // here, or extra, makes validation fail.
                        HashMap<String, f_2.a> _columnsDownloads = new HashMap<>(15);
                        _columnsDownloads.put("video_id", new f_2.a("video_id", "INTEGER", true, 1, null, 1));
                        _columnsDownloads.put("size", new f_2.a("size", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("type", new f_2.a("type", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("link", new f_2.a("link", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("name", new f_2.a("name", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("page", new f_2.a("page", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("website", new f_2.a("website", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("details", new f_2.a("details", "TEXT", false, 0, null, 1));
                        _columnsDownloads.put("chunked", new f_2.a("chunked", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("progress", new f_2.a("progress", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("videoStatus", new f_2.a("videoStatus", "INTEGER", true, 0, null, 1));
                        _columnsDownloads.put("fileLocation", new f_2.a("fileLocation", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("filePath", new f_2.a("filePath", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("create_at", new f_2.a("create_at", "TEXT", true, 0, null, 1));
                        _columnsDownloads.put("modified_at", new f_2.a("modified_at", "TEXT", true, 0, null, 1));
                        HashSet<f_2.b> _foreignKeysDownloads = new HashSet<>(0);
                        HashSet<f_2.d_2> _indicesDownloads = new HashSet<>(0);
                        f_2 _infoDownloads = new f_2("Downloads", _columnsDownloads, _foreignKeysDownloads, _indicesDownloads);
                        f_2 _existingDownloads = f_2.a(db, "Downloads");
                        // On mismatch, the result carries both the expected and found table
                        // descriptions, so the reported error shows exactly which columns differ.
                        if (!_infoDownloads.equals(_existingDownloads)) {
                            return new RoomOpenHelper.ValidationResult(false, "Downloads(com.selrelio.justvideodownload.utils.videoDownload.VideoModel).\n Expected:\n" + _infoDownloads + "\n Found:\n" + _existingDownloads);
                        }
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }

                    @Override
                    public void e(e.r.a.b db) {
                    }
                },
                "c57a773ef5d2c784f7efe006cd6843d4",
                "7d71f8f605c72618e9c04ef06ca6e262");
        e.r.a.c.b.a _sqliteConfigBuilder = e.r.a.c.b.a(configuration.b);
        _sqliteConfigBuilder.c(configuration.c);
        _sqliteConfigBuilder.b(_openCallback);
        e.r.a.c.b _sqliteConfig = _sqliteConfigBuilder.a();
        return configuration.a.a(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker f() {
        // There are no shadow tables or views. Only Downloads is tracked for change notifications.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Downloads");
    }

    /**
     * Checks once without the lock and again inside it, so concurrent first callers share a single
     * DownloadDaoImpl.
     */
    @Override
    public DownloadDao getDownloadDao() {
        com.selrelio.justvideodownload.db.download.DownloadDao downloadDao2;
        if (this.downloadDao != null) {
            return this.downloadDao;
        }
        synchronized (this) {
            if (this.downloadDao == null) {
                this.downloadDao = new DownloadDaoImpl(this);
            }
            downloadDao2 = this.downloadDao;
        }
        return downloadDao2;
    }
}
