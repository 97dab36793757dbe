// Stand-in for the download library's callback type (no registry serves the library). It is not the
// library: it holds only what VideoDownloaderBrowserActivity uses.
package media.download.util;

/**
 * One result handed back on the main thread.
 */
public interface Callback<T> {
    void call(T result);
}
