package com.eltatia.common;

/**
 * EventBus event posted by a MINDownloadFileJob when its download makes progress.
 */
public class EventFileDownloadProgress {
    public final MINDownloadFileJob downloadFileJob;

    public EventFileDownloadProgress(MINDownloadFileJob downloadFileJob) {
        this.downloadFileJob = downloadFileJob;
    }
}
