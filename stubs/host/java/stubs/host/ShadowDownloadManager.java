/*
 * Host stand-in for Android's DownloadManager under Robolectric, which downloads nothing itself: enqueue
 * really GETs the request's URI, in the background, into the destination the request names or else a file
 * under the app's cache folder; query answers a cursor with the columns the app reads (status, reason, bytes
 * so far, total size, local file name and URI); and when a download ends, ACTION_DOWNLOAD_COMPLETE is
 * broadcast with EXTRA_DOWNLOAD_ID on the main looper. An HTTP error ends in STATUS_FAILED with the HTTP
 * code as the reason and no local file.
 * Registered with Robolectric through "shadows=" in src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {

    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI};

    // Every DownloadManager instance (one per context) shares the downloads, as the system service does. Ids
    // are not reset, so a late broadcast of an earlier test matches no later download.
    private static final AtomicLong lastId = new AtomicLong();
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        downloads.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadowRequest = Shadow.extract(request);
        long id = lastId.incrementAndGet();
        Uri destination = shadowRequest.getDestination();
        File file = destination != null
                ? new File(destination.getPath())
                : new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads/" + id + "-" + shadowRequest.getUri().getLastPathSegment());
        Download download = new Download(id, shadowRequest.getUri(), file);
        downloads.put(id, download);
        new Thread(download, "DownloadManager-" + id).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Download download : downloads.values()) {
            if (ids == null || contains(ids, download.id)) {
                boolean successful = download.status == DownloadManager.STATUS_SUCCESSFUL;
                cursor.addRow(new Object[] {download.status, download.reason, download.bytesSoFar, download.totalBytes,
                        successful ? download.file.getPath() : null, successful ? Uri.fromFile(download.file).toString() : null});
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) {
                return true;
            }
        }
        return false;
    }

    private static final class Download implements Runnable {
        final long id;
        final Uri uri;
        final File file;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long bytesSoFar;
        volatile long totalBytes = -1;

        Download(long id, Uri uri, File file) {
            this.id = id;
            this.uri = uri;
            this.file = file;
        }

        @Override
        public void run() {
            status = DownloadManager.STATUS_RUNNING;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    totalBytes = connection.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                            out.write(buffer, 0, n);
                            bytesSoFar += n;
                        }
                    }
                    status = DownloadManager.STATUS_SUCCESSFUL;
                } else {
                    reason = code;
                    status = DownloadManager.STATUS_FAILED;
                }
                connection.disconnect();
            } catch (IOException e) {
                reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                status = DownloadManager.STATUS_FAILED;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                }
            });
        }
    }
}
