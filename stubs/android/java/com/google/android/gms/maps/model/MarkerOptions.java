// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps renderer (needs Google Play services): what a marker shows. */
public final class MarkerOptions {
    private BitmapDescriptor mIcon;
    private LatLng mPosition;
    private boolean mFlat;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
