package com.zenrolio.whatsdeleted.files;

/**
 * One file shown in a media tab, by its path.
 */
public class MediaFile {
    private final String path;

    public MediaFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
