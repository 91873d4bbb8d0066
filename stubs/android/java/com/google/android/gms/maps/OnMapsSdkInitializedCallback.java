// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps;

/** Stand-in for the Google Maps renderer (needs Google Play services): told which renderer runs. */
public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
