package com.eltatia.common;

/**
 * The queue of the grid pages' file downloads. Its jobs run on the app's file download job
 * manager (MINMainActivity.miscUseFileDownloadJobManager), which calls onAdded when a job is
 * added, onRun on a consumer thread, and onCancel once the job's retries have run out.
 */
public class MINGridViewDownloadJobQueue {

    private static MINGridViewDownloadJobQueue sharedInstance = null;

    public static MINGridViewDownloadJobQueue getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINGridViewDownloadJobQueue();
        }
        return sharedInstance;
    }

    // Declared because the callers catch it; the job manager adds the job without waiting.
    public void addJob(MINDownloadFileJob downloadFileJob) throws InterruptedException {
        MINMainActivity.getSharedInstance().miscUseFileDownloadJobManager.addJob(downloadFileJob);
    }
}
