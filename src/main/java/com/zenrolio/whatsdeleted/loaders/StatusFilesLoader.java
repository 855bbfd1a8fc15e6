/*
 * Gives a loader manager the list of status files: loadInBackground runs on a worker thread and
 * calls loadFiles, which wraps each file returned by findFiles for statusDir in a MediaFile built
 * from its absolute path.
 */
package com.zenrolio.whatsdeleted.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusFilesLoader extends AsyncTaskLoader<List<MediaFile>> {
    FileSharer fileFinder;
    public StatusFilesLoader(Context context) {
        super(context);
    }

    /**
     * A null result from findFiles yields an empty list, never null; a new FileSharer replaces the
     * field on each load.
     */
    private List<MediaFile> loadFiles() {
        fileFinder = new FileSharer();
        List<MediaFile> files = new ArrayList<>();
        List<File> statusFiles = fileFinder.findFiles(FileDirectories.statusDir);
        if (statusFiles != null) {
            int size = statusFiles.size();
            for (int i = 0; i < size; i++) {
                files.add(new MediaFile(statusFiles.get(i).getAbsolutePath()));
            }
        }

        return files;
    }
    @Override
    public List<MediaFile> loadInBackground() {

        return loadFiles();
    }


}
