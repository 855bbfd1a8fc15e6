/*
 * Runnable that starts a LaunchDecisionTask, passing itself so the task can reach the navigation
 * state through navigationRunnable.
 */
package com.zenrolio.whatsdeleted;

import android.annotation.SuppressLint;

class LaunchRunnable implements Runnable {
    final NavigationRunnable navigationRunnable;

    LaunchRunnable(NavigationRunnable navigationRunnable) {
        this.navigationRunnable = navigationRunnable;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void run() {
        // This runs on the UI thread, because NavigationRunnable posts it there with
        // runOnUiThread.
        new LaunchDecisionTask(this).execute();
    }
}
