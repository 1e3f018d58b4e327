/*
 * Empties the app's data directory, taken as the parent of the cache directory, while keeping its
 * "lib" entry. deleteDir removes folders depth-first.
 */
package com.calvavik.utils;

import android.content.Context;

import java.io.File;

public class ClearApplicationDataManager {

    public static void clearApplicationData(Context context) {
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                }
            }
        }
    }

    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                // The first child that cannot be deleted stops the walk, leaving the rest in
                // place.
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
