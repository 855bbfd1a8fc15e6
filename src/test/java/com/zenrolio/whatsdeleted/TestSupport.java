package com.zenrolio.whatsdeleted;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Shared set-up for the Robolectric tests. */
public final class TestSupport {
    /** One external storage root for all tests, since FileDirectories fixes its folders when first used. */
    public static final Path STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

    private TestSupport() {
    }

    /** Points external storage at an empty STORAGE; call before the app touches a folder. */
    public static void useCleanStorage() {
        deleteTree(STORAGE.toFile());
        STORAGE.toFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
    }

    /** Runs the main looper until the condition holds or 10 s pass; AsyncTasks run on real threads. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Writes text into dir/name, making dir first. */
    public static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
