/*
 * Background task that chooses the first real screen. It opens MainActivity when
 * notification-listener access and storage permission are both granted, otherwise
 * StartupScreenActivity, and starts it as a new task from the stored context.
 */
package com.zenrolio.whatsdeleted;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivity;

class LaunchDecisionTask extends AsyncTask<Void, Void, Void> {
    final LaunchRunnable launchRunnable;

    LaunchDecisionTask(LaunchRunnable launchRunnable) {
        this.launchRunnable = launchRunnable;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Intent nextIntent;
        // Both checks use the PrivacyActivity instance created in scheduleNavigation; if listener
        // access is off, && skips the storage check.
        if (launchRunnable.navigationRunnable.privacyActivity.isNotificationListenerEnabled(launchRunnable.navigationRunnable.context) && launchRunnable.navigationRunnable.privacyActivity.hasStoragePermission(launchRunnable.navigationRunnable.context)) {
            nextIntent = launchRunnable.navigationRunnable.splashActivity.createNewTaskIntent(launchRunnable.navigationRunnable.context, MainActivity.class);
        } else {
            nextIntent = launchRunnable.navigationRunnable.splashActivity.createNewTaskIntent(launchRunnable.navigationRunnable.context, StartupScreenActivity.class);
        }
        // The intent carries FLAG_ACTIVITY_NEW_TASK, set by createNewTaskIntent, and is started
        // from the background thread.
        launchRunnable.navigationRunnable.context.startActivity(nextIntent);
        return null;
    }
}
