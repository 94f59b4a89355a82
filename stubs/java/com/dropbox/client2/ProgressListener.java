// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.ProgressListener: told how far a transfer
// of the stand-in DropboxAPI has got.
package com.dropbox.client2;

public abstract class ProgressListener {

    /** Least time in milliseconds between two reports; the last part of a transfer is always reported. */
    public abstract long progressInterval();

    public abstract void onProgress(long bytes, long total);
}
