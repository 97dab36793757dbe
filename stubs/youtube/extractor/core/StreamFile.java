// Stand-in for the YouTube extractor's stream file (no registry serves the extractor). It is not the
// library: the address of one stream and its format.
package youtube.extractor.core;

import java.io.Serializable;

public class StreamFile implements Serializable {
    private final StreamFormat format;
    private final String url;

    StreamFile(StreamFormat format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public StreamFormat getFormat() {
        return format;
    }
}
