/*
 * Robolectric tests for AppListActivity. Each test installs fake packages through the shadow
 * package manager and starts the screen. It waits until the list has an adapter, then reads each
 * row's package name back through that adapter and clicks row switches. Whether an app is secured
 * is read from the "pkgName" string in the "lockedApps" preferences. The tests check that string
 * with contains, so a name counts as secured wherever it appears inside it.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Label and flags are set on ApplicationInfo directly; the flags let a test make a package a
     * plain, system or updated system app.
     */
    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the screen and waits for the AsyncTask to hand the list to the ListView. */
    private AppListActivity start() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The result of idleUntil is asserted, so a list that never loads fails here rather than
        // as a null adapter in shownPackages.
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter() != null));
        return activity;
    }

    /** The package shown in each row, drawn by the adapter as the ListView draws it. */
    private static List<String> shownPackages(AppListActivity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row each time; textView2 holds
            // the package name.
            packages.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.textView2)).getText().toString());
        }
        return packages;
    }

    private static void clickRowSwitch(AppListActivity activity, String pkg) {
        ListView list = activity.findViewById(R.id.list_view);
        // The row is looked up by package, so a click hits the right row whatever order the list
        // is in.
        int row = shownPackages(activity).indexOf(pkg);
        list.getAdapter().getView(row, null, list).findViewById(R.id.switch1).performClick();
    }

    private String secured() {
        // Empty when nothing has been secured yet.
        return app.getSharedPreferences("lockedApps", Context.MODE_PRIVATE).getString("pkgName", "");
    }

    @Test
    public void listsAppsSecuresWhatsAppAndTogglesARow() {
        install("com.example.notes", "Notes", 0);
        install("com.example.notes.pro", "Notes Pro", 0);
        install("org.telegram.messenger", "Telegram", 0);
        install("com.whatsapp", "WhatsApp", 0);
        AppListActivity activity = start();

        List<String> shown = shownPackages(activity);
        // Messengers come first, then the rest; WhatsApp is secured at start without any click.
        assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger", "com.example.notes", "com.example.notes.pro"), shown);
        assertTrue(secured().contains("com.whatsapp"));

        // One click secures an app, and a second click on the same row releases it while WhatsApp
        // stays secured.
        clickRowSwitch(activity, "com.example.notes");
        assertTrue(secured().contains("com.example.notes"));
        clickRowSwitch(activity, "com.example.notes");
        assertFalse(secured().contains("com.example.notes"));
        assertTrue(secured().contains("com.whatsapp"));
        // Unsecuring an app leaves secured one whose name starts with its name.
        clickRowSwitch(activity, "com.example.notes.pro");
        // notes.pro is secured first, so releasing notes, whose name is a prefix of it, must not
        // cut it out of the stored string.
        clickRowSwitch(activity, "com.example.notes");
        clickRowSwitch(activity, "com.example.notes");
        assertTrue(secured().contains("com.example.notes.pro"));

        // The next button opens MainActivity and closes this screen.
        activity.findViewById(R.id.rl_next).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterKeepsUserListedSystemAndUpdatedSystemAppsOnly() {
        install("com.example.notes", "Notes", 0);
        // Camera and Clock carry the same FLAG_SYSTEM, so whatever keeps com.android.camera and
        // drops com.android.clock is not the flag. com.vendor.clock shares Clock's label and is
        // kept for FLAG_UPDATED_SYSTEM_APP.
        install("com.android.camera", "Camera", ApplicationInfo.FLAG_SYSTEM);
        install("com.android.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.vendor.clock", "Clock",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        AppListActivity activity = start();

        List<String> shown = shownPackages(activity);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "com.example.notes", "com.android.camera", "com.vendor.clock")));
        assertFalse(shown.contains("com.android.clock"));
        // Robolectric installs the app under test too, and it must not list itself.
        assertFalse(shown.contains(app.getPackageName()));
        assertEquals(3, shown.size());
    }

    @Test
    public void messengersComeFirstInTheirOrder() {
        install("a.first", "First", 0);
        install("com.instagram.android", "Instagram", 0);
        install("com.facebook.orca", "Messenger", 0);
        install("org.telegram.messenger", "Telegram", 0);
        install("com.facebook.katana", "Facebook", 0);
        install("com.whatsapp", "WhatsApp", 0);
        AppListActivity activity = start();

        // "a.first" would lead any alphabetical order, yet it comes after the messengers, which
        // keep a fixed order of their own.
        assertEquals(Arrays.asList("com.whatsapp", "org.telegram.messenger", "com.facebook.katana",
                "com.facebook.orca", "com.instagram.android", "a.first"), shownPackages(activity));
    }

    @Test
    public void allAppsSwitchStoresItsStateAndSecuresEveryApp() {
        install("com.example.notes", "Notes", 0);
        install("com.example.maps", "Maps", 0);
        AppListActivity activity = start();

        // The all-apps switch stores its state as "checked_1" in "active_All_Apps" and secures
        // each listed app.
        activity.findViewById(R.id.btnallapps).performClick();
        SharedPreferences all = app.getSharedPreferences("active_All_Apps", Context.MODE_PRIVATE);
        assertTrue(all.getBoolean("checked_1", false));
        assertTrue(secured().contains("com.example.notes"));
        assertTrue(secured().contains("com.example.maps"));

        // A new start restores the switch; turning it off there releases every app.
        AppListActivity again = start();
        Switch allApps = again.findViewById(R.id.btnallapps);
        assertTrue(allApps.isChecked());
        allApps.performClick();
        assertFalse(all.getBoolean("checked_1", true));
        // Turning the switch off clears the whole string, WhatsApp included.
        assertEquals("", secured());
    }
}
