package com.BrinoRa;

/**
 * Reports the progress and the end of a file upload to Dropbox.
 */
public interface AsyncDropboxFileUploadResponse {
    void progressUpdate(long progress, long total);
    void fileUploadFinished(boolean success, String errorString);
}
