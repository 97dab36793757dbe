/*
 * Checked exception carrying a message for a failed video download.
 */
package com.selrelio.justvideodownload.utils.videoDownload;

public final class DownloadFailException extends Exception {

    public DownloadFailException(String message) {
        super(message);
    }

}
