/*
 * Builds a nearby-search request for the Google Maps Places web service, downloads the response on
 * a background thread and passes the raw JSON text to a delegate on the UI thread. One constructor
 * builds the URL from a location, a radius and a list of place types. The other builds it from a
 * next-page token returned by an earlier search. doInBackground fills mJsonString and mSuccess,
 * and onPostExecute hands both values to delegate.googleMapsCallFinished.
 */
package com.eltatia.common;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.eltatia.mi_master.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public  class MINGoogleMapsPlacesSearchAsyncTask extends AsyncTask<String, Void, Boolean> {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Used when the caller passes a radius of 0; the Places API reads radius in meters.
     */
    public static final int DEFAULT_RADIUS = 5000; // default radius of the search

    /**
     * May be null, in which case onPostExecute reports nothing.
     */
    public AsyncGoogleMapsResponse delegate=null;
    protected String mJsonString = "";
    /**
     * Becomes true only after the whole response body has been read, so any exception leaves it
     * false and mJsonString empty.
     */
    protected boolean mSuccess = false;
    protected String mKey;
    protected String mSearchURL;
    /**
     * Set only by the page-token constructor; the location constructor leaves it null.
     */
    protected String mNextPageToken;

    public MINGoogleMapsPlacesSearchAsyncTask(Location location, int radius, List<String> placesFilter, AsyncGoogleMapsResponse responseDelegate) {
        mKey = MINApplication.getSharedInstance().getResources().getString(R.string.google_server_key);

        // Build Google Maps Places Search URL
        if( radius == 0){
            // Only exactly 0 selects the default; any other value, including a negative one, is
            // sent unchanged.
            radius = DEFAULT_RADIUS;
        }

        StringBuilder sb = new StringBuilder(MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_base_url) + "/maps/api/place/nearbysearch/json?");
        // Coordinates use Java's default double formatting, for example "location=48.85,2.35".
        sb.append("location="+location.getLatitude()+","+location.getLongitude());
        sb.append("&radius="+radius);
        sb.append("&types=");
        // Types are joined with "|", encoded as %7C. For example, ["cafe", "bar"] gives
        // "types=cafe%7Cbar", and an empty list leaves "types=" with no value.
        int placesFilterIndex = 0;
        for( String placeType : placesFilter){
            if( placesFilterIndex != 0){
                sb.append("%7C");
            }
            sb.append(placeType);
            placesFilterIndex++;
        }
        // The server key is appended last in both constructors.
        sb.append("&key="+mKey);

        // We got our search URL
        mSearchURL = sb.toString();
        this.delegate = responseDelegate;
    }

    /**
     * Requests the next page of an earlier search, so no location, radius or types are sent. The
     * token is appended without URL encoding.
     */
    public MINGoogleMapsPlacesSearchAsyncTask(String nextPageToken, AsyncGoogleMapsResponse responseDelegate) {
        mKey = MINApplication.getSharedInstance().getResources().getString(R.string.google_server_key);

        // Build Google Maps Places Search URL
        String pageTokenParam = "pagetoken="+nextPageToken;
        String keyParam = "&key="+mKey;
        mSearchURL = MINApplication.getSharedInstance().getResources().getString(R.string.google_maps_base_url) + "/maps/api/place/nearbysearch/json?" + pageTokenParam + keyParam;
        mNextPageToken = nextPageToken;
        this.delegate = responseDelegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            /* Forming a HTTP request */
            URL url = new URL(mSearchURL);

            /* Using URLConnection class to send to receive data from an URL */
            urlConnection = (HttpURLConnection) url.openConnection();

            /* Connecting to URL */
            urlConnection.connect();

            /* Reading data from URL */
            iStream = urlConnection.getInputStream();
            // Reads with the platform default charset and joins lines without separators, which
            // keeps the JSON intact because line breaks are only whitespace in it.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();

            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            mJsonString = sb.toString();
            // Set after mJsonString, so a failure partway through the read never reports success
            // with partial text.
            mSuccess = true;

            br.close();

        }catch(Exception e){
            Log.d("Background Task", e.toString());
        }finally{
            // Runs whether or not the read succeeded; an IOException from close is only printed.
            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (iStream != null) {
                    iStream.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (delegate != null) {
            // The delegate receives mSuccess and the text gathered in the background, not the
            // Boolean result parameter.
            delegate.googleMapsCallFinished(mSuccess, mJsonString);
        }
    }
}
