package com.zenrolio.whatsdeleted.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists, deletes and shares the files of the app's folders. Shared files go out as content URIs
 * of GenericFileProvider.
 */
public class FileSharer {

    /**
     * The entries of dir, or null where the folder can't be listed.
     */
    public List<File> findFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Deletes the file and tells the media scanner, so galleries drop it.
     */
    public void delete(String path, Context context) {
        File file = new File(path);
        if (file.delete()) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    public void shareFiles(ArrayList<String> paths, Context context) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", new File(path)));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("*/*");
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, "Share File"));
    }
}
