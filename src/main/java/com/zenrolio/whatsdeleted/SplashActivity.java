/*
 * The splash screen. onCreate shows the splash layout, creates a SplashInterstitialAdManager, and
 * asks it to show an ad after 2000 ms. scheduleNavigation posts a NavigationRunnable after 100 ms;
 * the chain ends in LaunchDecisionTask choosing the next screen, which it opens with the intents
 * built by createNewTaskIntent.
 */
package com.zenrolio.whatsdeleted;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.zenrolio.whatsdeleted.setup.SplashInterstitialAdManager;

public class SplashActivity extends AppCompatActivity {

   SplashInterstitialAdManager splashAd;

    public Intent createNewTaskIntent(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        // NEW_TASK lets the intent be started from whatever context LaunchDecisionTask holds.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    public void scheduleNavigation(Context context) {
        PrivacyActivity privacyActivity = new PrivacyActivity();
        // A Handler created with no argument posts to the looper of the current thread, here the
        // calling thread.
        Handler handler = new Handler();
        handler.postDelayed(new NavigationRunnable(this, privacyActivity, context), 100);
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so that the secondary dex files are loaded
        // before onCreate uses classes from them.
        MultiDex.install(this);
    }
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splashAd = new SplashInterstitialAdManager(this);
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                       splashAd.showAd();
                    }
                },
                2000L);
    }
}
