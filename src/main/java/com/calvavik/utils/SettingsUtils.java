/*
 * Reads and writes a single premium boolean in the private shared preferences file whose name
 * comes from the PREFS string resource.
 */
package com.calvavik.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvavik.R;

public class SettingsUtils {

    public static String PRO_VERSION_SAMSUNG_APP_URL = "http://apps.samsung.com/venus/topApps/topAppsDetail.as?productId=000000872974";

    private static String SHARED_PREF_KEY_PREMIUM = "premium";

    public static boolean getPremium(Context context) {
        boolean premium = false;
        // A null context yields false, the same answer as an unset key.
        if (context != null) {
            SharedPreferences p = context.getSharedPreferences(context.getString(R.string.PREFS), Context.MODE_PRIVATE);
            premium = p.getBoolean(SHARED_PREF_KEY_PREMIUM, false);
        }
        return premium;
    }

    public static void setPremium(Context context, boolean premium) {
        // A null context stores nothing.
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.PREFS), Context.MODE_PRIVATE).edit();
            editor.putBoolean(SHARED_PREF_KEY_PREMIUM, premium);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new value for the next getPremium.
            editor.apply();
        }
    }

}
