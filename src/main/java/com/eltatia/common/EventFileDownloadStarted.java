package com.eltatia.common;

/**
 * EventBus event posted by a MINDownloadFileJob when its download starts.
 */
public class EventFileDownloadStarted {
    public final MINDownloadFileJob downloadFileJob;

    public EventFileDownloadStarted(MINDownloadFileJob downloadFileJob) {
        this.downloadFileJob = downloadFileJob;
    }
}
