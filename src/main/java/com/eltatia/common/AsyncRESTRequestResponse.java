package com.eltatia.common;

/**
 * Delivers one REST request's HTTP status code, its description (or the error text when the
 * request failed) and the response body.
 */
public interface AsyncRESTRequestResponse {
    void requestFinished(int responseCode, String responseCodeDescription, String response);
}
