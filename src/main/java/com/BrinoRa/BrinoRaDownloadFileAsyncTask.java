package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINAppConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads one Dropbox file into the market's custom content folder, plus its thumbnail when
 * Dropbox reports one. The outcome reaches the delegate in onPostExecute.
 */
public class BrinoRaDownloadFileAsyncTask extends AsyncTask<Void, Long, Boolean> {
    protected static final String TAG = BrinoRaDownloadFileAsyncTask.class.getSimpleName();
    private static final String IMAGE_FILE_NAME = "mi_image.png";
    private AsyncDropboxFileDownloadResponse delegate;


    private DropboxAPI<?> mApi;
    private Context mContext;
    private String mPathToFileInDropbox = null;
    private String mPathToFileOnDevice = null;
    private String mPathToThumbOnDevice = null;

    private String mErrorMsg;
    private Long mFileLen;
    private boolean mCanceled;

    /**
     * Keeps only the application context, and takes the API client from the shared BrinoRa
     * instance now, so that client must be set up before the task is built.
     */
    public BrinoRaDownloadFileAsyncTask(Context context, String pathToFileInDropbox, AsyncDropboxFileDownloadResponse responseDelegate) {
        // We set the context this way so we don't accidentally leak activities
        mContext = context.getApplicationContext();
        mPathToFileInDropbox = pathToFileInDropbox;
        delegate = responseDelegate;
        mApi = BrinoRa.getSharedInstance().mDBApi;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // mCanceled is only checked here, so it can stop the task only before any network
            // call.
            if (mCanceled) {
                return false;
            }

            // The entry supplies the byte size, the file name used on the device and thumbExists.
            DropboxAPI.Entry targetEntry = mApi.metadata(mPathToFileInDropbox, 1, null, false, null);
            if (targetEntry == null) {
                mErrorMsg = "No such file found: " + mPathToFileInDropbox;
                return false;
            }

            // delete any existing file in cache directory
            String cachePath = mContext.getCacheDir().getAbsolutePath() + '/' + IMAGE_FILE_NAME;
            File cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(cachePath);
            } catch (FileNotFoundException e) {
                mErrorMsg = "Couldn't create a local file to store the image";
                return false;
            }

            // By creating a ProgressListener instance using a filesize, we can easily track how far along we are in the download
            mFileLen = targetEntry.bytes;
            try {
                mApi.getFile(mPathToFileInDropbox, null, fos, new ProgressListener() {
                    @Override
                    public long progressInterval() {
                        // Report progress every half-second or so
                        return 500;
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        // This runs on the background thread inside getFile, not through
                        // publishProgress, so the delegate must cope with being called off the UI
                        // thread.
                        if (BrinoRaDownloadFileAsyncTask.this.delegate != null) {
                            BrinoRaDownloadFileAsyncTask.this.delegate.progressUpdate(progress, total);
                        }
                    }
                });
            } finally {
                IOUtils.closeQuietly(fos);
            }

            // The cache file existing is the only success check after getFile. The copy is named
            // after the Dropbox file and replaces any earlier file of that name.
            if (cacheFile.exists()) {
                // copy file to target
                String fileOnDevice = MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice + '/' +
                        targetEntry.fileName();
                File targetFile = new File(fileOnDevice);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                LoadData.CopyFileToFile(cacheFile, targetFile);
                // The cache copy is removed once copied, so the next download starts with an empty
                // slot.
                cacheFile.delete();
                mPathToFileOnDevice = fileOnDevice;
                // From here on the main image is in place, so every thumbnail outcome returns
                // true. A thumbnail problem only sets mErrorMsg, which the delegate then gets
                // together with a true result.
                if (targetEntry.thumbExists) {
                    // download thumb
                    String thumbFileName = FilenameUtils.removeExtension(targetEntry.fileName()) + "_thumb.jpeg";
                    String cacheToThumb = mContext.getCacheDir().getAbsolutePath() + '/' +
                            thumbFileName;
                    String thumbOnDevice = MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice + '/' +
                            thumbFileName;

                    File cacheThumbFile = new File(cacheToThumb);
                    if (cacheThumbFile.exists()) {
                        cacheThumbFile.delete();
                    }

                    FileOutputStream tos;
                    try {
                        tos = new FileOutputStream(cacheToThumb);
                    } catch (FileNotFoundException e) {
                        mErrorMsg = "Couldn't create a local file to store the thumbnail";
                        return true; // still return true so we can use the main image
                    }
                    try {
                        // Requested as JPEG to match the ".jpeg" name built above.
                        mApi.getThumbnail(mPathToFileInDropbox, tos, DropboxAPI.ThumbSize.BESTFIT_960x640, DropboxAPI.ThumbFormat.JPEG, null);
                        if (cacheThumbFile.exists())
                        {
                            // copy file to target
                            File targetThumbFile = new File(thumbOnDevice);
                            if (targetThumbFile.exists()) {
                                targetThumbFile.delete();
                            }
                            LoadData.CopyFileToFile(cacheThumbFile, targetThumbFile);
                            cacheThumbFile.delete();
                            mPathToThumbOnDevice = thumbOnDevice;
                            return true;
                        }
                        else {
                            mErrorMsg = "Couldn't download the thumbnail";
                            return true;
                        }
                    } catch (DropboxServerException e) {
                        mErrorMsg = e.body.error;
                        return true;
                    } catch (DropboxException e) {
                        mErrorMsg = "Couldn't download the thumbnail";
                        return true;
                    } finally {
                        IOUtils.closeQuietly(tos);
                    }
                }
                else {
                    return true;
                }
            } else {
                mErrorMsg = "Couldn't download Dropbox file: " + mPathToFileInDropbox;
                return false;
            }

        } catch (DropboxUnlinkedException e) {
            // The AuthSession wasn't properly authenticated or user unlinked.
        } catch (DropboxPartialFileException e) {
            // We canceled the operation
            mErrorMsg = "Download canceled";
        } catch (DropboxServerException e) {
            // Server-side exception.  These are examples of what could happen,
            // but we don't do anything special with them here.
            if (e.error == DropboxServerException._304_NOT_MODIFIED) {
                // won't happen since we don't pass in revision with metadata
            } else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized, so we should unlink them.  You may want to
                // automatically log the user out in this case.
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found (or if it was the thumbnail, can't be
                // thumbnailed)
            } else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE) {
                // too many entries to return
            } else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA) {
                // can't be thumbnailed
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            } else {
                // Something else
            }
            // This gets the Dropbox error, translated into the user's language
            mErrorMsg = e.body.userError;
            // Prefer the localized userError text; fall back to the raw error when Dropbox sends
            // none.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // Happens all the time, probably want to retry automatically.
            mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // Probably due to Dropbox server restarting, should retry
            mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException ex) {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        }
        // Reached only through one of the catches. For DropboxUnlinkedException mErrorMsg stays
        // null.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread. A path stays null when its step did not finish; the thumb path is
        // also null when Dropbox had no thumbnail.
        if (delegate != null) {
            delegate.fileDownloadFinished(result, mPathToFileOnDevice, mPathToThumbOnDevice, mErrorMsg);
        }
    }
}
