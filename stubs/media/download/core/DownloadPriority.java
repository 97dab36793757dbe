// Stand-in for the download library's request priority (no registry serves the library). It is not
// the library: only the constant the app sets.
package media.download.core;

public enum DownloadPriority {
    HIGH
}
