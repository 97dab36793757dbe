/*
 * Receives the pick from VideoListDialog: VideoInfo entries come through onFormatSelected, and
 * file entries through onVideoSelected.
 */
package com.selrelio.justvideodownload.listener;

import com.selrelio.justvideodownload.VideoInfo;
import com.selrelio.justvideodownload.YtFragmentedVideo;

public interface SelectionListener
{
    void onFormatSelected(String fileName, VideoInfo videoInfo);

    void onVideoSelected(String fileName, YtFragmentedVideo video);
}
