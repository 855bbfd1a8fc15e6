package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches SplashActivity as Android does and returns the class of the screen it opens. */
    static String launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        long deadline = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutPermissionsOnboardingOpens() throws Exception {
        String reached = launch();
        System.out.println("Reached: " + reached);
        assertEquals(StartupScreenActivity.class.getName(), reached);
    }
}
