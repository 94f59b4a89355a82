package com.eltatia.common;

import java.util.UUID;

/**
 * Reports the progress and the end of one file download of MINDownloadFileAsyncTask.
 */
public interface AsyncFileDownloadResponse {
    void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes);
    void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice);
}
