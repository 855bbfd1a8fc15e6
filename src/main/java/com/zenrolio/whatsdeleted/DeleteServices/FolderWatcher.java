/*
 * Watches a WhatsApp Media directory tree and copies voice notes and status files that are moved
 * into it. startWatching walks the tree from rootPath, creates one DirectoryObserver for each
 * directory found at that moment, and starts them all. Each observer passes its events, with the
 * full path, to the outer onEvent. onEvent acts only on MOVED_TO, checks the voice and status
 * switches, and hands the file to copyFileToFolder, which copies it in the background.
 * stopWatching stops and drops all observers so that startWatching can build a fresh set.
 */
package com.zenrolio.whatsdeleted.DeleteServices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;

import com.zenrolio.whatsdeleted.PrivacyActivity;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class FolderWatcher extends FileObserver {
    String rootPath;
    int eventMask;
    /**
     * Null means not watching. startWatching returns early while this is non-null, so repeated
     * calls never create a second set of observers.
     */
    List<DirectoryObserver> subfolderObservers;
    /**
     * This is set only by the (path, Context) constructor; onEvent reads preferences and copies
     * files through it.
     */
    Context context;

    SharedPreferences voicePrefs;
    SharedPreferences statusPrefs;

    public FolderWatcher(String path, int mask) {
        super(path, mask);
        rootPath = path;
        // The mask is kept so every child observer is created with the same mask.
        eventMask = mask;
    }

    public FolderWatcher(String path, Context context) {
        // ALL_EVENTS delivers every event type, although onEvent only acts on MOVED_TO.
        this(path, ALL_EVENTS);
        this.context = context;
    }

    // Watches a single directory and forwards its events with the full path
    class DirectoryObserver extends FileObserver {

        String path;

        public DirectoryObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String name) {
            // The event name is relative to the watched directory, so it is joined to that
            // directory's path before being passed on.
            String newPath = this.path + "/" + name;
            FolderWatcher.this.onEvent(event, newPath);
        }

    }

    @SuppressLint("StaticFieldLeak")
    private void copyFileToFolder(Context context, String sourcePath, String fileName, String folderPath) {
        // While "Hide data from gallery" is on, the copy is not announced to the media scanner.
        final boolean hide = context.getSharedPreferences("btnhidedata", Context.MODE_PRIVATE).getBoolean("checked8", false);
        // Same copy as in the broadcast receiver: it runs on a background AsyncTask, is skipped
        // for the scan when hiding is on, and any failure is only logged.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String target = FileUtils.freePath(folderPath, fileName);
                try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }

                    in.close();
                    out.flush();
                    out.close();

                    if (hide) return null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(Uri.fromFile(new File(target)));
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(target))));
                } catch (FileNotFoundException ex) {
                    Log.e("tag", ex.getMessage());
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void onEvent(int event, String path) {
        switch (event) {
            // MOVED_TO fires when a file is renamed or moved into a watched directory; files
            // written in place raise other events and are ignored.
            case FileObserver.MOVED_TO:
                try {
                    PrivacyActivity.createAppFolders();

                    voicePrefs = context.getSharedPreferences("btnvoice", Context.MODE_PRIVATE);
                    // Both switches default to true.
                    boolean btnvoicevalue = voicePrefs.getBoolean("checked5", true);

                    statusPrefs = context.getSharedPreferences("btnstatus", Context.MODE_PRIVATE);
                    boolean btnstatusvalue = statusPrefs.getBoolean("checked6", true);

                    String name;
                    File destdir;
                    // Voice notes are tested first and are always given the .opus extension;
                    // status files keep the extension of the source.
                    if (path.contains("WhatsApp Voice Notes") && btnvoicevalue) {
                        name = "rec_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + ".opus";
                        destdir = FileDirectories.voiceDirectory;
                    } else if (path.contains(".Statuses") && btnstatusvalue) {
                        String fileExtension = path.substring(path.lastIndexOf(".") + 1);
                        name = "status_" + new SimpleDateFormat("MMddyyHHmmss").format(new Date()) + "." + fileExtension;
                        destdir = FileDirectories.statusDir;
                    } else {
                        // Other paths, and categories that are switched off, are skipped.
                        return;
                    }
                    copyFileToFolder(context, path, name, destdir.getPath());
                } catch (Exception ignored) {

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void startWatching() {
        try {
            if (subfolderObservers != null) return;

            subfolderObservers = new ArrayList<>();

            // Depth-first walk using an explicit stack. The root itself is observed too, since
            // each FileObserver covers only its own directory and not its subdirectories.
            Stack<String> stack = new Stack<>();
            stack.push(rootPath);

            while (!stack.isEmpty()) {
                String parent = stack.pop();
                subfolderObservers.add(new DirectoryObserver(parent, eventMask));
                File[] files = new File(parent).listFiles();
                // listFiles returns null when the entry cannot be listed; such a directory is
                // still observed, but nothing under it is descended into.
                if (null == files) continue;
                for (File f : files) {
                    if (f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                        stack.push(f.getPath());
                    }
                }
            }
            // All observers are created before any is started. A directory created later is not
            // observed until watching is stopped and started again.
            for (DirectoryObserver observer : subfolderObservers) {
                observer.startWatching();
            }

        } catch (Exception ignored) {

        }
    }

    @Override
    public void stopWatching() {

        if (subfolderObservers == null) return;


        for (DirectoryObserver observer : subfolderObservers) {
            observer.stopWatching();
        }

        subfolderObservers.clear();
        // Resetting to null lets the next startWatching build a new set.
        subfolderObservers = null;
    }
}
