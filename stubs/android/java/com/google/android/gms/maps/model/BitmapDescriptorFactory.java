// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps renderer (needs Google Play services). */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
