// Stand-in for the download library's download status (no registry serves the library). It is not
// the library: the states this stand-in moves a download through.
package media.download.core;

public enum Status {
    /** Waiting for a free worker. */
    QUEUED,
    /** The server answered and the body is being written to the file. */
    DOWNLOADING,
    /** The whole body is in the file. */
    COMPLETED,
    /** The request could not be made, the server refused it, or reading or writing broke off. */
    FAILED
}
