package com.eltatia.common;

/**
 * Reports the progress and the end of a chain of map searches, such as the following pages of a
 * places search.
 */
public interface AsyncMINMapsResponse {
    void update(int status, String description);
    void finished(boolean success, String description);
}
