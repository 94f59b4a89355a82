package com.eltatia.common;

/**
 * Delivers one REST request's HTTP status, JSON response text and error message.
 */
public interface AsyncRESTRequestResponse {
    void requestFinished(int httpStatusCode, String jsonString, String errorMessage);
}
