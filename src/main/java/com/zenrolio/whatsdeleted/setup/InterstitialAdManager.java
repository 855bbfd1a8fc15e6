package com.zenrolio.whatsdeleted.setup;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: no ad is served.
 */
public class InterstitialAdManager {

    public InterstitialAdManager(Activity activity) {
    }

    public void showAd() {
    }
}
