/*
 * Wraps the Room DAO of the Downloads table for the screens. The constructor fetches the DAO from
 * the database singleton. The read methods hand back the DAO's LiveData as it is, while
 * deleteByTaskId and insertVideo queue their work on one shared executor.
 */
package com.selrelio.justvideodownload.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrelio.justvideodownload.db.MainDataBase;
import com.selrelio.justvideodownload.db.download.DownloadDao;
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Access to the stored downloads for the screens. Reads are Room LiveData; writes run one after
 * another on a background thread, so an insert followed by a delete keeps its order.
 */
public class DownloadRepository {

    /**
     * Static, so every repository instance shares the same single thread. Writes from different
     * screens are therefore serialised as well, not just those of one instance.
     */
    private static final ExecutorService DB_EXECUTOR = Executors.newSingleThreadExecutor();

    private final DownloadDao downloadDao;

    public DownloadRepository(Application application) {
        // Each repository asks MainDataBase for the database, so repositories built for different
        // screens work on the same tables.
        downloadDao = MainDataBase.Companion.getDatabase(application).getDownloadDao();
    }

    /**
     * Every row of the Downloads table, emitted again whenever the table changes.
     */
    public LiveData<List<VideoModel>> getAllDownloads() {
        // Room runs the query off the main thread itself, so no executor is needed here, unlike
        // for the writes below.
        return downloadDao.observeAllDownloads();
    }

    public void deleteByTaskId(final int taskId) {
        DB_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                downloadDao.deleteById(taskId);
            }
        });
    }

    /**
     * Inserts the model off the main thread; the returned LiveData receives the new row id once
     * the insert is done.
     */
    public LiveData<Long> insertVideo(final VideoModel videoModel) {
        final MutableLiveData<Long> rowId = new MutableLiveData<>();
        DB_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // postValue rather than setValue, because this runs on the executor thread;
                // observers receive the id later, on the main thread.
                rowId.postValue(downloadDao.insert(videoModel));
            }
        });
        // Returned before the insert has run, so at first it holds no value; callers must observe
        // it rather than read it at once.
        return rowId;
    }

    /**
     * The row with this id, emitted again whenever the table changes (null when there is none).
     */
    public LiveData<VideoModel> getVideoById(int id) {
        return downloadDao.getDownloadById(id);
    }
}
