/*
 * Reads and writes two boolean flags in the app's private SharedPreferences file, whose name comes
 * from the PREFS string resource. Each method opens that file by name on every call, so getters
 * and setters share state across calls and across classes without holding a reference.
 */
package com.calvavik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper class to get values from sharedPreferences
 * */
public class AppConfig {
    private static String SHARED_PREF_KEY_APP_UPGRADE = "app_upgrade";
    private static String SHARED_PREF_KEY_FIRST_INSTALL = "first_install";

    /**
     * Defaults to false when never written. HelpActivity reads this flag to decide which tutorial
     * page counts as the one being left.
     */
    public static boolean getIfAppWasUpgraded(Context context){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS),
                Context.MODE_PRIVATE);
        return prefs.getBoolean(SHARED_PREF_KEY_APP_UPGRADE,false);
    }

    public static void setIfAppWasUpgraded(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_KEY_APP_UPGRADE, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    /**
     * Defaults to true until a setter stores a value, so a fresh install reads true.
     */
    public static boolean getFirstInstallForShowingHeyThereDialog(Context context){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS),
                Context.MODE_PRIVATE);
        return prefs.getBoolean(SHARED_PREF_KEY_FIRST_INSTALL, true);
    }

    public static void setFirstInstallForShowingHeyThereDialog(Context context, boolean value){
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_KEY_FIRST_INSTALL, value);
        editor.apply();
    }
}
