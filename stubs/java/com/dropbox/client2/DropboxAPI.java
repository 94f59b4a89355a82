// Stand-in for the Dropbox v1 SDK's com.dropbox.client2.DropboxAPI: the calls the app makes, served
// from a local folder that plays the user's Dropbox. The folder is the system property
// "dropbox.root" (default "stubs/dropbox", relative to the working directory), read on every call.
// Every call needs a session that holds an access token.
package com.dropbox.client2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    public enum ThumbSize {
        BESTFIT_960x640(960, 640);

        final int width;
        final int height;

        ThumbSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ThumbFormat {
        JPEG(Bitmap.CompressFormat.JPEG);

        final Bitmap.CompressFormat compressFormat;

        ThumbFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
        }
    }

    /** A file or folder; a folder listed by metadata has its children in contents. */
    public static class Entry {
        public String path;                 // "/" for the root, else "/a/b" with no trailing "/"
        public boolean isDir;
        public long bytes;
        public String modified;             // e.g. "Sat, 21 Aug 2010 22:31:20 +0000"
        public String icon;
        public boolean thumbExists;
        public List<Entry> contents;

        /** The last part of the path: "" for "/" or any path ending in "/". */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The path up to and including its last "/", e.g. "/a/" for "/a/b". */
        public String parentPath() {
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** hash and rev are not used: every call answers with the folder as it is now. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        String entryPath = normalize(path);
        File file = existingFile(entryPath);
        Entry entry = entryOf(file, entryPath);
        if (list && entry.isDir) {
            File[] children = sortedChildren(file);
            if (children.length > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many entries in " + entryPath);
            }
            entry.contents = new ArrayList<Entry>();
            for (File child : children) {
                entry.contents.add(entryOf(child, childPath(entryPath, child.getName())));
            }
        }
        return entry;
    }

    /** rev is not used: the file is sent as it is now. */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File file = existingFile(normalize(path));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, os, file.length(), listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Writes the image scaled down to fit the size; other files have no thumbnail. */
    public void getThumbnail(String path, OutputStream os, ThumbSize size, ThumbFormat format, ProgressListener listener) throws DropboxException {
        Bitmap image = BitmapFactory.decodeFile(existingFile(normalize(path)).getPath());
        if (image == null) {
            throw new DropboxServerException(DropboxServerException._415_UNSUPPORTED_MEDIA, "No thumbnail for " + path);
        }
        float scale = Math.min(1f, Math.min((float) size.width / image.getWidth(), (float) size.height / image.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        thumbnail.compress(format.compressFormat, 90, os);
    }

    /** Files and folders below the path whose names contain the query, ignoring case. No deleted files are kept. */
    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
        String folderPath = normalize(path);
        List<Entry> results = new ArrayList<Entry>();
        addMatches(existingFile(folderPath), folderPath, query.toLowerCase(Locale.US), fileLimit, results);
        return results;
    }

    /** Writes the file, replacing one of the same path, and makes its folders as needed. */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        String entryPath = normalize(path);
        File file = fileAt(entryPath);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(is, out, length, listener);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        return entryOf(file, entryPath);
    }

    /** The file of a Dropbox path in the local folder, for a session that holds a token. */
    private File fileAt(String path) throws DropboxUnlinkedException {
        if (session.getOAuth2AccessToken() == null) {
            throw new DropboxUnlinkedException();
        }
        return new File(System.getProperty("dropbox.root", "stubs/dropbox"), path);
    }

    private File existingFile(String path) throws DropboxException {
        File file = fileAt(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        return file;
    }

    private void addMatches(File folder, String folderPath, String query, int fileLimit, List<Entry> results) {
        for (File child : sortedChildren(folder)) {
            if (results.size() == fileLimit) {
                return;
            }
            String path = childPath(folderPath, child.getName());
            if (child.getName().toLowerCase(Locale.US).contains(query)) {
                results.add(entryOf(child, path));
            }
            if (child.isDirectory()) {
                addMatches(child, path, query, fileLimit, results);
            }
        }
    }

    private static File[] sortedChildren(File folder) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        return children;
    }

    private static Entry entryOf(File file, String path) {
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.bytes = entry.isDir ? 0 : file.length();
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        entry.modified = dateFormat.format(new Date(file.lastModified()));
        String name = file.getName();
        switch (entry.isDir ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)) {
            case "jpg": case "jpeg": case "png": case "gif":
                entry.icon = "page_white_picture";
                entry.thumbExists = true;
                break;
            case "pdf":
                entry.icon = "page_white_acrobat";
                break;
            case "mp4": case "mov":
                entry.icon = "page_white_film";
                break;
            case "mp3": case "wav":
                entry.icon = "page_white_sound";
                break;
            default:
                entry.icon = entry.isDir ? "folder" : "page_white";
        }
        return entry;
    }

    /** "/a/" and "/a" are the same folder; "" and "/" are the root. */
    private static String normalize(String path) {
        String trimmed = path.replaceAll("/+$", "");
        return trimmed.isEmpty() ? "/" : trimmed;
    }

    private static String childPath(String folderPath, String name) {
        return folderPath.equals("/") ? "/" + name : folderPath + "/" + name;
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long lastReport = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            done += count;
            long now = System.currentTimeMillis();
            if (listener != null && (done == total || now - lastReport >= listener.progressInterval())) {
                listener.onProgress(done, total);
                lastReport = now;
            }
        }
    }
}
