/*
 * Groups file and network helpers used across the app, plus a modal progress dialog. Building an
 * instance at once shows a non-cancelable dialog on the given activity, so it must happen on the
 * UI thread; ShowProgress builds one only if none exists yet. The static helpers copy files, read
 * and write whole files as text, open an HTTP GET stream, and resolve or create paths under the
 * app's private files directory. The copy, read and save helpers swallow I/O errors, so callers
 * see only missing or partial output.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class LoadData {
    public Context androidContext = null;
    protected Activity mActivity;

    ProgressDialog mProgress;

    public LoadData (Context ctx, Activity act) {
        androidContext = ctx;
        mActivity = act;

        // ProgressDialog needs an Activity, not just a Context, to attach its window.
        mProgress = new ProgressDialog(mActivity);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setTitle("Downloading initial content");
        mProgress.setCancelable(false);
        mProgress.show();
    }
    
    /**
     * Always stores the activity, but an existing dialog is kept as is, still attached to the
     * activity it was built with.
     */
    public void ShowProgress (Context ctx, Activity act, MINPageDefinitionAdapter adapter) {
    	mActivity = act;
    	
    	if (mProgress == null) {
            androidContext = ctx;
            
            mProgress = new ProgressDialog(mActivity);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setTitle("Downloading initial content");
            mProgress.setCancelable(false);
            mProgress.show();
    	}
    }

    /**
     * Returns the body stream of a GET that answered 200, or null for any other status, so callers
     * must check for null and must close the stream.
     */
    public InputStream OpenHttpConnection (String urlString) throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        // Non-HTTP schemes are rejected before any request is sent.
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex) {
            // Any failure while connecting or reading the status is rethrown as a plain
            // IOException without the original cause.
            Log.d("Networking", ex.getLocalizedMessage());
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * Overwrites outputFile with inputFile's bytes in chunks of up to 20000 bytes, creating the
     * output's parent directories first. Example: a 45000-byte file typically copies as reads of
     * 20000, 20000 and 5000. A failed copy leaves a partial or empty file and gives the caller no
     * signal.
     */
    public static void CopyFileToFile (File inputFile, File outputFile) {
        byte[] buffer = new byte[20000];
        int length = 0;
        FileInputStream fin = null;
        FileOutputStream outs = null;

        // copy the file
        try {
            // outputFile must have a parent path, since a null parent makes new File throw.
            String dirOfFileString = outputFile.getParent();
            File dirOfFile = new File(dirOfFileString);
            dirOfFile.mkdirs();

            fin = new FileInputStream(inputFile);
            outs = new FileOutputStream(outputFile,false);
            // Read returns -1 at end of file, which ends the loop.
            while ((length = fin.read(buffer,0,buffer.length)) > 0) {
                outs.write(buffer, 0, length);
                buffer = new byte[20000];
            }
        }
        catch (IOException ioe) {

        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException ioe1) {

                }
            }
            if (outs != null) {
                try {
                    // Flushing before close pushes buffered bytes to the file; failures here are
                    // ignored as well.
                    outs.flush();
                    outs.close();
                }
                catch (Exception e) {
                }
            }
        }


    }

    /**
     * Reads the whole file with the platform default charset; a missing or unreadable file yields
     * an empty or partial string, never null.
     */
    public static String GetFileAsString (File inputFile) {
        char[] buffer = new char[20000];
        int length = 0;
        String totalString = "";
        FileInputStream fin = null;
        InputStreamReader ins = null;

        // read the file
        try {
            fin = new FileInputStream(inputFile);
            ins = new InputStreamReader(fin);
            while ((length = ins.read(buffer,0,buffer.length)) > 0) {
                totalString += String.copyValueOf(buffer, 0, length);
                buffer = new char[20000];
            }
        }
        catch (IOException ioe) {

        }
        finally {
            if (ins != null) {
                try {
                    ins.close();
                }
                catch (IOException ioe1) {

                }
            }
        }
        return totalString;
    }

    /**
     * Replaces the file's contents with the string in the default charset; closing the writer
     * flushes it and closes the underlying stream.
     */
    public static void SaveStringToFile (File outputFile, String string) {
        FileOutputStream outs = null;
        OutputStreamWriter outsWriter = null;

        // write the string to the file
        try {
            outs = new FileOutputStream(outputFile, false);
            outsWriter = new OutputStreamWriter(outs);
            outsWriter.write(string);
        }
        catch (IOException ioe) {

        }
        finally {
            if (outsWriter != null) {
                try {
                    outsWriter.close();
                }
                catch (Exception e) {
                }
            }
        }
    }
    
    public static void DeleteAlbumItem (Context context, MINPageDefinition page, 
    									MINAlbum album, MINAlbumItem albumItem) {
    }

    /**
     * Maps a slash-separated relative path onto the app's private files directory, creating each
     * missing intermediate directory but not the last element. Example: "a/b/c.png" creates
     * files/a and files/a/b and returns files/a/b/c.png, which may not exist yet.
     */
    public static File GetFileWithPath (String pathName, Context androidContext) {
        String parts[] = pathName.split("/");
        File tempFile = androidContext.getFilesDir();
        for (int i = 0; i < parts.length-1; i++) {
            tempFile = new File(tempFile, parts[i]);
            if (!tempFile.exists()) {
                tempFile.mkdir();
            }
        }
        tempFile = new File(tempFile, parts[parts.length - 1]);

        return tempFile;
    }

    /**
     * Same walk as GetFileWithPath, but returns nothing. The last element is never created, so
     * "x/y" makes only files/x; a trailing slash is dropped by split and does not change this.
     */
    public static void CreateDirectory (String pathName, Context androidContext) {
        File tempFile = androidContext.getFilesDir();
        String parts[] = pathName.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            tempFile = new File(tempFile, parts[i]);
            if (!tempFile.exists()) {
                tempFile.mkdir();
            }
        }
    }
}
