package com.zenrolio.whatsdeleted.setup;

import com.zenrolio.whatsdeleted.SplashActivity;

/**
 * Stand-in for the ad network's start-up interstitial: no ad is served, so the splash step hands
 * on to the navigation at once.
 */
public class SplashInterstitialAdManager {
    private final SplashActivity splashActivity;

    public SplashInterstitialAdManager(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    public void showAd() {
        splashActivity.scheduleNavigation(splashActivity);
    }
}
