// Stand-in for the Google Maps Android API BitmapDescriptor (play-services-maps): a marker image
// handle; the stand-in map draws no images.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
