// Stand-in for Flurry Analytics (com.flurry.android.FlurryAgent): the calls the app makes, logged with
// android.util.Log instead of being sent to Flurry.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    private FlurryAgent()
    {
    }

    public static void onStartSession(Context context, String apiKey)
    {
        Log.d(TAG, "onStartSession " + context + " key: " + apiKey);
    }

    public static void onEndSession(Context context)
    {
        Log.d(TAG, "onEndSession " + context);
    }

    public static void setUserId(String userId)
    {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void logEvent(String eventId, boolean timed)
    {
        Log.d(TAG, "logEvent " + eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        Log.d(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
    {
        Log.d(TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
    }

    /**
     * Nothing is timed here: unlike Flurry, which records how long a timed event ran, this stub
     * keeps no start time and does not pair this call with a timed logEvent.
     */
    public static void endTimedEvent(String eventId, Map<String, String> parameters)
    {
        Log.d(TAG, "endTimedEvent " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception)
    {
        Log.e(TAG, "onError " + errorId + ": " + message, exception);
    }
}
