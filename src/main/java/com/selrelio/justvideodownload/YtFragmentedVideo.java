/*
 * Serializable record that pairs a video stream and an audio stream with their metadata, itag and
 * URL.
 */
package com.selrelio.justvideodownload;

import java.io.Serializable;

public class YtFragmentedVideo implements Serializable {
    public youtube.extractor.core.StreamFile videoStream;
    public youtube.extractor.core.StreamFile audioStream;
    public youtube.extractor.core.VideoMetadata format;
    public int itag;
    public String url;
}
