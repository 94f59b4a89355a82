// Stand-in for the Google Maps Android API GoogleMap (play-services-maps): keeps markers, camera
// and map type and hands marker taps to the click listener; draws no map, only a line of text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerID;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition;
    private OnMarkerClickListener onMarkerClickListener;
    private TextView statusView;

    public void setMyLocationEnabled(boolean enabled) {
        // No location layer is drawn
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // There are no tiles to load, so the map counts as loaded at once
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        // No my-location button is drawn
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        showStatus();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMapType(int type) {
        mapType = type;
        showStatus();
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerID++, options.getPosition(), options.getTitle());
        markers.add(marker);
        showStatus();
        return marker;
    }

    public void clear() {
        markers.clear();
        showStatus();
    }

    /**
     * The markers on the map, in the order they were added (stand-in only, for checks).
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * A tap on a marker (stand-in only): hands it to the marker click listener. Returns whether
     * the listener consumed the tap.
     */
    public boolean clickMarker(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    void setStatusView(TextView view) {
        statusView = view;
        showStatus();
    }

    private void showStatus() {
        if (statusView != null) {
            String camera = (cameraPosition == null) ? "not set" : cameraPosition.target.latitude + ", " + cameraPosition.target.longitude + " zoom " + cameraPosition.zoom;
            statusView.setText("Map (stand-in)\nmap type " + mapType + "\n" + markers.size() + " markers\ncamera " + camera);
        }
    }
}
