// Stand-in for Urban Airship's UAirship (old 3.x API): take-off and the analytics of the shared instance.
// No Urban Airship service is reached.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.analytics.Analytics;

public class UAirship
{
    private static final String TAG = "UAirship";

    private static UAirship sharedAirship;

    private final Analytics analytics = new Analytics();

    private UAirship()
    {
    }

    public static void takeOff(Application application, AirshipConfigOptions options)
    {
        String appKey = options.inProduction ? options.productionAppKey : options.developmentAppKey;
        Log.d(TAG, "takeOff " + application.getPackageName() + " app key: " + appKey);
        sharedAirship = new UAirship();
    }

    public static UAirship shared()
    {
        return sharedAirship;
    }

    public Analytics getAnalytics()
    {
        return analytics;
    }
}
