// Stand-in for the Google Maps renderer (it needs Google Play services): see README.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps renderer (needs Google Play services): there is one renderer here,
 * and it is the one asked for.
 */
public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {}

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LATEST : preferredRenderer);
        }
        return 0;
    }
}
