// Stand-in for the download library's error type (no registry serves the library). It is not the
// library: the reasons this stand-in gives for a failed download.
package media.download.core;

public enum DownloadError {
    /** The URL cannot be requested (not an http or https URL). */
    INVALID_REQUEST,
    /** No connection, or the connection broke off while reading. */
    CONNECTION_FAILED,
    /** The server answered with a status other than 2xx. */
    HTTP_ERROR,
    /** The target file cannot be created or written. */
    FILE_ERROR
}
