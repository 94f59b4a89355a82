package com.BrinoRa;

/**
 * Reports the progress and the end of a Dropbox file download. progressUpdate may be called off
 * the UI thread.
 */
public interface AsyncDropboxFileDownloadResponse {
    void progressUpdate(long bytesDownloaded, long bytesTotal);
    void fileDownloadFinished(boolean success, String fileOnDevice, String thumbOnDevice, String errorString);
}
