// Stand-in for Urban Airship's analytics (old 3.x API): activity starts and stops, logged instead of sent.
package com.urbanairship.analytics;

import android.app.Activity;
import android.util.Log;

public class Analytics
{
    private final String TAG = this.getClass().getSimpleName();

    public void activityStarted(Activity activity)
    {
        Log.d(TAG, "activityStarted " + activity.getClass().getSimpleName());
    }

    public void activityStopped(Activity activity)
    {
        Log.d(TAG, "activityStopped " + activity.getClass().getSimpleName());
    }
}
