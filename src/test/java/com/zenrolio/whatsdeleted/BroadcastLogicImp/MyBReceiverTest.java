/*
 * Robolectric tests for My_B_Receiver. scan writes a file under a WhatsApp Media root, either the
 * legacy WhatsApp/Media or Android/media/com.whatsapp, and hands its scan broadcast straight to
 * onReceive. Copies appear later, so each test polls with idleUntil before it looks at the
 * FileDirectories folders. Each file's content is its own relative path, so a copy's bytes show
 * which source it came from.
 */
package com.zenrolio.whatsdeleted.BroadcastLogicImp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zenrolio.whatsdeleted.TestSupport;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MyBReceiverTest {
    private Application app;
    private File media;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
        media = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media");
    }

    /** Writes a file under root/folder and hands its scan broadcast to the receiver, as Android does. */
    private File scan(File root, String folder, String name) throws IOException {
        File file = TestSupport.write(new File(root, folder), name, folder + "/" + name);
        // The receiver is called directly with the application context, not through a registered
        // broadcast.
        new My_B_Receiver().onReceive(app,
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file;
    }

    /** Names in dir with the prefix's timestamp and any number added to it reduced to the extension. */
    private static List<String> kinds(File dir) {
        TreeSet<String> out = new TreeSet<>();
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                // A run of 12 digits and any "_n" after it collapse to "_", so "pdf_" plus twelve
                // digits plus "_1.pdf" becomes "pdf_.pdf". The TreeSet then merges equal kinds and
                // sorts them.
                out.add(n.replaceAll("_\\d{12}(_\\d+)?", "_"));
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * A missing folder gives false even for a count of 0, so the zero checks below also require
     * the folder to exist.
     */
    private static boolean copied(File dir, int count) {
        String[] names = dir.list();
        return names != null && names.length == count;
    }

    private static String content(File dir) throws IOException {
        // Reads the first listed file, so it is used only where the folder holds one.
        return new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
    }

    @Test
    public void newMediaIsCopiedByType() throws Exception {
        File newRoot = new File(Environment.getExternalStorageDirectory(),
                "Android/media/com.whatsapp/WhatsApp/Media");
        scan(media, "WhatsApp Images", "IMG-1.jpg");
        scan(media, "WhatsApp Video", "VID-1.mp4");
        scan(media, "WhatsApp Documents", "report.pdf");
        scan(newRoot, "WhatsApp Audio", "AUD-1.mp3");

        assertTrue(TestSupport.idleUntil(() -> copied(FileDirectories.imagesDir, 1)
                && copied(FileDirectories.videoDirectory, 1) && copied(FileDirectories.documentsDirectory, 1)
                && copied(FileDirectories.audioDirectory, 1)));
        // A .jpg source is stored under an "img" name ending in .png; its bytes are unchanged, as
        // the content check shows.
        assertEquals(List.of("img_.png"), kinds(FileDirectories.imagesDir));
        assertEquals(List.of("vid_.mp4"), kinds(FileDirectories.videoDirectory));
        assertEquals(List.of("pdf_.pdf"), kinds(FileDirectories.documentsDirectory));
        assertEquals(List.of("aud_.mp3"), kinds(FileDirectories.audioDirectory));
        assertEquals("WhatsApp Images/IMG-1.jpg", content(FileDirectories.imagesDir));
        assertEquals("WhatsApp Audio/AUD-1.mp3", content(FileDirectories.audioDirectory));
    }

    @Test
    public void documentsAreNamedByKind() throws Exception {
        // b.pdf and g.pdf arrive in the same second and both are kept.
        for (String name : new String[]{"a.docx", "b.pdf", "c.zip", "d.rar", "e.apk", "f.txt", "g.pdf"}) {
            scan(media, "WhatsApp Documents", name);
        }

        // All seven files are copied, but the two .pdf copies differ only by the added number, so
        // kinds lists six names.
        assertTrue(TestSupport.idleUntil(() -> copied(FileDirectories.documentsDirectory, 7)));
        // docx files are named "doc" and txt files "file"; the other kinds use their extension.
        assertEquals(List.of("apk_.apk", "doc_.docx", "file_.txt", "pdf_.pdf", "rar_.rar", "zip_.zip"),
                kinds(FileDirectories.documentsDirectory));
    }

    @Test
    public void sentFilesOtherFoldersAndSwitchedOffTypesAreSkipped() throws Exception {
        // Each pair is a preferences file and its key; false switches off images, video and
        // documents, while audio keeps its default.
        String[][] switches = {{"btnimage", "checked1"}, {"btnvideo", "checked2"}, {"btndocument", "checked4"}};
        for (String[] s : switches) {
            app.getSharedPreferences(s[0], Context.MODE_PRIVATE).edit().putBoolean(s[1], false).commit();
        }
        scan(media, "WhatsApp Images", "IMG-1.jpg");
        scan(media, "WhatsApp Video", "VID-1.mp4");
        scan(media, "WhatsApp Documents", "report.pdf");
        // A file in the Sent subfolder is skipped, and so is one under Download, outside every
        // Media root.
        scan(media, "WhatsApp Audio/Sent", "AUD-1.mp3");
        scan(new File(Environment.getExternalStorageDirectory(), "Download"), "WhatsApp Audio", "AUD-2.mp3");
        // The one file that is copied; copies run one after another, so the skipped ones are done.
        scan(media, "WhatsApp Audio", "AUD-3.mp3");

        assertTrue(TestSupport.idleUntil(() -> copied(FileDirectories.audioDirectory, 1)));
        assertEquals("WhatsApp Audio/AUD-3.mp3", content(FileDirectories.audioDirectory));
        assertTrue(copied(FileDirectories.imagesDir, 0));
        assertTrue(copied(FileDirectories.videoDirectory, 0));
        assertTrue(copied(FileDirectories.documentsDirectory, 0));
    }
}
