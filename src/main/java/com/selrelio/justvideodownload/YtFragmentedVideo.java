package com.selrelio.justvideodownload;

import java.io.Serializable;

/**
 * Serializable, so writing one fails unless the stream and format field types are serializable
 * too.
 */
public class YtFragmentedVideo implements Serializable {
    public f.a.a.d_2 videoStream;
    public f.a.a.d_2 audioStream;
    public f.a.a.b format;
    public int itag;
    public String url;
}
