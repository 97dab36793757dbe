/*
 * Maps VideoModel objects to rows of the downloads table through a Room database, and maps rows
 * back into VideoModel objects. Writes go through adapters and shared statements that are built
 * once in the constructor and reused on every call. Each write runs inside its own transaction,
 * which commits only after the statement succeeds. Reads turn each cursor row into a VideoModel:
 * they find all fifteen columns by name, pass fourteen of them to the constructor and set the key
 * afterwards. The two LiveData reads rerun their query whenever the downloads table is
 * invalidated; the other read and all writes block the calling thread and refuse to run on the
 * main thread.
 */
package com.selrelio.justvideodownload.db.download;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DownloadDaoImpl implements DownloadDao {
  /**
   * Shared by every adapter and statement below; it supplies the transactions, the main-thread
   * check and the invalidation tracker behind the two LiveData reads.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VideoModel> __insertionAdapterOfVideoModel;

  private final EntityDeletionOrUpdateAdapter<VideoModel> __updateAdapterOfVideoModel;

  /**
   * Shared statements are compiled when first acquired and then reused, so every acquire must be
   * paired with a release in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfMarkUnfinishedAsStopped;

  /**
   * Only builds the adapters and statements; no SQL is compiled or run here.
   */
  public DownloadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoModel = new EntityInsertionAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes NULL into video_id when taskId is 0 and the value itself otherwise,
        // so taskId 0 binds NULL and taskId 7 binds 7. With OR ABORT, a constraint conflict throws
        // instead of overwriting the existing row.
        return "INSERT OR ABORT INTO `Downloads` (`video_id`,`size`,`type`,`link`,`name`,`page`,`website`,`details`,`chunked`,`progress`,`videoStatus`,`fileLocation`,`filePath`,`create_at`,`modified_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoModel value) {
        stmt.bindLong(1, value.getTaskId());
        // A null string has to be bound as NULL explicitly, because bindString rejects null; the
        // same pattern repeats for every text column.
        if (value.getSize() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSize());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getLink() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLink());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getPage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPage());
        }
        if (value.getWebsite() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWebsite());
        }
        if (value.getDetails() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDetails());
        }
        final int _tmp;
        // chunked is stored as an integer, 1 for true and 0 for false; the reads below treat any
        // non-zero value as true.
        _tmp = value.isChunked() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // progress and videoStatus are primitive ints bound directly, so the row written never
        // holds NULL in these two columns.
        stmt.bindLong(10, value.getProgress());
        stmt.bindLong(11, value.getVideoStatus());
        if (value.getFileLocation() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFileLocation());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getFilePath());
        }
        if (value.getCreateAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCreateAt());
        }
        if (value.getModifiedAt() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getModifiedAt());
        }
      }
    };
    this.__updateAdapterOfVideoModel = new EntityDeletionOrUpdateAdapter<VideoModel>(__db) {
      @Override
      public String createQuery() {
        // Every column is overwritten, video_id included, and the row is found by the key bound
        // last. Both values come from taskId, so the key never changes. OR FAIL stops the
        // statement at the first constraint error. A taskId that matches no row updates nothing
        // and raises no error.
        return "UPDATE OR FAIL `Downloads` SET `video_id` = ?,`size` = ?,`type` = ?,`link` = ?,`name` = ?,`page` = ?,`website` = ?,`details` = ?,`chunked` = ?,`progress` = ?,`videoStatus` = ?,`fileLocation` = ?,`filePath` = ?,`create_at` = ?,`modified_at` = ? WHERE `video_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoModel value) {
        // Bindings 1 to 15 mirror the insert adapter exactly; keep the two in step when columns
        // change.
        stmt.bindLong(1, value.getTaskId());
        if (value.getSize() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSize());
        }
        if (value.getType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getType());
        }
        if (value.getLink() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLink());
        }
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getPage() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPage());
        }
        if (value.getWebsite() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getWebsite());
        }
        if (value.getDetails() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDetails());
        }
        final int _tmp;
        _tmp = value.isChunked() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        stmt.bindLong(10, value.getProgress());
        stmt.bindLong(11, value.getVideoStatus());
        if (value.getFileLocation() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getFileLocation());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getFilePath());
        }
        if (value.getCreateAt() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getCreateAt());
        }
        if (value.getModifiedAt() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getModifiedAt());
        }
        // Placeholder 16 is the WHERE key, so the same taskId is bound twice: once as the new
        // value and once to find the row.
        stmt.bindLong(16, value.getTaskId());
      }
    };
    // Created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads";
        return _query;
      }
    };
    // Deletes one row by key. The lowercase name refers to the same table as `Downloads`, because
    // SQLite table names are case-insensitive.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM downloads WHERE video_id=?";
        return _query;
      }
    };
    // Created but never kept or used.
    new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET progress=? WHERE video_id=?";
        return _query;
      }
    };
    // This bulk status rewrite takes no arguments, so one compiled statement serves every call
    // unchanged.
    this.__preparedStmtOfMarkUnfinishedAsStopped = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE downloads SET videoStatus = 4 WHERE videoStatus == 1 OR videoStatus == 0";
        return _query;
      }
    };
  }

  @Override
  public List<VideoModel> getUnfinishedDownloads() {
    final String _sql = "SELECT * FROM downloads WHERE progress != 100 AND videoStatus == 0 OR videoStatus == 1";
    // There are no arguments to bind; the pooled query object goes back to the pool in the finally
    // block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Throws on the main thread unless the database was built to allow main-thread queries.
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than by position, so the column order of SELECT * does
      // not matter; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final int _cursorIndexOfWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
      final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
      final int _cursorIndexOfIsChunked = CursorUtil.getColumnIndexOrThrow(_cursor, "chunked");
      final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
      final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStatus");
      final int _cursorIndexOfFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocation");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
      final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
      final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
      // The list is presized from the row count so it does not grow while rows are read.
      final List<VideoModel> _result = new ArrayList<VideoModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VideoModel _item;
        final String _tmpSize;
        // getString returns null for a NULL column, so nullable text fields pass through to the
        // model unchanged.
        _tmpSize = _cursor.getString(_cursorIndexOfSize);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final String _tmpLink;
        _tmpLink = _cursor.getString(_cursorIndexOfLink);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpPage;
        _tmpPage = _cursor.getString(_cursorIndexOfPage);
        final String _tmpWebsite;
        _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
        final String _tmpDetails;
        _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
        final boolean _tmpIsChunked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsChunked);
        _tmpIsChunked = _tmp != 0;
        final int _tmpProgress;
        // A NULL in progress or videoStatus is read back as 0.
        _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
        final int _tmpVideoStatus;
        _tmpVideoStatus = _cursor.getInt(_cursorIndexOfVideoStatus);
        final String _tmpFileLocation;
        _tmpFileLocation = _cursor.getString(_cursorIndexOfFileLocation);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        final String _tmpCreateAt;
        _tmpCreateAt = _cursor.getString(_cursorIndexOfCreateAt);
        final String _tmpModifiedAt;
        _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
        // The constructor takes the fourteen non-key columns in exactly this order; the key is not
        // a constructor argument and is set on the next line.
        _item = new VideoModel(_tmpSize,_tmpType,_tmpLink,_tmpName,_tmpPage,_tmpWebsite,_tmpDetails,_tmpIsChunked,_tmpProgress,_tmpVideoStatus,_tmpFileLocation,_tmpFilePath,_tmpCreateAt,_tmpModifiedAt);
        // update later uses this value to find the row, so it has to come from the stored
        // video_id.
        _item.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<VideoModel> getDownloadById(final int id) {
    final String _sql = "SELECT * FROM downloads WHERE video_id=?";
    // The id is bound once here, and every rerun reuses this same bound statement, so the id stays
    // fixed for the life of the returned LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The table list is what the invalidation tracker watches; false means the query is not
    // wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"downloads"}, false, new Callable<VideoModel>() {
      @Override
      public VideoModel call() throws Exception {
        // There is no main-thread assertion here, because this callable runs on the query executor
        // rather than on the caller's thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
          final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
          final int _cursorIndexOfIsChunked = CursorUtil.getColumnIndexOrThrow(_cursor, "chunked");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStatus");
          final int _cursorIndexOfFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocation");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
          final VideoModel _result;
          // Only the first row is read; any further rows are ignored.
          if(_cursor.moveToFirst()) {
            final String _tmpSize;
            _tmpSize = _cursor.getString(_cursorIndexOfSize);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpLink;
            _tmpLink = _cursor.getString(_cursorIndexOfLink);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPage;
            _tmpPage = _cursor.getString(_cursorIndexOfPage);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpDetails;
            _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
            final boolean _tmpIsChunked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsChunked);
            _tmpIsChunked = _tmp != 0;
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final int _tmpVideoStatus;
            _tmpVideoStatus = _cursor.getInt(_cursorIndexOfVideoStatus);
            final String _tmpFileLocation;
            _tmpFileLocation = _cursor.getString(_cursorIndexOfFileLocation);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpCreateAt;
            _tmpCreateAt = _cursor.getString(_cursorIndexOfCreateAt);
            final String _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
            _result = new VideoModel(_tmpSize,_tmpType,_tmpLink,_tmpName,_tmpPage,_tmpWebsite,_tmpDetails,_tmpIsChunked,_tmpProgress,_tmpVideoStatus,_tmpFileLocation,_tmpFilePath,_tmpCreateAt,_tmpModifiedAt);
            _result.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
          } else {
            // No match yields null rather than an exception, so observers must handle a missing
            // row, for example after deleteById removes it.
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays bound so the next rerun can use it
          // again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this callable is garbage-collected, because every
        // invalidation reruns call with the same statement.
        _statement.release();
      }
    });
  }

  @Override
  public long insert(final VideoModel download) {
    __db.assertNotMainThread();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // transaction back, so no partial row is left behind.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfVideoModel.insertAndReturnId(download);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final VideoModel download) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here, so a caller cannot tell
      // whether taskId matched any row.
      __updateAdapterOfVideoModel.handle(download);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final int id) {
    __db.assertNotMainThread();
    // The shared statement is acquired before the transaction and released after it ends, so it is
    // freed for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // An id with no matching row deletes nothing and raises no error.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void markUnfinishedAsStopped() {
    __db.assertNotMainThread();
    // One statement changes every matching row at once, inside a single transaction; the number of
    // rows changed is not returned.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkUnfinishedAsStopped.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkUnfinishedAsStopped.release(_stmt);
    }
  }

  @Override
  public LiveData<List<VideoModel>> observeAllDownloads() {
    final String _sql = "SELECT * FROM downloads";
    // There are no arguments, so the captured statement needs no binding and is reused as-is on
    // each rerun.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"downloads"}, false, new Callable<List<VideoModel>>() {
      @Override
      public List<VideoModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfWebsite = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
          final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "details");
          final int _cursorIndexOfIsChunked = CursorUtil.getColumnIndexOrThrow(_cursor, "chunked");
          final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
          final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStatus");
          final int _cursorIndexOfFileLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "fileLocation");
          final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "filePath");
          final int _cursorIndexOfCreateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "create_at");
          final int _cursorIndexOfModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
          // Rows arrive in whatever order SQLite returns them, because the query has no ORDER BY.
          final List<VideoModel> _result = new ArrayList<VideoModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final VideoModel _item;
            final String _tmpSize;
            _tmpSize = _cursor.getString(_cursorIndexOfSize);
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            final String _tmpLink;
            _tmpLink = _cursor.getString(_cursorIndexOfLink);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpPage;
            _tmpPage = _cursor.getString(_cursorIndexOfPage);
            final String _tmpWebsite;
            _tmpWebsite = _cursor.getString(_cursorIndexOfWebsite);
            final String _tmpDetails;
            _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
            final boolean _tmpIsChunked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsChunked);
            _tmpIsChunked = _tmp != 0;
            final int _tmpProgress;
            _tmpProgress = _cursor.getInt(_cursorIndexOfProgress);
            final int _tmpVideoStatus;
            _tmpVideoStatus = _cursor.getInt(_cursorIndexOfVideoStatus);
            final String _tmpFileLocation;
            _tmpFileLocation = _cursor.getString(_cursorIndexOfFileLocation);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            final String _tmpCreateAt;
            _tmpCreateAt = _cursor.getString(_cursorIndexOfCreateAt);
            final String _tmpModifiedAt;
            _tmpModifiedAt = _cursor.getString(_cursorIndexOfModifiedAt);
            _item = new VideoModel(_tmpSize,_tmpType,_tmpLink,_tmpName,_tmpPage,_tmpWebsite,_tmpDetails,_tmpIsChunked,_tmpProgress,_tmpVideoStatus,_tmpFileLocation,_tmpFilePath,_tmpCreateAt,_tmpModifiedAt);
            // The key is set after construction, as in the other reads, so observers receive
            // models that update can match to their rows.
            _item.setTaskId(_cursor.getInt(_cursorIndexOfTaskId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when this callable is garbage-collected, since each table change reruns
        // call with the same statement.
        _statement.release();
      }
    });
  }
}
