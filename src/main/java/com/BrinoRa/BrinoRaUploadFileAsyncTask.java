package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads one local file to a Dropbox path, replacing a file of that path. Progress and the
 * outcome reach the delegate on the UI thread.
 */
public class BrinoRaUploadFileAsyncTask extends AsyncTask<Void, Long, Boolean> {
    protected static final String TAG = BrinoRaUploadFileAsyncTask.class.getSimpleName();
    private AsyncDropboxFileUploadResponse delegate;

    private DropboxAPI<?> mApi;
    private String mPathToFileInDropbox;
    private String mPathToFileOnDevice;
    private String mErrorMsg;

    /**
     * Takes the API client from the shared BrinoRa instance now, so that client must be set up
     * before the task is built.
     */
    public BrinoRaUploadFileAsyncTask(Context context, String pathToFileInDropbox, String pathToFileOnDevice, AsyncDropboxFileUploadResponse responseDelegate) {
        mPathToFileInDropbox = pathToFileInDropbox;
        mPathToFileOnDevice = pathToFileOnDevice;
        delegate = responseDelegate;
        mApi = BrinoRa.getSharedInstance().mDBApi;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File localFile = new File(mPathToFileOnDevice);
        try (FileInputStream fis = new FileInputStream(localFile)) {
            mApi.putFileOverwrite(mPathToFileInDropbox, fis, localFile.length(), new ProgressListener() {
                @Override
                public long progressInterval() {
                    return 500;
                }

                @Override
                public void onProgress(long bytes, long total) {
                    publishProgress(bytes, total);
                }
            });
            return true;
        } catch (IOException e) {
            mErrorMsg = "Couldn't read " + mPathToFileOnDevice;
        } catch (DropboxException e) {
            mErrorMsg = e.getMessage();
        }
        Log.d(TAG, "Upload failed: " + mErrorMsg);
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (delegate != null) {
            delegate.progressUpdate(progress[0], progress[1]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (delegate != null) {
            delegate.fileUploadFinished(result, mErrorMsg);
        }
    }
}
