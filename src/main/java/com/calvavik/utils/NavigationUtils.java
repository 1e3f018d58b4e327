/*
 * Opens the main screen, passing the consent flag as an intent extra under "consent", then
 * finishes the calling activity so it leaves the back stack.
 */
package com.calvavik.utils;

import android.app.Activity;
import android.content.Intent;

import com.calvavik.MainActivity;

public class NavigationUtils {

    private static final String CONSENT = "consent";

    public static void startMainScreen(Activity activity, Boolean consent) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(CONSENT, consent);
        activity.startActivity(intent);
        activity.finish();
    }
}
