/*
 * Drives StartupScreenActivity under Robolectric through its five-page onboarding. On each page
 * Next either advances the shared static pager or hands off to Android: the battery-optimization
 * exemption prompt, the storage permission request, or the notification-listener settings. The
 * page then advances only once that step is held. Helpers fake each answer the way Android would
 * deliver it: a shadow PowerManager exemption, the secure listener setting, and a permission
 * result delivered after the activity's pending-request flag is cleared. Pausing and resuming the
 * controller makes the activity re-check a step as it would on returning from a prompt. walkPages
 * and walkHeldSteps take any StartupScreenActivity subclass, so other test classes can run the
 * same walk.
 */
package com.zenrolio.whatsdeleted.StartUpScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.ravindu1024.indicatorlib.ViewPagerIndicator;
import com.zenrolio.whatsdeleted.MainActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupScreenActivityTest {
    /**
     * Both storage permissions, used both to grant and as the permissions array of a faked result;
     * the request is expected to carry WRITE_EXTERNAL_STORAGE at index 1.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    Application app;

    @Before
    public void setUp() {
        // Storage must be empty before each test because the storage step is checked by whether
        // the app's folders exist; folders left from an earlier test would make the "not yet
        // created" checks fail.
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
    }

    /** Presses Next as a user does and lets the pager settle. */
    static void next(StartupScreenActivity activity) {
        activity.findViewById(R.id.btnNext).performClick();
        // Idling runs the work the click posted to the main looper, so the pager's current item
        // can be read right after the press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setExempt(boolean exempt) {
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.POWER_SERVICE);
        // This sets what PowerManager.isIgnoringBatteryOptimizations reports for this package,
        // which decides whether the battery page needs its prompt.
        shadowOf(pm).setIgnoringBatteryOptimizations(RuntimeEnvironment.getApplication().getPackageName(), exempt);
    }

    static void setListener(String value) {
        // Android keeps enabled notification listeners in this secure setting as colon-separated
        // "package/class" entries; listenerCheckReadsTheSecureSetting shows how the activity reads
        // it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners", value);
    }

    /** Answers the pending storage request as Android does: the request ends, then the result is delivered. */
    static void answer(StartupScreenActivity activity, int result) {
        // Android's Activity holds this flag while a request is pending and answers any second
        // request at once with an empty result. Clearing it first lets the activity request again
        // from inside onRequestPermissionsResult, which deniedStorageAsksAgainAndStays relies on.
        ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        // Request code 0 matches the code the storage request is asserted to use; both entries get
        // the same result, so the activity sees a clean grant or a clean denial.
        activity.onRequestPermissionsResult(0, STORAGE, new int[]{result, result});
    }

    /**
     * Walks the five pages with Next, granting each step as a user would, and checks what each
     * step asks of Android.
     */
    public static <T extends StartupScreenActivity> void walkPages(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        StartupScreenActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // The pager is reached through a static field of StartupScreenActivity; five pages means
        // indices 0 to 4, matching the walk below.
        assertEquals(5, StartupScreenActivity.pager.getAdapter().getCount());
        ViewPagerIndicator indicator = activity.findViewById(R.id.pager_indicator);
        assertTrue(indicator.isShown());
        // The indicator must be bound to that same pager instance, read from its private pager
        // field.
        assertSame(StartupScreenActivity.pager, ReflectionHelpers.getField(indicator, "pager"));

        // Page 0 holds no step, so one Next moves straight to page 1.
        next(activity);
        assertEquals(1, StartupScreenActivity.pager.getCurrentItem());

        // Page 1: not exempt, so the system prompt is asked for and the page stays.
        next(activity);
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        assertEquals(1, StartupScreenActivity.pager.getCurrentItem());
        setExempt(true);
        // Android pauses the activity while the prompt is shown and resumes it on return. With the
        // exemption now held, the resume check alone moves the pager to 2, with no further Next.
        controller.pause().resume();
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());

        // Page 2: storage permission; Android answers with a grant.
        next(activity);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(0, shadow.getLastRequestedPermission().requestCode);
        // The grant is recorded before the result is delivered, so any permission check the
        // activity makes while handling the result already passes.
        shadowOf(app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(3, StartupScreenActivity.pager.getCurrentItem());
        assertFalse(FileDirectories.imagesDir.exists());
        // Folder creation is delayed rather than done on the grant itself: imagesDir is still
        // absent right after the result and must exist after 200 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (File dir : new File[]{FileDirectories.imagesDir, FileDirectories.videoDirectory, FileDirectories.audioDirectory,
                FileDirectories.voiceDirectory, FileDirectories.documentsDirectory, FileDirectories.statusDir, FileDirectories.userIconsDir}) {
            // The path doubles as the failure message, naming the first folder that is missing.
            assertTrue(dir.getPath(), dir.isDirectory());
        }

        // Page 3: notification access settings; returning with access granted advances.
        next(activity);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.getNextStartedActivity().getAction());
        // Opening the settings screen does not advance; the page stays on 3 until the secure
        // setting lists the app.
        assertEquals(3, StartupScreenActivity.pager.getCurrentItem());
        setListener(app.getPackageName() + "/com.zenrolio.whatsdeleted.NotiLogicServiceGroup.NotiService_Sticky");
        controller.pause().resume();
        // As with the battery step, the resume check advances to page 4 once listener access is
        // on.
        assertEquals(4, StartupScreenActivity.pager.getCurrentItem());

        // Page 4: the main screen.
        next(activity);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Next on the last page both starts MainActivity and finishes this activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextTakesTheUserThroughTheFiveSteps() {
        walkPages(StartupScreenActivity.class);
    }

    /**
     * Troubleshoot users already hold every step: Next walks the five pages with one press each and
     * opens no prompt. Run on PrivacyActivity by PrivacyActivityTest.
     */
    public static <T extends StartupScreenActivity> void walkHeldSteps(Class<T> type) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        setExempt(true);
        setListener(RuntimeEnvironment.getApplication().getPackageName() + "/com.zenrolio.whatsdeleted.NotiLogicServiceGroup.NotiService_Sticky");
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // All three steps are held before creation, and pause/resume forces the resume check. That
        // check must not skip pages: the loop expects the page index to equal the number of
        // presses made so far.
        controller.pause().resume();
        for (int page = 0; page < 5; page++) {
            assertEquals(page, StartupScreenActivity.pager.getCurrentItem());
            next(controller.get());
        }
        assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void heldStepsAdvanceOnlyFromTheirOwnPage() {
        setExempt(true);
        // Battery exemption and listener access are held here, but storage is not.
        setListener(app.getPackageName() + "/com.zenrolio.whatsdeleted.NotiLogicServiceGroup.NotiService_Sticky");
        ActivityController<StartupScreenActivity> controller = Robolectric.buildActivity(StartupScreenActivity.class).setup();
        controller.pause().resume();
        // Resuming with held steps does not move off page 0; a held step only advances the pager
        // from its own page.
        assertEquals(0, StartupScreenActivity.pager.getCurrentItem());
        next(controller.get());
        // Already exempt: Next on page 1 advances at once and opens no prompt.
        next(controller.get());
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
        // getNextStartedActivity returns null here, proving no exemption prompt was opened.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        // Resuming on page 2 does not jump past storage to reach the already-held listener page.
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
        // Listener access is on, but the storage page still asks for its permission and waits.
        next(controller.get());
        // Request code 0 shows the storage request was made even though a later step is held.
        assertEquals(0, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
    }

    @Test
    public void deniedStorageAsksAgainAndStays() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        // Jumps straight to the storage page without walking the earlier steps.
        StartupScreenActivity.pager.setCurrentItem(2);
        next(activity);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // A rationale of true after a denial means Android still allows asking again, so the
        // activity is expected to re-request at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(2, StartupScreenActivity.pager.getCurrentItem());
        // A different request object shows a fresh request was recorded.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Even after 300 ms of looper time, a denial creates no folders.
        assertFalse(FileDirectories.imagesDir.exists());

        // Never ask again: no new request; the app's settings open, and a grant there lets Next on.
        first = shadowOf(activity).getLastRequestedPermission();
        // A rationale of false after a denial means "don't ask again". The activity is then
        // expected to open the app's details settings instead of requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // The same request object shows no new request was made.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(STORAGE);
        // With the grant made in settings, Next on page 2 now finds storage held and advances to
        // 3.
        next(activity);
        assertEquals(3, StartupScreenActivity.pager.getCurrentItem());
    }

    @Test
    public void listenerCheckReadsTheSecureSetting() {
        StartupScreenActivity activity = Robolectric.buildActivity(StartupScreenActivity.class).setup().get();
        assertFalse(activity.isNotificationListenerEnabled(app));
        setListener("org.other.app/org.other.app.Listener");
        // Another app's listener entry does not count.
        assertFalse(activity.isNotificationListenerEnabled(app));
        // A second entry after the colon names the app with a short ".Name" class, and it still
        // counts; the full class name is not required.
        setListener("org.other.app/org.other.app.Listener:" + app.getPackageName() + "/.NotiLogicServiceGroup.NotiService_Sticky");
        assertTrue(activity.isNotificationListenerEnabled(app));
    }
}
