/*
 * Declares the operations on stored download records: a blocking read of unfinished rows,
 * observable reads by id or of every row, and insert, update, delete and bulk status change.
 */
package com.selrelio.justvideodownload.db.download;

import androidx.lifecycle.LiveData;

import com.selrelio.justvideodownload.utils.videoDownload.VideoModel;

import java.util.List;

public interface DownloadDao {

    List<VideoModel> getUnfinishedDownloads();

    LiveData<VideoModel> getDownloadById(int id);

    long insert(VideoModel download);

    void update(VideoModel download);

    void deleteById(int id);

    void markUnfinishedAsStopped();

    LiveData<List<VideoModel>> observeAllDownloads();
}
