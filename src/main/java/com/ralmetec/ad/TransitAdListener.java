/*
 * Empty subclass of the Google Mobile Ads AdListener that overrides none of its callbacks.
 */
package com.ralmetec.ad;

import com.google.android.gms.ads.AdListener;

public class TransitAdListener extends AdListener {

}
