// Stand-in for the AdMob ad listener (an ad service): see README.
package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob ad listener (an ad service, not rebuilt here): the base class that
 * TransitAdListener extends, with no callbacks of its own.
 */
public abstract class AdListener {
}
