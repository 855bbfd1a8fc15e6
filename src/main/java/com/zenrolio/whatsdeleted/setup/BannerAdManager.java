package com.zenrolio.whatsdeleted.setup;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad network's banner: no ad is served, so its container stays empty.
 */
public class BannerAdManager {

    public BannerAdManager(Activity activity, RelativeLayout container, WindowManager windowManager) {
    }

    public void loadAd() {
    }
}
