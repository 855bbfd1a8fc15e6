package com.zenrolio.whatsdeleted.files;

import android.os.Environment;

import java.io.File;

/**
 * The app's own folders on external storage. They lie outside WhatsApp's Media tree, so the scan
 * broadcasts for the copies made here are not taken for new WhatsApp media.
 */
public class FileDirectories {
    static final File root = new File(Environment.getExternalStorageDirectory(), "WhatsDeleted");
    public static final File imagesDir = new File(root, "Images");
    public static final File videoDirectory = new File(root, "Videos");
    public static final File audioDirectory = new File(root, "Audio");
    public static final File voiceDirectory = new File(root, "Voice Notes");
    public static final File documentsDirectory = new File(root, "Documents");
    public static final File statusDir = new File(root, "Statuses");
    /**
     * Senders' pictures, one "title.png" per chat, in a hidden folder so galleries skip them.
     */
    public static final File userIconsDir = new File(root, ".cache");
}
