/*
 * Carries the splash activity, the PrivacyActivity used for permission checks, and a context. When
 * run after the delay set by scheduleNavigation, it moves to the splash activity's UI thread by
 * posting a LaunchRunnable.
 */
package com.zenrolio.whatsdeleted;

import android.content.Context;

class NavigationRunnable implements Runnable {
    final SplashActivity splashActivity;
    final PrivacyActivity privacyActivity;
    final Context context;

    NavigationRunnable(SplashActivity splashActivity, PrivacyActivity privacyActivity, Context context) {
        this.splashActivity = splashActivity;
        this.privacyActivity = privacyActivity;
        this.context = context;
    }

    @Override
    public void run() {
        splashActivity.runOnUiThread(new LaunchRunnable(this));
    }
}
