/*
 * Robolectric tests for the NewfileReciever service. Once started, it runs in the foreground and
 * holds a FolderWatcher on whichever WhatsApp Media root exists, with one observer per subfolder.
 * The tests call onEvent on the watcher, or on a subfolder's observer, themselves. They then poll
 * the voice and status folders of FileDirectories for copies. Only MOVED_TO events lead to a copy,
 * and only for types whose switch is on.
 */
package com.zenrolio.whatsdeleted.DeleteServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NewfileRecieverTest {
    private File ext;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        ext = Environment.getExternalStorageDirectory();
    }

    private static NewfileReciever start() {
        // create then startCommand runs onCreate and onStartCommand, with start id 1.
        return Robolectric.buildService(NewfileReciever.class).create().startCommand(0, 1).get();
    }

    /** The watcher's observer for dir, which the OS calls with names relative to dir. */
    private static FolderWatcher.DirectoryObserver observerOf(FolderWatcher watcher, File dir) throws IOException {
        for (FolderWatcher.DirectoryObserver o : watcher.subfolderObservers) {
            // Canonical paths are compared so that differently written paths to one folder still
            // match; an unwatched folder fails the test by name.
            if (new File(o.path).getCanonicalPath().equals(dir.getCanonicalPath())) {
                return o;
            }
        }
        throw new AssertionError("not watched: " + dir);
    }

    private static String only(File dir) throws IOException {
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // Returns name and content in one string, with the 12-digit part of the name reduced to
        // "_".
        return files[0].getName().replaceAll("_\\d{12}", "_") + " "
                + new String(Files.readAllBytes(files[0].toPath()));
    }

    private static boolean has(File dir, int count) {
        String[] names = dir.list();
        return names != null && names.length == count;
    }

    @Test
    public void runsInForegroundAndCopiesMovedVoiceNotesAndStatuses() throws Exception {
        File media = new File(ext, "WhatsApp/Media");
        File voice = new File(media, "WhatsApp Voice Notes/202501");
        File statuses = new File(media, ".Statuses");
        // Both files are written before the service starts, so the nested voice folder and
        // .Statuses exist when the watcher sets up its observers.
        TestSupport.write(voice, "PTT-1.opus", "voice");
        TestSupport.write(statuses, "s1.jpg", "status");

        NewfileReciever service = start();

        // A foreground notification shows that startForeground ran, on the "foreground_channel_id"
        // channel.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("foreground_channel_id", n.getChannelId());
        FolderWatcher watcher = service.folderObserver;
        // With the legacy root present, it is the one watched.
        assertEquals(media.getCanonicalPath(), new File(watcher.rootPath).getCanonicalPath());
        observerOf(watcher, voice).onEvent(FileObserver.MOVED_TO, "PTT-1.opus");
        observerOf(watcher, statuses).onEvent(FileObserver.MOVED_TO, "s1.jpg");

        assertTrue(TestSupport.idleUntil(() -> has(FileDirectories.voiceDirectory, 1)
                && has(FileDirectories.statusDir, 1)));
        // Voice notes are copied under a "rec" name and statuses under "status", each keeping its
        // extension.
        assertEquals("rec_.opus voice", only(FileDirectories.voiceDirectory));
        assertEquals("status_.jpg status", only(FileDirectories.statusDir));
    }

    @Test
    public void watchesAndroidMediaRootWhenLegacyRootIsMissing() throws Exception {
        File media = new File(ext, "Android/media/com.whatsapp/WhatsApp/Media");
        // Only the Android/media root exists here, so the watcher falls back to it.
        media.mkdirs();

        FolderWatcher watcher = start().folderObserver;

        assertEquals(media.getCanonicalPath(), new File(watcher.rootPath).getCanonicalPath());
    }

    @Test
    public void otherEventsAndSwitchedOffTypesAreIgnored() throws Exception {
        File media = new File(ext, "WhatsApp/Media");
        File pttA = TestSupport.write(new File(media, "WhatsApp Voice Notes"), "a.opus", "a");
        File statusB = TestSupport.write(new File(media, ".Statuses"), "b.mp4", "b");
        File statusC = TestSupport.write(new File(media, ".Statuses"), "c.jpg", "c");
        File pttD = TestSupport.write(new File(media, "WhatsApp Voice Notes"), "d.opus", "d");
        FolderWatcher watcher = start().folderObserver;
        Context app = RuntimeEnvironment.getApplication();

        // The root watcher gets full paths here; CREATE and CLOSE_WRITE copy nothing.
        watcher.onEvent(FileObserver.CREATE, pttA.getPath());
        watcher.onEvent(FileObserver.CLOSE_WRITE, statusB.getPath());
        app.getSharedPreferences("btnvoice", Context.MODE_PRIVATE).edit().putBoolean("checked5", false).commit();
        // Voice was switched off just before, so this move is skipped.
        watcher.onEvent(FileObserver.MOVED_TO, pttA.getPath());
        // Copies run one after another, so once this one is there the others would be too.
        watcher.onEvent(FileObserver.MOVED_TO, statusC.getPath());
        assertTrue(TestSupport.idleUntil(() -> has(FileDirectories.statusDir, 1)));
        // Only c was copied: b saw only CLOSE_WRITE, and a was switched off.
        assertEquals("status_.jpg c", only(FileDirectories.statusDir));
        assertTrue(has(FileDirectories.voiceDirectory, 0));

        app.getSharedPreferences("btnstatus", Context.MODE_PRIVATE).edit().putBoolean("checked6", false).commit();
        app.getSharedPreferences("btnvoice", Context.MODE_PRIVATE).edit().putBoolean("checked5", true).commit();
        // Status is now off, so b's move is skipped; voice is back on, so a is copied.
        watcher.onEvent(FileObserver.MOVED_TO, statusB.getPath());
        watcher.onEvent(FileObserver.MOVED_TO, pttA.getPath());
        // A second voice note in the same second keeps its own copy.
        watcher.onEvent(FileObserver.MOVED_TO, pttD.getPath());
        assertTrue(TestSupport.idleUntil(() -> has(FileDirectories.voiceDirectory, 2)));
        // Still only c, as status stayed off.
        assertTrue(has(FileDirectories.statusDir, 1));
    }
}
