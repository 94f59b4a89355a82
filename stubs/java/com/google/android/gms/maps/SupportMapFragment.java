// Stand-in for the Google Maps Android API SupportMapFragment (play-services-maps): a support
// fragment that owns one stand-in GoogleMap and shows its state as text; draws no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView statusView = new TextView(inflater.getContext());
        statusView.setGravity(Gravity.CENTER);
        map.setStatusView(statusView);
        return statusView;
    }
}
