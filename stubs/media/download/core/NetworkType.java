// Stand-in for the download library's network type (no registry serves the library). It is not the
// library: only the constant the app sets, ALL (any connection may be used).
package media.download.core;

public enum NetworkType {
    ALL
}
