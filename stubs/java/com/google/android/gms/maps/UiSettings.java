// Stand-in for the Google Maps Android API UiSettings (play-services-maps): accepts the settings
// of the map's controls; draws no controls.
package com.google.android.gms.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
