// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps renderer (needs Google Play services): a marker on the map. */
public final class Marker {
    public Marker(MarkerOptions options) {
    }
}
