/*
 * Callback reporting a finished market load, with success flag, resource count and error text.
 */
package com.eltatia.common;

public interface AsyncLoadMarketResponse {
    void marketLoadResponse(MINMarket marketBeingLoaded, boolean loadSuccessful, int resourcesDownloaded, String errorMessage);
}
