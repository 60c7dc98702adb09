/*
 * Deletes the plain files of a folder, by default the speed test's cache folder; the default needs
 * attach to have been called with a context first.
 */
package com.zentebex.dignosis.util;

import android.content.Context;

import com.zentebex.dignosis.config.AppConfig;

import java.io.File;

/**
 * Removes the files that the speed test leaves in its local folder.
 */
public class FileCleaner {

    /**
     * Held as the application context, so no activity is kept alive by it.
     */
    private static Context appContext = null;

    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Deletes the files of the given folder; null means the speed test's folder in the cache.
     */
    public static void clean(String path) {
        if (path == null) {
            // Without attach, clean(null) returns without deleting anything.
            if (appContext == null) {
                return;
            }
            path = appContext.getCacheDir() + AppConfig.SPEED_TEST_PATH;
        }
        // listFiles gives null when the folder is missing or unreadable. Subfolders are skipped,
        // and a failed delete is logged without stopping the loop.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !file.delete()) {
                    Logger.logWarning("FileCleaner", "can't delete " + file);
                }
            }
        }
    }
}
