// Stand-in for the YouTube extractor's video metadata (no registry serves the extractor). It is not
// the library: the title of the video and the extension of its first format that holds both audio
// and video.
package youtube.extractor.core;

import java.io.Serializable;

public class VideoMetadata implements Serializable {
    private final String title;
    private final String extension;

    VideoMetadata(String title, String extension) {
        this.title = title;
        this.extension = extension;
    }

    public String getTitle() {
        return title;
    }

    /** The extension (no dot) of the first format with audio and video; null when there is none. */
    public String getExtension() {
        return extension;
    }
}
