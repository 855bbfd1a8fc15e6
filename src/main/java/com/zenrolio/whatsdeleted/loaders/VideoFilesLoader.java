package com.zenrolio.whatsdeleted.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenrolio.whatsdeleted.utils.FileDirectories;
import com.zenrolio.whatsdeleted.utils.FileSharer;
import com.zenrolio.whatsdeleted.utils.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each file found under FileDirectories.videosDir in a MediaFile. AsyncTaskLoader calls
 * loadInBackground on a worker thread.
 */
public class VideoFilesLoader extends AsyncTaskLoader<List<com.zenrolio.whatsdeleted.utils.MediaFile>> {
    FileSharer fileFinder;
    public VideoFilesLoader(Context context) {
        super(context);
    }

    private List<com.zenrolio.whatsdeleted.utils.MediaFile> loadFiles() {
        fileFinder = new FileSharer();
        List<com.zenrolio.whatsdeleted.utils.MediaFile> files = new ArrayList<>();
        List<File> statusFiles = fileFinder.findFiles(FileDirectories.videosDir);
        // A null result from findFiles gives an empty list, so callers never receive null.
        if (statusFiles != null) {
            int size = statusFiles.size();
            for (int i = 0; i < size; i++) {
                files.add(new com.zenrolio.whatsdeleted.utils.MediaFile((statusFiles.get(i).getAbsolutePath())));
            }
        }

        return files;
    }
    @Override
    public List<MediaFile> loadInBackground() {

        return loadFiles();
    }


}
