// Stand-in for the download library's download block (no registry serves the library). It is not
// the library: this stand-in fetches every file as one block, from byte 0 to its end.
package media.download.core;

public final class DownloadBlock {
    final int downloadId;
    final long endByte;
    volatile long downloadedBytes;

    DownloadBlock(int downloadId, long endByte) {
        this.downloadId = downloadId;
        this.endByte = endByte;
    }
}
