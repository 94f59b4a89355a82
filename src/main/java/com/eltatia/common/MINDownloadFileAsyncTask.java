/*
 * Downloads one file through the Android DownloadManager inside an AsyncTask and reports the
 * outcome to an AsyncFileDownloadResponse delegate. The constructor repairs the server URL.
 * doInBackground enqueues the download and then blocks by polling a flag. A broadcast receiver
 * copies the finished file to fileOnDevice and clears that flag, while a side thread feeds
 * progress to the delegate during the download. onPostExecute hands the result to the delegate and
 * unregisters the receiver, so the receiver stays registered for the whole life of the task.
 */
package com.eltatia.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.eltatia.mi_master.R;

import java.io.File;
import java.util.UUID;

public class MINDownloadFileAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final String TAG = getClass().getSimpleName();
    protected Context mContext = null;
    public AsyncFileDownloadResponse delegate = null;
    protected UUID jobGUID;
    protected String fileOnServer;
    protected String fileOnDevice;
    /**
     * These flags are written by the receiver's worker thread and read by the background and
     * progress threads, hence volatile. bInProcess ends the wait in doInBackground, bDownloading
     * ends progress polling, and bFileDownloadedSuccessful is the result.
     */
    protected volatile boolean bFileDownloadedSuccessful = false;
    protected volatile boolean bDownloading = true;
    protected volatile boolean bInProcess = true;
    /**
     * The id returned by DownloadManager.enqueue; the receiver compares each completion broadcast
     * against it because it hears every finished download on the device.
     */
    protected long mDownloadManagerReference;
    BroadcastReceiver receiver;

    public MINDownloadFileAsyncTask(Context context, UUID jobGUID, String fileOnServer, String fileOnDevice, AsyncFileDownloadResponse responseDelegate) {
        this.mContext = context;
        this.jobGUID = jobGUID;
        this.fileOnServer = fileOnServer;
        this.fileOnDevice = fileOnDevice;
        this.delegate = responseDelegate;
        this.validateFileOnServerURL();
    }

    private void validateFileOnServerURL() {

        String validHTTPAddress = fileOnServer;
        //check to see if the HTTP is "http://" or "http:/"
        if (!validHTTPAddress.startsWith("http://") && !validHTTPAddress.startsWith("https://")) {
            validHTTPAddress = validHTTPAddress.replaceFirst("http:", "http:/");
            validHTTPAddress = validHTTPAddress.replaceFirst("https:", "https:/");
        }
        this.fileOnServer = validHTTPAddress;

    }

    @Override
    protected Boolean doInBackground(String... params) {

        // All inputs come from the constructor, so the task is executed with no arguments; any
        // argument makes it finish as failed without downloading.
        if ((params.length) != 0) {
            return false;
        }

        downloadFile();
        // Blocks the background thread until the receiver's worker clears bInProcess, checking
        // every two seconds.
        while (bInProcess) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bFileDownloadedSuccessful;
    }

    protected void downloadFile()  {

        //setup the download manager
        final DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        //delete the file if it already exists on device
        File oldFile = new File(this.fileOnDevice);
        // Removes any earlier copy at the destination; delete simply returns false when there is
        // none.
        oldFile.delete();

        //download the file
        Uri uri = Uri.parse(this.fileOnServer);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(mContext.getString(R.string.file_download_title));
        request.setDescription(mContext.getString(R.string.file_download_description));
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
                // The query and copy run on a new thread so that onReceive, which runs on the main
                // thread, returns quickly.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try{
                            // Completion broadcasts for other downloads are ignored; only the one
                            // matching the enqueued id ends the wait.
                            if (mDownloadManagerReference == reference) {
                                bDownloading = false;
                                //get the path of the downloaded file from Android's DownloadManager
                                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                                myDownloadQuery.setFilterById(reference);
                                Cursor myDownload = downloadManager.query(myDownloadQuery);
                                // If the query finds no row, bFileDownloadedSuccessful stays
                                // false, but bInProcess is still cleared below, so doInBackground
                                // returns a failure instead of waiting forever.
                                if (myDownload.moveToFirst()) {
                                    int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                    int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    String fileName = myDownload.getString(fileNameIdx);
                                    String fileUri = myDownload.getString(fileUriIdx);

                                    Log.d("JSON file download successful.  FileName=", fileName + " : " + fileUri);
                                    File sourceFileOnDevice = new File(fileName);
                                    File destinationFileOnDevice = new File(fileOnDevice);
                                    // The file DownloadManager wrote is copied to the requested
                                    // path and then deleted, leaving only the copy at
                                    // fileOnDevice.
                                    LoadData.CopyFileToFile(sourceFileOnDevice, destinationFileOnDevice);
                                    sourceFileOnDevice.delete();
                                    bFileDownloadedSuccessful = true;
                                }
                                myDownload.close();
                                bInProcess = false;
                            }
                        } catch (Exception e) {
                            // Any error while querying or copying still ends the wait, with the
                            // result left as it was.
                            bInProcess = false;
                        }
                    }
                });
               thread.start();
            }
        };
        mContext.registerReceiver(receiver, filter);

        // Queued once the receiver listens, so that the broadcast of a quick download is not missed.
        mDownloadManagerReference = downloadManager.enqueue(request);

        //set up a separate thread to query the downloading file
        new Thread(new Runnable() {
            public void run() {
                try{
                    // Polls once a second until the receiver clears bDownloading, passing bytes so
                    // far and total to the delegate under this task's jobGUID.
                    while(bDownloading) {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(mDownloadManagerReference);
                        long bytes_downloaded;
                        long bytes_total;
                        Cursor cursor = downloadManager.query(q);
                        cursor.moveToFirst();
                        bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        delegate.fileDownloadProgress(jobGUID, bytes_downloaded, bytes_total);
                        Thread.sleep(1000);
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        super.onPostExecute(aBoolean);
        // Runs on the main thread after doInBackground; the delegate receives the job id, the
        // result flag and both paths.
        if (this.delegate != null) {
            this.delegate.fileDownloadFinished(this.jobGUID, this.bFileDownloadedSuccessful, this.fileOnServer, this.fileOnDevice);
            mContext.unregisterReceiver(receiver);
        }
    }
}
