// Stand-in for the download library's request (no registry serves the library). It is not the
// library: a URL, the file it is saved to, and the settings the app makes.
package media.download.core;

public class DownloadRequest {
    private final String url;
    private final String file;
    private DownloadPriority priority;
    private NetworkType networkType = NetworkType.ALL;

    /**
     * @param url  the http or https address to fetch
     * @param file the absolute path of the file the body is written to
     */
    public DownloadRequest(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public void setPriority(DownloadPriority priority) {
        this.priority = priority;
    }

    /** Kept with the request; ALL, the only type, lets every connection be used. */
    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    /** The same URL into the same file gives the same id. */
    public int getId() {
        return (url + "\n" + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
