// Stand-in for the Maps SDK's GoogleMap: it draws nothing (a real map draws only through the Play
// services app of a device) and keeps the markers, camera, map type and my-location layer that
// the app sets, so that a run can read them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera = null;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled = false;

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public CameraUpdate getCamera() {
        return mCamera;
    }

    public int getMapType() {
        return mMapType;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }
}
