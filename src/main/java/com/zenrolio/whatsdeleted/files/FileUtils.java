package com.zenrolio.whatsdeleted.files;

import android.content.Context;

public class FileUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
