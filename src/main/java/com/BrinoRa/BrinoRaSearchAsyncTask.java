package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

/**
 * Searches a Dropbox folder and everything below it for files and folders whose names contain
 * the query. The outcome reaches the delegate in onPostExecute.
 */
public class BrinoRaSearchAsyncTask extends AsyncTask<Void, Void, ArrayList<DropboxAPI.Entry>> {
    protected static final String TAG = BrinoRaSearchAsyncTask.class.getSimpleName();
    private static final int FILE_LIMIT = 1000;
    private AsyncDropboxDirectoryListingResponse delegate;

    private DropboxAPI<?> mApi;
    private String mPathInDropbox;
    private String mQuery;
    private String mErrorMsg;

    /**
     * Takes the API client from the shared BrinoRa instance now, so that client must be set up
     * before the task is built.
     */
    public BrinoRaSearchAsyncTask(Context context, String pathInDropbox, String query, AsyncDropboxDirectoryListingResponse responseDelegate) {
        mPathInDropbox = pathInDropbox;
        mQuery = query;
        delegate = responseDelegate;
        mApi = BrinoRa.getSharedInstance().mDBApi;
    }

    @Override
    protected ArrayList<DropboxAPI.Entry> doInBackground(Void... params) {
        try {
            return new ArrayList<DropboxAPI.Entry>(mApi.search(mPathInDropbox, mQuery, FILE_LIMIT, false));
        } catch (DropboxException e) {
            mErrorMsg = e.getMessage();
            Log.d(TAG, "Search failed: " + mErrorMsg);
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
