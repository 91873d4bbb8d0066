/*
 * Bridges an Amazon banner into Google mediation as a custom banner event. requestBannerAd keeps
 * the mediation listener, uses the server parameter as the Amazon app key, and builds a 320x50
 * AdLayout. It then registers this object as that layout's listener and starts a load. The Amazon
 * callbacks here have empty bodies. destroy releases the layout created by the last request.
 */
package com.ralmetec.ctatrackerpro.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonMobileAd implements CustomEventBanner, AdListener {

    private CustomEventBannerListener bannerListener;
    private AdLayout amazonAdView;
    
    @Override
    public void onAdCollapsed(Ad ad) {}

    @Override
    public void onAdDismissed(Ad ad) {}

    
    @Override
    public void onAdExpanded(Ad ad) {}

    
    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {}

    
    @Override
    public void onAdLoaded(Ad ad, AdProperties properties) {}

    
    @Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra) {
        this.bannerListener = listener;
        
        // The Amazon banner is always requested at 320x50
        com.amazon.device.ads.AdSize size = com.amazon.device.ads.AdSize.SIZE_320x50;
        
        // The app key is set through the static registration call before the layout is
        // constructed.
        AdRegistration.setAppKey(serverParameter);
        amazonAdView = new AdLayout(activity, size);
        
        // The banner fills the parent's width and its height wraps its content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        amazonAdView.setLayoutParams(lp);
        
        amazonAdView.setListener(this);
        
        // No targeting fields are set, so the load uses default options.
        AdTargetingOptions options = new AdTargetingOptions();
        
        amazonAdView.loadAd(options);
        
    }

    
    @Override
    public void destroy() {
        // The layout is null until requestBannerAd has run, so calling destroy before any request
        // does nothing.
        if (amazonAdView != null)
            amazonAdView.destroy();
    }

}
