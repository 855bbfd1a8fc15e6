package com.zenrolio.whatsdeleted.files;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** folderPath/fileName, or, where that name is taken (as by a copy in the same second), the first free one with _1, _2, ... before its extension. */
    public static String freePath(String folderPath, String fileName) {
        String target = folderPath + "/" + fileName;
        for (int n = 1; new File(target).exists(); n++) target = folderPath + "/" + fileName.replaceFirst("\\.", "_" + n + ".");
        return target;
    }
}
