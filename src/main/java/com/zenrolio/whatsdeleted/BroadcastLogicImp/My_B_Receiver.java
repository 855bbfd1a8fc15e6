/*
 * Copies newly scanned WhatsApp media into the app's own folders, sorted by category. onReceive
 * first starts the NewfileReciever service, then reads four per-category on/off switches and
 * creates the app folders. For a media-scanner broadcast whose path is under a WhatsApp Media root
 * and does not contain "Sent", it picks a destination folder and a timestamped name.
 * copyFileToFolder then copies the bytes on a background AsyncTask and, unless hiding is on, asks
 * the media scanner to index the copy. Any exception raised in onReceive is swallowed.
 */
package com.zenrolio.whatsdeleted.BroadcastLogicImp;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zenrolio.whatsdeleted.DeleteServices.NewfileReciever;
import com.zenrolio.whatsdeleted.PrivacyActivity;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class My_B_Receiver extends BroadcastReceiver {
    /**
     * These hold the per-category switch files; onReceive reassigns them on every broadcast, so
     * they carry nothing from one call to the next.
     */
    SharedPreferences btnImagePrefs;
    SharedPreferences btnVideoPrefs;
    SharedPreferences btnAudioPrefs;
    SharedPreferences btnDocumentPrefs;


    /**
     * Resolves the path and both roots to canonical form, which follows symlinks and removes "..",
     * and requires the path to start with a root plus a separator. A null path, or an IOException
     * while resolving, gives false. Example: ".../WhatsApp/Media/WhatsApp Images/a.jpg" is true,
     * while ".../WhatsApp/Media/../x" resolves outside the root and is false.
     */
    private static boolean isInsideWhatsAppMedia(String path) {
        if (path == null) return false;
        try {
            String canonical = new File(path).getCanonicalPath();
            String[] roots = {
                    Environment.getExternalStorageDirectory() + "/WhatsApp/Media/",
                    Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/"
            };
            for (String root : roots) {
                String base = new File(root).getCanonicalPath();
                // The trailing separator stops a sibling such as ".../WhatsApp/MediaX/..." from
                // matching, and it also keeps the root directory itself from counting as inside.
                if (canonical.startsWith(base + File.separator)) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    // Function to make copy of files

    @SuppressLint("StaticFieldLeak")
    private void copyFileToFolder(Context context, String sourcePath, String fileName, String folderPath) {
        // While "Hide data from gallery" is on, the copy is not announced to the media scanner.
        final boolean hide = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE).getBoolean("checked8", false);
        // The copy runs off the main thread and reports nothing back, so onReceive returns before
        // the file exists. The hide flag is read beforehand, on the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String target = FileUtils.freePath(folderPath, fileName);
                // Try-with-resources closes both streams even if a read or write throws. The file
                // is copied in 1 KB chunks until read returns -1 at end of stream.
                try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                    in.close();
                    out.flush();
                    out.close();

                    // With hiding on, the copy is kept but no scan broadcast is sent.
                    if (hide) return null;
                    // From KitKat on, a scan request names just the copied file; on older versions
                    // a MEDIA_MOUNTED broadcast covers the whole external storage root.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(new File(target)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(target))));
                } catch (Exception e) {
                    Log.e("tag", "Copy failed: " + e);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Everything runs inside one try, so an exception (for example a null action or null data)
        // ends handling silently.
        try {
            // On O and later the service must promote itself with startForeground; NewfileReciever
            // does this in onCreate. The service is started on every broadcast, whatever its
            // action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, NewfileReciever.class));
            } else {
                context.startService(new Intent(context, NewfileReciever.class));
            }

            // Initialize SharedPreferences
            btnImagePrefs = context.getSharedPreferences("btnimage", Context.MODE_PRIVATE);
            // Each switch defaults to true, so a category is copied until the user turns it off.
            boolean btnimagevalue = btnImagePrefs.getBoolean("checked1", true);

            btnVideoPrefs = context.getSharedPreferences("btnvideo", Context.MODE_PRIVATE);
            boolean btnvideovalue = btnVideoPrefs.getBoolean("checked2", true);

            btnAudioPrefs = context.getSharedPreferences("btnaudio", Context.MODE_PRIVATE);
            boolean btnaudiovalue = btnAudioPrefs.getBoolean("checked3", true);

            btnDocumentPrefs = context.getSharedPreferences("btndocument", Context.MODE_PRIVATE);
            boolean btndocumentvalue = btnDocumentPrefs.getBoolean("checked4", true);

            PrivacyActivity.createAppFolders();

            // Only media-scanner broadcasts go further; the path of the data URI is the scanned
            // file.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {

                // Creating all neccessary folder here
                PrivacyActivity.createAppFolders();

                // Skipping sent media from tracking
                if (!intent.getData().getPath().contains("Sent")) {
                    if (!isInsideWhatsAppMedia(intent.getData().getPath())) {
                        return;
                    }
                    // Exactly one branch below sets these, or handles the copy itself; every other
                    // branch returns, so destdir is non-null when the copy is made at the end.
                    String name = null;
                    String spath = null;
                    File destdir = null;
                    // Categories are tested in this order: images, video/GIF, documents, audio. A
                    // category matching the path with its switch off falls through to the later
                    // tests and normally ends in the final return. Images are always named with a
                    // .png extension.
                    if (intent.getData().getPath().contains("WhatsApp Images") && btnimagevalue) {
                        // The name has one-second resolution on the 24-hour clock; a name already
                        // taken gets a number added when the copy is made (copyFileToFolder).
                        name = "img_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + ".png";
                        spath = intent.getData().getPath();
                        destdir = FileDirectories.imagesDir;
                    } else if ((intent.getData().getPath().contains("WhatsApp Video") || intent.getData().getPath().contains("WhatsApp Animated Gifs")) && btnvideovalue) {
                        String inputString = intent.getData().getPath();
                        // The extension is the text after the last dot, e.g. ".../clip.mp4" gives
                        // "mp4".
                        String ext = inputString.substring(inputString.lastIndexOf(".") + 1);
                        // The stamp is 12 digits: month, day, two-digit year, hour, minute,
                        // second.
                        name = "vid_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + "." + ext;
                        spath = intent.getData().getPath();
                        destdir = FileDirectories.videoDirectory;
                    } else if (intent.getData().getPath().contains("WhatsApp Documents") && btndocumentvalue) {
                        String inputString = intent.getData().getPath();
                        String ext = inputString.substring(inputString.lastIndexOf(".") + 1);
                        // The stamp is computed once so that every candidate document name shares
                        // it.
                        String currentTime = new SimpleDateFormat("MMddyyHHmmss").format(new Date());
                        String docFileName = "doc_" + currentTime + "." + ext;
                        String pdfFileName = "pdf_" + currentTime + "." + ext;
                        String zipFileName = "zip_" + currentTime + "." + ext;
                        String rarFileName = "rar_" + currentTime + "." + ext;
                        String apkFileName = "apk_" + currentTime + "." + ext;
                        name = "file_" + currentTime + "." + ext;

                        // These substring tests run on the whole path, in the order docx, pdf,
                        // zip, rar, apk; the first hit copies with that prefix and returns.
                        // Example: ".../WhatsApp Documents/notes.pdf" misses "docx" and is copied
                        // as "pdf_<stamp>.pdf".
                        if (intent.getData().getPath().contains("docx")) {
                            copyFileToFolder(context, intent.getData().getPath(), docFileName, FileDirectories.documentsDirectory.getPath());
                            return;
                        }
                        if (intent.getData().getPath().contains("pdf")) {
                            copyFileToFolder(context, intent.getData().getPath(), pdfFileName, FileDirectories.documentsDirectory.getPath());
                            return;
                        }

                        if (intent.getData().getPath().contains("zip")) {
                            copyFileToFolder(context, intent.getData().getPath(), zipFileName, FileDirectories.documentsDirectory.getPath());
                            return;
                        }

                        if (intent.getData().getPath().contains("rar")) {
                            copyFileToFolder(context, intent.getData().getPath(), rarFileName, FileDirectories.documentsDirectory.getPath());
                            return;
                        }

                        if (intent.getData().getPath().contains("apk")) {
                            copyFileToFolder(context, intent.getData().getPath(), apkFileName, FileDirectories.documentsDirectory.getPath());
                            return;
                        }
                        // Documents matching none of the five tests take the "file_" name and the
                        // shared copy below.
                        spath = intent.getData().getPath();
                        destdir = FileDirectories.documentsDirectory;
                    } else if (intent.getData().getPath().contains("WhatsApp Audio") && btnaudiovalue) {
                        String inputString = intent.getData().getPath();
                        String ext = inputString.substring(inputString.lastIndexOf(".") + 1);
                        name = "aud_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + "." + ext;
                        spath = intent.getData().getPath();
                        destdir = FileDirectories.audioDirectory;
                    } else {
                        return;
                    }
                    copyFileToFolder(context, spath, name, destdir.getPath());
                }
            }
        } catch (Exception ignored) {

        }
    }
}
