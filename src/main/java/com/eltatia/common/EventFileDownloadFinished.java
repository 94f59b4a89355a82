package com.eltatia.common;

/**
 * EventBus event posted by a MINDownloadFileJob when its download ends, successfully or not.
 */
public class EventFileDownloadFinished {
    public final MINDownloadFileJob downloadFileJob;

    public EventFileDownloadFinished(MINDownloadFileJob downloadFileJob) {
        this.downloadFileJob = downloadFileJob;
    }
}
