package com.zenrolio.whatsdeleted;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivity;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import java.io.File;

/**
 * Troubleshoot screen: takes the user through the onboarding permission steps again. It also holds
 * the checks the launch relies on and creates the app's folders.
 */
public class PrivacyActivity extends StartupScreenActivity {

    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void createAppFolders() {
        for (File dir : new File[]{FileDirectories.imagesDir, FileDirectories.videoDirectory,
                FileDirectories.audioDirectory, FileDirectories.voiceDirectory, FileDirectories.documentsDirectory,
                FileDirectories.statusDir, FileDirectories.userIconsDir}) {
            dir.mkdirs();
        }
    }
}
