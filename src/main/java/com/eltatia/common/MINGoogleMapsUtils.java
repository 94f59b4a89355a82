/*
 * Each method builds one task and executes it at once, returning before any answer, which reaches
 * the delegate later.
 */
package com.eltatia.common;

import android.location.Location;

import java.util.List;

/**
 * Starts the Google Maps web-service tasks. Each delegate gets the raw JSON response body.
 */
public class MINGoogleMapsUtils {

    public static void getLatLngFromAddress(String address, AsyncGoogleMapsResponse delegate) {
        new MINGoogleMapsGEOCodingAsyncTask(address, delegate).execute();
    }

    public static void searchPlaces(Location location, int radius, List<String> placesFilter, AsyncGoogleMapsResponse delegate) {
        new MINGoogleMapsPlacesSearchAsyncTask(location, radius, placesFilter, delegate).execute();
    }

    /**
     * Fetches a further page of an earlier places search from its token, so no location, radius or
     * filter is given.
     */
    public static void searchPlaces(String nextPageToken, AsyncGoogleMapsResponse delegate) {
        new MINGoogleMapsPlacesSearchAsyncTask(nextPageToken, delegate).execute();
    }
}
