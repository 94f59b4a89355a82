/*
 * Downloads one album item's file with the system DownloadManager and copies it into the app's
 * files directory. If the URL ends in .zip, it also unzips the file. It then marks the item as
 * downloaded in the saved volume file and restores the item's tile on screen. downloadFile
 * enqueues the request, starts a polling thread that posts progress to progressHandler, and
 * registers a receiver for the completion broadcast, which passes the copy, unzip and volume
 * update to a worker thread. The volatile flags bDownloading and bUnzippingFiles are shared by
 * these threads: the poller runs while either is set. The constructor must run first, because it
 * looks up the progress bar and caption used everywhere else.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltatia.mi_master.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LoadItem {

    /**
     * Supplies the files directory, the DownloadManager service and receiver registration; it is
     * set by the constructor.
     */
    public Context androidContext = null;
    public class FileInfo {
        public InputStream stream;
        public int size;
    }

    int test = 0;
    /**
     * Set when a download is enqueued and cleared by the completion worker. It is read from the
     * poller thread and the progress handler, hence volatile.
     */
    volatile boolean bDownloading = false;

    /**
     * Set while the downloaded .zip is being extracted and cleared afterwards or on failure, so
     * the poller keeps running past the end of the download.
     */
    volatile boolean bUnzippingFiles = false;
    /**
     * Creates each directory level of filePath below getFilesDir(), skipping levels that already
     * exist. The files-dir prefix is stripped first, so absolute and relative paths both land
     * under it: "<filesDir>/a/b" becomes "/a/b", splits into "", "a", "b", and creates filesDir/a
     * and then filesDir/a/b.
     */
    public static void CreateDirectory(String filePath, Context androidContext) {

        File myPathFile = androidContext.getFilesDir();
        String pathFilePathWithoutRoot = filePath.replace(myPathFile.getAbsolutePath(), "");
        String[] filePathArr = pathFilePathWithoutRoot.split("/");
        for (int i = 0; i < filePathArr.length; ++i) {
            myPathFile = new File(myPathFile, filePathArr[i]);
            if (!myPathFile.exists()) {
                myPathFile.mkdir();
            }
        }

    }

    /**
     * Makes the same walk as CreateDirectory but stops before the last segment. Only the parent
     * directories are created, and the last segment is returned as a File that is not created. For
     * "a/b/c.txt" it makes filesDir/a and filesDir/a/b and returns filesDir/a/b/c.txt.
     */
    public static File GetFileWithPath(String filePath, Context androidContext) {

        File myPathFile = androidContext.getFilesDir();
        String pathFilePathWithoutRoot = filePath.replace(myPathFile.getAbsolutePath(), "");
        String[] filePathArr = pathFilePathWithoutRoot.split("/");
        for (int i = 0; i < filePathArr.length - 1; ++i) {
            myPathFile = new File(myPathFile, filePathArr[i]);
            if (!myPathFile.exists()) {
                myPathFile.mkdir();
            }
        }

        File fileWithPath = new File(myPathFile, filePathArr[filePathArr.length - 1]);
        return fileWithPath;
    }

    /**
     * Receives the poller's messages on the looper of the thread that built this object. While
     * downloading, arg1 is the percent to show. Once downloading is cleared, the bar is filled and
     * set indeterminate to show the unzip stage, since the empty message carries no progress.
     */
    final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (bDownloading)
                mProgressBar.setProgress(msg.arg1);
            else {
                mProgressBar.setProgress(100);
                mProgressBar.setIndeterminate(true);
            }
        }
    };
    /**
     * Id returned by enqueue. Both the poller and the completion receiver filter on it to find
     * this download among all others.
     */
    long mDownloadManagerReference;
    /**
     * Does nothing when the current app's server root directory is empty. Otherwise it returns
     * right after setup, and the rest happens on the poller thread and in the completion receiver.
     */
    public void downloadFile(String URL) {

        if (!MINAppConfiguration.getSharedInstance().currentAppInfo.rootDirectoryOnServer.equals("")) {

            bDownloading = true;

            final DownloadManager downloadManager = (DownloadManager) androidContext.getSystemService(Context.DOWNLOAD_SERVICE);
            mProgressBar.setProgress(0);
            mProgressBar.setMax(100);

            final String url = URL;
            Uri Download_Uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(androidContext.getString(R.string.initial_download_title));
            //Set a description of this download, to be displayed in notifications (if enabled)
            request.setDescription(androidContext.getString(R.string.initial_download_description));

            //Enqueue a new download and save the referenceId
            mDownloadManagerReference = downloadManager.enqueue(request);


            // Queries this download about once a second until both flags are clear. Any exception
            // ends the loop and the thread with no report.
            Thread checkStatusThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (bDownloading || bUnzippingFiles) {
                            DownloadManager.Query downloadQuery = new DownloadManager.Query();
                            //set the query filter to our previously Enqueued download
                            downloadQuery.setFilterById(mDownloadManagerReference);
                            //Query the download manager about downloads that have been requested.
                            Cursor cursor = downloadManager.query(downloadQuery);
                            cursor.moveToFirst();

                            int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            // Widened to long before multiplying so large sizes don't overflow
                            // int. For example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000
                            // / 60,000,000 = 50, where the int product would have exceeded
                            // 2,147,483,647.
                            final int dl_progress = (int) ((long) bytes_downloaded * 100 / bytes_total);

                            Thread.sleep(1000);

                            Message message = new Message();
                            message.arg1 = dl_progress;

                            // While downloading, the percent is posted. After the download flag
                            // clears but unzipping continues, an empty message switches the bar to
                            // the indeterminate stage.
                            if (bDownloading)
                                progressHandler.sendMessage(message);
                            else if (bUnzippingFiles) {

                                progressHandler.sendEmptyMessage(0);
                            }
                            cursor.close();
                        }

                    } catch (Exception e) {
                    }
                }
            });
            checkStatusThread.start();

            //Create a broadcast receiver to notify us when the download completes.

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Gets every download-complete broadcast while registered. It unregisters itself only
            // for this download's id, and the worker below ignores all other ids.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (mDownloadManagerReference == download_id)
                        androidContext.unregisterReceiver(this);

                    // The copy, unzip and volume rewrite run on their own thread rather than in
                    // onReceive, which runs on the main thread.
                    Thread finishDownloadThread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (mDownloadManagerReference == download_id) {
                                    // Cleared first so the poller moves the bar to its
                                    // indeterminate stage during the copy and unzip.
                                    bDownloading = false;
                                    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                                    myDownloadQuery.setFilterById(download_id);
                                    Cursor myDownload = downloadManager.query(myDownloadQuery);
                                    if (myDownload.moveToFirst()) {
                                        int fileNameIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                                        int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                        String fileName = myDownload.getString(fileNameIdx);
                                        String fileUri = myDownload.getString(fileUriIdx);

                                        Log.d("Initial Download Successful.  FileName=", fileName + " : " + fileUri);

                                        // Removing the app's server directory from the URL leaves
                                        // the relative path under the files directory where the
                                        // download is stored.
                                        String serverURL = url.replace(MINPreferences.getSharedInstance().getCurrentAppDirOnServer(), "");

                                        File serverFile = LoadData.GetFileWithPath(serverURL, androidContext);

                                        LoadData.CopyFileToFile(new File(fileName), serverFile);
                                        serverFile.getAbsolutePath();

                                        try {

                                            // Only .zip URLs are extracted, using the app's server
                                            // directory path as the base. unzipFile deletes the
                                            // archive when done.
                                            if (url.endsWith(".zip")) {
                                                bUnzippingFiles = true;
                                                unzipFile(serverFile, MINPreferences.getSharedInstance().getCurrentAppDirOnServer());
                                            }
                                        }
                                        catch (Exception e) {
                                            // Rethrown to the outer catch, which hides the bar and
                                            // restores the caption without marking the item as
                                            // downloaded.
                                            throw e;
                                        }
                                        // The DownloadManager's local file is deleted only after
                                        // the copy and any unzip succeed.
                                        new File(fileName).delete();

                                    }
                                    myDownload.close();
                                    // Cleared here so the poller loop exits.
                                    bUnzippingFiles = false;


                                    // The item is marked both in memory and in a freshly loaded
                                    // copy of the volume at mVolumePath. Items in every album are
                                    // matched by GUID, ignoring case, and the whole volume is
                                    // written back as JSON.
                                    mItem.itemDownloadedFileSuccessfully = true;
                                    File volumeFile = new File(mVolumePath);
                                    MINVolume vol = new MINVolume(volumeFile);
                                    for (MINAlbum album : vol.albumsArray) {
                                        for (MINAlbumItem ai : album.albumItemsArray) {
                                            if (ai.itemGUID.equalsIgnoreCase(mItem.itemGUID))
                                                ai.itemDownloadedFileSuccessfully = true;
                                        }
                                    }
                                    LoadData.SaveStringToFile(LoadData.GetFileWithPath(mVolumePath, androidContext), vol.toDictionary().toString());
                                    // View changes are posted to the UI thread: full-opacity
                                    // thumbnail, hidden progress bar and the item name as the
                                    // caption.
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            mView.findViewById(R.id.itemThumbnailImage).setAlpha(1.0f);
                                            mView.invalidate();
                                            mProgressBar.setVisibility(View.INVISIBLE);
                                            mTextView.setText(mItem.getItemName());
                                        }
                                    });
                                }
                            }
                            catch (Exception e)
                            {
                                // On any failure the unzip flag is cleared so the poller stops,
                                // and the tile is reset without fading the thumbnail in.
                                bUnzippingFiles = false;
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        mTextView.setText(mItem.getItemName());
                                    }
                                });
                            }
                        }
                    });
                    finishDownloadThread.start();

                }
            };
            //register the receiver for completed downloads
            androidContext.registerReceiver(receiver, filter);
        }
    }


    /**
     * Extracts each archive entry under the files directory. Each path is directory (with any
     * "html_archive.zip" text removed) plus the entry name. Entries whose resolved path falls
     * outside the files directory are skipped. Once the input stream is open, the archive file is
     * deleted in the finally block whether or not extraction succeeds. I/O errors are thrown to
     * the caller; otherwise it returns true.
     */
    public boolean unzipFile(File file, String directory) throws FileNotFoundException, IOException {
        InputStream is = new FileInputStream(file);
        ZipInputStream zis = null;


        try {

            zis = new ZipInputStream(is);
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // Entries whose names would resolve above the files directory, for example through
                // "..", are passed over and not written.
                if (!isInsideFilesDir(directory.replace("html_archive.zip", "") + filename)) {
                    continue;
                }

                // Directory entries only create their directories. Any bytes stored for them are
                // read and discarded so the stream is positioned at the next entry.
                if (ze.isDirectory()) {
                    String filePath = directory;
                    filePath = filePath.replace("html_archive.zip", "");
                    CreateDirectory(filePath + filename, androidContext);
                    byte[] byteBuffer = new byte[1024];
                    int count = 0;

                    // skip over any data stored for the directory entry
                    while ((count = zis.read(byteBuffer)) > 0) {
                    }
                    continue; // just a directory
                }
                FileOutputStream fout = null;
                try {

                    // GetFileWithPath creates the parent directories, so files extract even when
                    // the archive has no separate directory entries for them.
                    File entryFile = GetFileWithPath(directory.replace("html_archive.zip", "") + filename, androidContext);
                    fout = new FileOutputStream(entryFile);
                    byte[] byteBuffer = new byte[1024];
                    int count = 0;

                    while ((count = zis.read(byteBuffer)) > 0) {
                        fout.write(byteBuffer, 0, count);
                    }

                    continue;
                } finally {
                    // Each entry's output is closed before the next entry is read.
                    fout.close();
                }

            }
        } finally {


            if (zis != null)
                zis.close();
            file.delete();
        }

        return true;

    }

    /**
     * Resolves filePath under getFilesDir(), with the prefix stripped as in CreateDirectory, and
     * compares canonical paths so ".." segments and symlinks are resolved first. The files
     * directory itself or anything below it passes: "a/../../x" canonicalises outside it and
     * fails. Appending File.separator keeps a sibling such as "files2" from matching "files".
     */
    private boolean isInsideFilesDir(String filePath) throws IOException {
        File base = androidContext.getFilesDir();
        String relative = filePath.replace(base.getAbsolutePath(), "");
        String basePath = base.getCanonicalPath();
        String targetPath = new File(base, relative).getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * State for the item's tile, set once by the constructor and read by the completion worker.
     */
    View mView;
    MINAlbumItem mItem;
    MINAlbum mAlbum;
    MINVolume mVolume;
    String mVolumePath;
    ProgressBar mProgressBar;
    TextView mTextView;
    Activity mActivity;
    /**
     * The view must contain itemProgressBar and itemCaption. They are looked up here, and
     * downloadFile and the handler rely on them.
     */
    public LoadItem(Context context, Activity activity, View theView, MINAlbumItem theItem, MINAlbum theAlbum, MINVolume vol, String volumePath) {
        androidContext = context;
        mView = theView;
        mItem = theItem;
        mAlbum = theAlbum;
        mVolume = vol;
        mVolumePath = volumePath;

        mProgressBar = (ProgressBar) mView.findViewById(R.id.itemProgressBar);
        mTextView = (TextView) mView.findViewById(R.id.itemCaption);

        mActivity = activity;
    }


}
