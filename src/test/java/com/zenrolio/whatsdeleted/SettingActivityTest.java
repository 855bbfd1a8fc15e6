/*
 * Exercises the settings screen through its views and checks what it writes to SharedPreferences
 * and how that changes media copying. Each media switch stores a boolean under its own file and
 * key, listed in MEDIA_ROWS, and tints its icon and label. Turning on the duplication or
 * hidden-data switch is stored only after Ok in a prompt, while turning either off is stored at
 * once. Copies are triggered by handing My_B_Receiver a scan-file intent or by calling
 * FolderWatcher.onEvent. The tests then wait on the destination folders or on the scan broadcasts
 * that copies send.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.BroadcastLogicImp.My_B_Receiver;
import com.zenrolio.whatsdeleted.DeleteServices.FolderWatcher;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Switch, preferences file, key, icon and label of each media row. */
    private static final Object[][] MEDIA_ROWS = {
            {R.id.btnimage, "btnimage", "checked1", R.id.img_imgs, R.id.tv_img},
            {R.id.btnvideo, "btnvideo", "checked2", R.id.img_vid, R.id.tv_vid},
            {R.id.btnaudio, "btnaudio", "checked3", R.id.img_mic, R.id.tv_aud},
            {R.id.btndocument, "btndocument", "checked4", R.id.img_doc, R.id.tv_doc},
            {R.id.btnvoice, "btnvoice", "checked5", R.id.img_aud, R.id.tv_vn},
            {R.id.btnstatus, "btnstatus", "checked6", R.id.img_status, R.id.tv_status},
    };

    private Application app;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
    }

    private static SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Returns null when the key was never written, so a test can tell not stored apart from stored
     * false. The false default of getBoolean is never returned.
     */
    private Boolean stored(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key)
                ? app.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, false) : null;
    }

    /** Asserts the icon and label of a row carry the "on" or "off" colour. */
    private void assertTint(SettingActivity activity, int iconId, int labelId, boolean on) {
        // On uses color_se_setting and off uses color_unsetting. The icon must carry an SRC_ATOP
        // filter of that colour, compared by colour and mode, and the label must use the same
        // colour.
        int color = app.getColor(on ? R.color.color_se_setting : R.color.color_unsetting);
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(iconId)).getColorFilter());
        assertEquals(color, ((TextView) activity.findViewById(labelId)).getCurrentTextColor());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button of the latest dialog, which must still be showing, then idles so the click
     * handler and anything it posted have run.
     */
    private static void press(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        idle();
    }

    private void scan(File file) {
        // Calls the receiver directly with the scan-file action for the file, as a broadcast would
        // deliver it.
        new My_B_Receiver().onReceive(app,
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list is null for a missing folder, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    @Test
    public void imageSwitchOffIsStoredAndStopsImageCapture() throws Exception {
        SettingActivity activity = start();
        Switch image = activity.findViewById(R.id.btnimage);
        // Image capture is on by default.
        assertTrue(image.isChecked());

        image.performClick();

        assertFalse(image.isChecked());
        // The off state is written at once, with no prompt, to file btnimage under key checked1.
        assertEquals(Boolean.FALSE, stored("btnimage", "checked1"));
        assertTint(activity, R.id.img_imgs, R.id.tv_img, false);

        // The messenger's media folders under external storage are where the copied files come
        // from.
        File media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        scan(TestSupport.write(new File(media, "WhatsApp Images"), "x.jpg", "image"));
        // The video copy runs on the same serial AsyncTask executor, so once it is there any image
        // copy would be too.
        scan(TestSupport.write(new File(media, "WhatsApp Video"), "v.mp4", "video"));
        // The test waits for the video copy; after it, the image folder must still be empty.
        assertTrue(TestSupport.idleUntil(() -> count(FileDirectories.videoDirectory) == 1));
        assertEquals(0, count(FileDirectories.imagesDir));
    }

    @Test
    public void eachMediaSwitchUsesItsOwnFileAndKeyAndIsRestored() {
        SettingActivity activity = start();
        for (Object[] row : MEDIA_ROWS) {
            // Every row starts on, so each click turns it off and must write false to that row's
            // own file and key.
            assertTint(activity, (int) row[3], (int) row[4], true);
            activity.findViewById((int) row[0]).performClick();
            // The message names file/key, for example btnvideo/checked2, so a failure shows which
            // row wrote to the wrong place.
            assertEquals(row[1] + "/" + row[2], Boolean.FALSE, stored((String) row[1], (String) row[2]));
            assertTint(activity, (int) row[3], (int) row[4], false);
        }
        // All six keys are false now; a new start restores every switch off.
        SettingActivity again = start();
        for (Object[] row : MEDIA_ROWS) {
            assertFalse(((Switch) again.findViewById((int) row[0])).isChecked());
            assertTint(again, (int) row[3], (int) row[4], false);
            // Clicking a restored switch turns it back on, which must be stored as true with the
            // on colour.
            again.findViewById((int) row[0]).performClick();
            assertEquals(row[1] + "/" + row[2], Boolean.TRUE, stored((String) row[1], (String) row[2]));
            assertTint(again, (int) row[3], (int) row[4], true);
        }
    }

    @Test
    public void duplicationAndHiddenDataAreStoredOnlyAfterOk() {
        SettingActivity activity = start();
        Object[][] toggles = {
                {R.id.toggle_duplication, "btncheckbox", "checked7"},
                {R.id.toggle_hidden_data, "btnhidedata", "checked8"},
        };
        for (Object[] t : toggles) {
            Switch toggle = activity.findViewById((int) t[0]);
            String file = (String) t[1], key = (String) t[2];
            // Both switches start off.
            assertFalse(toggle.isChecked());

            toggle.performClick();
            // A click alone stores nothing: stored returns null because the key does not exist
            // until Ok is pressed.
            assertEquals(file + "/" + key, null, stored(file, key));
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(toggle.isChecked());
            assertEquals(file + "/" + key, Boolean.TRUE, stored(file, key));

            toggle.performClick();
            // Turning a switch off needs no prompt; false is stored at once.
            assertEquals(file + "/" + key, Boolean.FALSE, stored(file, key));

            toggle.performClick();
            // Back leaves the prompt open: only Ok or No decides.
            ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
            // No on the prompt leaves the switch off and the stored false unchanged.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertFalse(toggle.isChecked());
            assertEquals(file + "/" + key, Boolean.FALSE, stored(file, key));
        }
        // The row with img_dup and tv_dup ends in the off colour.
        assertTint(activity, R.id.img_dup, R.id.tv_dup, false);
    }

    /** Folders that a copy's gallery scan broadcast named. */
    private List<String> announced() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) {
                // Each gallery scan broadcast is reduced to the parent folder of the file it
                // names, so scans can be counted per folder.
                out.add(new File(i.getData().getPath()).getParent());
            }
        }
        return out;
    }

    @Test
    public void hiddenDataKeepsNewCopiesOutOfTheGalleryScan() throws Exception {
        // Turns hidden data on and confirms it. A new screen then checks that the stored state
        // comes back with the on colour.
        start().findViewById(R.id.toggle_hidden_data).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        SettingActivity activity = start();
        assertTint(activity, R.id.img_dup_hidden, R.id.tv_dup_hidden, true);

        File media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
        scan(TestSupport.write(new File(media, "WhatsApp Images"), "x.jpg", "image"));
        File note = TestSupport.write(new File(media, "WhatsApp Voice Notes"), "a.opus", "voice");
        FolderWatcher watcher = new FolderWatcher(media.getPath(), app);
        // A MOVED_TO event for the voice note triggers its copy, just as the receiver call does
        // for the image.
        watcher.onEvent(FileObserver.MOVED_TO, note.getPath());
        // Both copies must exist, so hiding keeps files out of the gallery scan, not out of the
        // copy folders.
        assertTrue(TestSupport.idleUntil(() -> count(FileDirectories.imagesDir) == 1
                && count(FileDirectories.voiceDirectory) == 1));

        // Turning hidden data off needs no prompt, so the second voice event and the video are
        // copied with it off.
        activity.findViewById(R.id.toggle_hidden_data).performClick();
        watcher.onEvent(FileObserver.MOVED_TO, note.getPath());
        scan(TestSupport.write(new File(media, "WhatsApp Video"), "v.mp4", "video"));
        // Copies run one after another, so once the video's scan is sent the earlier ones are done.
        assertTrue(TestSupport.idleUntil(() -> announced().contains(FileDirectories.videoDirectory.getPath())));
        // The image copied while hidden never had its folder announced.
        assertFalse(announced().contains(FileDirectories.imagesDir.getPath()));
        // Only the second voice copy is announced; a copy sends its scan broadcast twice.
        assertEquals(2, Collections.frequency(announced(), FileDirectories.voiceDirectory.getPath()));
    }

    @Test
    public void menuShowsHowItWorks() {
        SettingActivity activity = start();
        // The PopupMenu only supplies an empty Menu to inflate into, since the options menu is not
        // opened here.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btnimage)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        // Selecting action_setting shows the help dialog; idling lets it appear before it is read.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_setting)));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("How it Works?", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void eraseAllEmptiesEveryChatTable() {
        DeletedChatDatabase db = new DeletedChatDatabase(app);
        // Writes rows through the helper and with raw SQL, so the erase has rows to remove in the
        // tables checked below.
        db.insertChatTitle("Ann", "01/01/2024 10:00 AM");
        db.insertDeletedMessage("Ann", "hello");
        SQLiteDatabase sql = db.getWritableDatabase();
        sql.execSQL("INSERT INTO DeletedMessage (Title, Text, Date) VALUES (?, ?, ?)", new Object[]{"Ann", "x", "d"});
        sql.execSQL("INSERT INTO Other_Apps_Title (Title, Date) VALUES (?, ?)", new Object[]{"Bob", "d"});
        sql.execSQL("INSERT INTO Other_Apps_Messages (Title, Text, Date) VALUES (?, ?, ?)", new Object[]{"Bob", "y", "d"});

        SettingActivity activity = start();
        activity.findViewById(R.id.clear_all_messages).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        // A new helper reads back what the screen's own database work left.
        SQLiteDatabase check = new DeletedChatDatabase(app).getReadableDatabase();
        for (String table : new String[]{"AllChat_Deleted", "DeletedMessage", "ChatTitle_Deleted",
                "Other_Apps_Title", "Other_Apps_Messages"}) {
            // queryNumEntries counts rows; each named table must be at zero after Ok.
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(check, table));
        }
    }

    @Test
    public void troubleshootOpensPrivacyAndBackFinishes() {
        SettingActivity activity = start();
        // Troubleshoot starts PrivacyActivity and finishes the settings screen.
        activity.findViewById(R.id.btnTroubleShoot).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        SettingActivity other = start();
        // Back alone also finishes the screen once the looper has idled.
        other.onBackPressed();
        idle();
        assertTrue(other.isFinishing());
    }
}
