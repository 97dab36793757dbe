// Stand-in for the YouTube extractor's stream format (no registry serves the extractor). It is not
// the library: what the player response tells of one format.
package youtube.extractor.core;

import java.io.Serializable;

public class StreamFormat implements Serializable {
    private final String extension;
    private final int height;
    private final int fps;
    private final int audioBitrate;
    private final boolean dashContainer;

    StreamFormat(String extension, int height, int fps, int audioBitrate, boolean dashContainer) {
        this.extension = extension;
        this.height = height;
        this.fps = fps;
        this.audioBitrate = audioBitrate;
        this.dashContainer = dashContainer;
    }

    /** The file extension without a dot: "mp4", "m4a", "webm", "3gp". */
    public String getExtension() {
        return extension;
    }

    /** The video height in pixels, -1 for an audio-only format. */
    public int getHeight() {
        return height;
    }

    /** Frames per second, -1 for an audio-only format or when the page gives none. */
    public int getFps() {
        return fps;
    }

    /** kbit/s of an audio-only format, -1 for every other format. */
    public int getAudioBitrate() {
        return audioBitrate;
    }

    /** True for an adaptive format: video only or audio only; false when it holds both. */
    public boolean isDashContainer() {
        return dashContainer;
    }
}
