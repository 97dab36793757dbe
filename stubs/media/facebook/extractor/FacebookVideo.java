// Stand-in for the Facebook extractor's result (no registry serves the extractor). It is not the
// library: the address of the video file found on the page.
package media.facebook.extractor;

public class FacebookVideo {
    private final String url;

    FacebookVideo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
