/*
 * A persistent job-queue job that downloads one file with the Android DownloadManager, copies it
 * to fileOnDevice and announces each stage on the default EventBus. jobStatus moves from
 * STATUS_INITIALIZED to STATUS_QUEUED when the queue accepts the job, to STATUS_DOWNLOADING when
 * onRun starts, and then to STATUS_FINISHED or STATUS_FAILED before EventFileDownloadFinished is
 * posted. onRun blocks on bInProcess while two helper threads do the work: a broadcast receiver's
 * worker that copies the finished file, and a poller that posts progress events and re-enqueues
 * failed downloads. Listeners such as MINCheckForItemUpdateThread match events to their own work
 * by jobGUID and read jobStatus from the job carried in the event.
 */
package com.eltatia.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.eltatia.mi_master.R;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.UUID;

public class MINDownloadFileJob extends Job {
    private final String TAG = getClass().getSimpleName();
    private static final int PRIORITY = 1;
    private String jobName;

    /**
     * Public so that event subscribers can identify the job and read its paths and state; itemGUID
     * ties a thumbnail download back to its album item.
     */
    public UUID jobGUID;
    public String itemGUID;
    public String fileName;
    public String fileOnServer;
    public String fileOnDevice;
    public JobStatus jobStatus;

    public enum JobStatus {
        STATUS_INITIALIZED,
        STATUS_QUEUED,
        STATUS_DOWNLOADING,
        STATUS_FINISHED,
        STATUS_FAILED
    }

    protected long mDownloadManagerReference;
    /**
     * Refreshed by the polling thread just before each progress event, so subscribers read current
     * values from the job itself.
     */
    protected long bytes_downloaded;
    protected long bytes_total;
    protected volatile boolean bFileDownloadedSuccessful = false;
    protected volatile boolean bDownloading = true;
    protected volatile boolean bInProcess = true;

    BroadcastReceiver receiver;

    public MINDownloadFileJob(UUID jobGUID, String itemGUID, String fileName, String fileOnServer, String fileOnDevice) {
        // requireNetwork keeps the queue from running the job while offline, and persist stores
        // the job so it outlives a restart of the queue.
        super(new Params(PRIORITY).requireNetwork().persist());
        this.jobGUID = jobGUID;
        this.itemGUID = itemGUID;
        this.fileName = fileName;
        this.fileOnServer = fileOnServer;
        this.fileOnDevice = fileOnDevice;
        this.jobStatus = JobStatus.STATUS_INITIALIZED;
    }

    @Override
    public void onAdded() {
        jobStatus = JobStatus.STATUS_QUEUED;
        // Posted as soon as the queue accepts the job, before it runs.
        EventBus.getDefault().post(new EventFileDownloadStarted(this));
    }

    @Override
    public void onRun() throws Throwable {

        jobStatus = JobStatus.STATUS_DOWNLOADING;

        // downloadFile only starts the work and returns; the loop waits in two-second steps until
        // the receiver's worker or the polling thread clears bInProcess.
        downloadFile();
        while (bInProcess) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bFileDownloadedSuccessful) {
            jobStatus = JobStatus.STATUS_FINISHED;
        } else {
            jobStatus = JobStatus.STATUS_FAILED;
        }
        // Posted from the job's own thread; subscribers using onEventMainThread receive it on the
        // main thread.
        EventBus.getDefault().post(new EventFileDownloadFinished(this));
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // Any throwable from onRun lets the queue run the job again instead of dropping it.
        return true;
    }

    @Override
    protected void onCancel() {
        jobStatus = JobStatus.STATUS_FAILED;
        // Posting the finished event on cancel too releases anyone waiting for this job, such as a
        // loop polling for its completion, with a failed status.
        EventBus.getDefault().post(new EventFileDownloadFinished(this));
    }

    protected void downloadFile()  {

        //setup the download manager
        Context context = MINMainActivity.getSharedInstance();
        // The shared main activity serves as context because a job has none of its own; it also
        // holds the receiver registration.
        final DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        //delete the file if it already exists on device
        File oldFile = new File(this.fileOnDevice);
        oldFile.delete();

        //download the file
        Uri uri = Uri.parse(this.fileOnServer);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(context.getString(R.string.file_download_title));
        request.setDescription(context.getString(R.string.file_download_description));
        //CONFIGURE TO AVOID NOTIFICATIONS WHEN DOWNLOADING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        //listen for the download to complete and copy the file into place
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {

                final long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try{
                            // Completion broadcasts arrive for every download on the device, so
                            // only the one matching the current id is handled; retries below
                            // replace that id, so matching always follows the latest attempt.
                            if (mDownloadManagerReference == reference) {
                                bDownloading = false;
                                //get the path of the downloaded file from Android's DownloadManager
                                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                                myDownloadQuery.setFilterById(reference);
                                Cursor myDownload = downloadManager.query(myDownloadQuery);
                                if (myDownload.moveToFirst()) {
                                    int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                    int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    String fileName = myDownload.getString(fileNameIdx);
                                    myDownload.getString(fileUriIdx);
                                    // A blank local file name counts as failure and nothing is
                                    // copied.
                                    if (StringUtils.isNullOrBlank(fileName)) {
                                        bFileDownloadedSuccessful = false;
                                    } else {
                                        File sourceFileOnDevice = new File(fileName);
                                        File destinationFileOnDevice = new File(fileOnDevice);
                                        LoadData.CopyFileToFile(sourceFileOnDevice, destinationFileOnDevice);
                                        sourceFileOnDevice.delete();
                                        bFileDownloadedSuccessful = true;
                                    }
                                }
                                myDownload.close();
                                bInProcess = false;
                                // Unregistering here, after bInProcess is cleared, removes the
                                // receiver once its own download has been handled.
                                context.unregisterReceiver(receiver);
                            }
                        } catch (Exception e) {
                            // Any error while querying or copying still ends the wait in onRun,
                            // which then reports according to bFileDownloadedSuccessful.
                            bInProcess = false;
                        }
                    }
                });
                thread.start();
            }
        };
        context.registerReceiver(receiver, filter);

        // Queued once the receiver listens, so that the broadcast of a quick download is not missed.
        mDownloadManagerReference = downloadManager.enqueue(request);

        //set up a separate thread to query the downloading file
        new Thread(new Runnable() {
            public void run() {

                int retryCount = 0;

                try{
                    while(bDownloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(mDownloadManagerReference);
                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();
                        bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        // A failed download is enqueued again with the same request. Failures one
                        // to five each re-enqueue; the sixth makes retryCount 6, which exceeds 5,
                        // so the job gives up, sets the id to -1 so no broadcast matches, and
                        // clears bInProcess so onRun ends as STATUS_FAILED.
                        if (cursor.getInt(statusColumnIndex) == DownloadManager.STATUS_FAILED) {
                            Log.d(TAG, "Download Error Info. Status = " + cursor.getInt(statusColumnIndex));
                            Log.d(TAG, "Download Error Info. Reason = " + cursor.getInt(reasonColumnIndex));
                            retryCount++;
                            if (retryCount > 5) {
                                mDownloadManagerReference = -1;
                                bFileDownloadedSuccessful = false;
                                bInProcess = false;
                                return;
                            } else {
                                // The new id replaces the old one, so the receiver and the next
                                // query both follow the retried download.
                                mDownloadManagerReference = downloadManager.enqueue(request);
                            }
                        } else {
                            // Progress events carry the job itself and repeat every 100 ms while
                            // bDownloading is true.
                            EventBus.getDefault().post(new EventFileDownloadProgress(MINDownloadFileJob.this));
                            Thread.sleep(100);
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();

    }

}
