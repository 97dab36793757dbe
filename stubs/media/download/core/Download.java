// Stand-in for the download library's download record (no registry serves the library). It is not
// the library. Listeners and the notification manager get a copy taken at the moment of the update,
// so a later change of the running download does not show in a record already handed out.
package media.download.core;

import android.net.Uri;

import java.io.File;

public final class Download {
    private final int id;
    private final String url;
    private final String file;
    private volatile Status status = Status.QUEUED;
    private volatile long downloaded;
    private volatile long total = -1;

    Download(DownloadRequest request) {
        this(request.getId(), request.getUrl(), request.getFile());
    }

    private Download(int id, String url, String file) {
        this.id = id;
        this.url = url;
        this.file = file;
    }

    Download copy() {
        Download copy = new Download(id, url, file);
        copy.status = status;
        copy.downloaded = downloaded;
        copy.total = total;
        return copy;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** The absolute path of the target file. */
    public String getFile() {
        return file;
    }

    /** The target file as a file Uri; its last segment is the URL-encoded file name. */
    public Uri getFileUri() {
        return Uri.fromFile(new File(file));
    }

    public Status getStatus() {
        return status;
    }

    /** 0-100; 100 once completed; -1 while downloading a body of unknown length. */
    public int getProgress() {
        if (status == Status.COMPLETED) {
            return 100;
        }
        if (total <= 0) {
            return downloaded > 0 ? -1 : 0;
        }
        return (int) (downloaded * 100 / total);
    }

    void setStatus(Status status) {
        this.status = status;
    }

    void setTotal(long total) {
        this.total = total;
    }

    void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }
}
