/*
 * Robolectric tests for the FileProvider authority that FileSharer builds. A file under the app's
 * folders gets a content URI, which the registered provider resolves back to its type, name and
 * size. A file outside those folders is refused.
 */
package com.zenrolio.whatsdeleted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.zenrolio.whatsdeleted.files.FileDirectories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {
    private Context app;
    private String authority;

    @Before
    public void setUp() {
        TestSupport.useCleanStorage();
        app = RuntimeEnvironment.getApplication();
        // The same authority string that FileSharer.shareFiles builds.
        authority = app.getPackageName() + ".my.package.name.provider";
    }

    @Test
    public void appFolderFileGetsReadableContentUri() throws Exception {
        File clip = TestSupport.write(FileDirectories.videoDirectory, "clip.mp4", "video bytes");
        Uri uri = FileProvider.getUriForFile(app, authority, clip);

        // The Videos folder is reached through the provider path named app_folders.
        assertEquals("content://com.zenrolio.whatsdeleted.my.package.name.provider/app_folders/Videos/clip.mp4",
                uri.toString());
        // The registered provider maps the URI back to the file for the app that receives it.
        assertEquals("video/mp4", app.getContentResolver().getType(uri));
        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("clip.mp4", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(clip.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void fileOutsideAppFoldersIsRefused() throws Exception {
        File outside = TestSupport.write(new File(TestSupport.STORAGE.toFile(), "WhatsApp/Media"), "x.jpg", "x");
        // WhatsApp/Media lies under no configured path, so getUriForFile throws.
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(app, authority, outside));
    }
}
