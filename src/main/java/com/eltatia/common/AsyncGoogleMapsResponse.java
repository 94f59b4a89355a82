package com.eltatia.common;

/**
 * Delegate of the Google Maps web-service tasks (places search, geocoding): receives the raw JSON
 * response body on the UI thread.
 */
public interface AsyncGoogleMapsResponse {
    void googleMapsCallUpdate(int status, String description);
    void googleMapsCallFinished(boolean success, String jsonString);
}
