// Stand-in for the Google Maps Android API MapsInitializer (play-services-maps): the stand-in map
// needs no initialisation.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
