// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps renderer (needs Google Play services): names a marker image. */
public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
