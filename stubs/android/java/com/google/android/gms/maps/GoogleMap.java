// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps renderer (needs Google Play services): draws nothing, but keeps the
 * markers and the camera that it is given.
 */
public final class GoogleMap {
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera;

    public Marker addMarker(MarkerOptions options) {
        mMarkers.add(options);
        return new Marker(options);
    }

    public void clear() {
        mMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }

    /** The markers on the map now, in the order they were added. */
    public List<MarkerOptions> getMarkers() {
        return new ArrayList<>(mMarkers);
    }
}
