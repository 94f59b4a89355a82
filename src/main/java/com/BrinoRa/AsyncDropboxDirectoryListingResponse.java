package com.BrinoRa;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;

/**
 * Reports the entries of a Dropbox listing or search. On failure the entries are null.
 */
public interface AsyncDropboxDirectoryListingResponse {
    void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString);
}
