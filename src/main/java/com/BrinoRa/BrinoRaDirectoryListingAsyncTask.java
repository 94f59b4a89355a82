package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

/**
 * Lists one Dropbox path: a folder's children, or for a file path that file's own entry alone.
 * The outcome reaches the delegate in onPostExecute.
 */
public class BrinoRaDirectoryListingAsyncTask extends AsyncTask<Void, Void, ArrayList<DropboxAPI.Entry>> {
    protected static final String TAG = BrinoRaDirectoryListingAsyncTask.class.getSimpleName();
    private static final int FILE_LIMIT = 1000;
    private AsyncDropboxDirectoryListingResponse delegate;

    private DropboxAPI<?> mApi;
    private String mPathInDropbox;
    private String mErrorMsg;

    /**
     * Takes the API client from the shared BrinoRa instance now, so that client must be set up
     * before the task is built.
     */
    public BrinoRaDirectoryListingAsyncTask(Context context, String pathInDropbox, AsyncDropboxDirectoryListingResponse responseDelegate) {
        mPathInDropbox = pathInDropbox;
        delegate = responseDelegate;
        mApi = BrinoRa.getSharedInstance().mDBApi;
    }

    @Override
    protected ArrayList<DropboxAPI.Entry> doInBackground(Void... params) {
        try {
            DropboxAPI.Entry entry = mApi.metadata(mPathInDropbox, FILE_LIMIT, null, true, null);
            if (entry.isDir) {
                return new ArrayList<DropboxAPI.Entry>(entry.contents);
            }
            ArrayList<DropboxAPI.Entry> fileEntry = new ArrayList<DropboxAPI.Entry>();
            fileEntry.add(entry);
            return fileEntry;
        } catch (DropboxException e) {
            mErrorMsg = e.getMessage();
            Log.d(TAG, "Listing failed: " + mErrorMsg);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<DropboxAPI.Entry> entries) {
        if (delegate != null) {
            delegate.directoryListing(entries != null, entries, mErrorMsg);
        }
    }
}
