package com.eltatia.common;

/**
 * Reports the progress and the end of one MINDownloadFileJob, on the main thread.
 */
public interface JobFileDownloadResponse {
    void fileDownloadProgress(MINDownloadFileJob downloadFileJob);
    void fileDownloadFinished(MINDownloadFileJob downloadFileJob);
}
