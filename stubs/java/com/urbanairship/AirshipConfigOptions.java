// Stand-in for Urban Airship's AirshipConfigOptions (old 3.x API): the app keys and secrets handed to
// UAirship.takeOff. There is no config file; the app sets every field itself.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions
{
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction;

    public static AirshipConfigOptions loadDefaultOptions(Context context)
    {
        return new AirshipConfigOptions();
    }
}
