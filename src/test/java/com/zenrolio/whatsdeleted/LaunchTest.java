/*
 * Starts the app from SplashActivity and checks which screen it hands over to. The main screen
 * opens only when both notification listener access and storage permission are held; otherwise
 * onboarding opens. launch waits past the splash delay, then for the next start recorded on the
 * application, and returns its class name. grantListenerAccess writes the secure setting in which
 * Android lists enabled notification listeners.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches SplashActivity as Android does and returns the class of the screen it opens. */
    private String launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances the clock 2.2 seconds so the splash's delayed step has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        Intent[] next = new Intent[1];
        // The start may follow further posted work, so the test idles until one is recorded
        // instead of reading it once.
        assertTrue(TestSupport.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        return next[0].getComponent().getClassName();
    }

    private void grantListenerAccess() {
        // Entries in this setting are package/component names, so the component part must match
        // the path of the app's listener service class.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.NotiLogicServiceGroup.NotiService_Sticky");
    }

    /** Also the README's start command: prints the screen a clean install reaches. */
    @Test
    public void withoutPermissionsOnboardingOpens() {
        String reached = launch();
        System.out.println("Reached: " + reached);
        assertEquals(StartupScreenActivity.class.getName(), reached);
    }

    @Test
    public void withListenerAccessAndStorageMainScreenOpens() {
        grantListenerAccess();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(MainActivity.class.getName(), launch());
    }

    @Test
    public void eitherPermissionMissingOpensOnboarding() {
        grantListenerAccess();
        assertEquals(StartupScreenActivity.class.getName(), launch());

        // Clearing the setting withdraws listener access, so only storage is held in this half.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(StartupScreenActivity.class.getName(), launch());
    }
}
