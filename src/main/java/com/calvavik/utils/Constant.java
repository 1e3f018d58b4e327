/*
 * Holds the intent extra keys and ad type numbers, and builds the path of the ffmpeg program
 * inside the app's data directory.
 */
package com.calvavik.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Constant {

    /**
     * A fixed absolute path, separate from the one getProjectDir computes from the running
     * package.
     */
    public static final String PROJECT_DIR = "/data/data/com.calvavik.pro/ffmpeg";
    public static final String EXTRA_VALUE_FIRST_IMAGE = "firstImage";
    public static final String EXTRA_VALUE_ITEM_SIZE = "itemSize";
    public static final String EXTRA_VALUE_IMAGE_COUNT = "imageCount";
    public static final String EXTRA_VALUE_AUDIO = "audio";
    public static final String EXTRA_VALUE_AUDIO_START = "start";
    public static final String EXTRA_VALUE_AUDIO_END = "end";
    public static final String EXTRA_VALUE_AUDIO_PATH = "audioPath";
    public static final String EXTRA_VALUE_NUMBER = "number";
    private static final String FFMPEG_FILE = "ffmpeg";
    private static String TAG = "Constant";
    /**
     * INTERSTITIAL_AD has no initializer, so it is 0. These ad fields are static but not final, so
     * other code can change them.
     */
    public static int NON_SKIPPABLE_VIDEO_AD = 1, BANNER_AD = 2, INTERSTITIAL_AD;

    /**
     * getProjectBasePath ends with "/", so this gives the path of the ffmpeg program in that base
     * path.
     */
    public static String getProjectDir(Context context) {
        return getProjectBasePath(context) + FFMPEG_FILE;
    }

    /**
     * Returns the package's data directory with a trailing slash. If the package lookup fails, it
     * falls back to the files directory, also ending in "/".
     */
    public static String getProjectBasePath(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String packageName = context.getPackageName();
        try {
            final PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info.applicationInfo.dataDir + "/";
        } catch (final PackageManager.NameNotFoundException e) {
            LogService.log(TAG, e.getMessage());
        }
        // fallback location
        return new ContextWrapper(context).getFilesDir().getAbsolutePath() + "/";
    }
}
