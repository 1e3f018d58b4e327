/*
 * Stores three boolean consent flags in one private preferences file and decides, at startup,
 * whether to send the user to a consent screen or straight to the main screen. checkGDPR asks the
 * consent SDK for a fresh status. If the request location is in the EEA or unknown, it shows the
 * consent entry in the menu, opens GDPRActivity and finishes the calling activity. Otherwise, and
 * also when the update fails, it records consent as accepted, hides the menu entry and opens the
 * main screen. Each getter returns false while its key has never been written.
 */
package com.calvavik.consent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.calvavik.utils.LogService;
import com.calvavik.utils.NavigationUtils;

public class ConsentUtils {

    /**
     * Name of the preferences file that every accessor below opens, so all three keys share one
     * file.
     */
    private static String APPODEAL_SHARED_PREF = "appodeal";
    private static String WAS_APPODEAL_CONSENT_SHOWN = "WAS_APPODEAL_CONSENT_SHOWN";
    private static String APPODEAL_CONSENT = "APPODEAL_CONSENT";
    private static String SHOW_CONSENT_IN_MENU = "SHOW_CONSENT_IN_MENU";

    public static Boolean getIfConsentWasShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(WAS_APPODEAL_CONSENT_SHOWN, false);
    }

    public static void setIfConsentWasShown(Context context, Boolean wasShown) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but the new value is visible to the getters at
        // once.
        prefs.edit().putBoolean(WAS_APPODEAL_CONSENT_SHOWN, wasShown).apply();
    }

    public static Boolean getIfAppodealConsentWasAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(APPODEAL_CONSENT, false);
    }

    public static void setIfAppodealConsentWasAccepted(Context context, Boolean newState) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(APPODEAL_CONSENT, newState).apply();
        // The preference key doubles as the log tag.
        LogService.log(APPODEAL_CONSENT, "State set: " + newState);
    }

    public static Boolean getIfShowConsentInMenu(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(SHOW_CONSENT_IN_MENU, false);
    }

    public static void setToShowConsentInMenu(Context context, Boolean needShow) {
        SharedPreferences prefs = context.getSharedPreferences(APPODEAL_SHARED_PREF, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SHOW_CONSENT_IN_MENU, needShow).apply();
    }

    public static void checkGDPR(final Activity activity) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Read after the update completes, so the location check reflects the response
                // just received.
                ConsentInformation consentInformation = ConsentInformation
                        .getInstance(activity);
                // Unknown locations are treated like the EEA, so they also get the consent screen.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    setToShowConsentInMenu(activity, true);

                    Intent intent = new Intent(activity, GDPRActivity.class);
                    activity.startActivity(intent);
                    // The launching activity is finished, so back from the consent screen does not
                    // return to it.
                    activity.finish();
                } else {
                    startMainScreenWithDefaultConsent(activity);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed update takes the same path as a non-EEA location, so consent ends up
                // stored as accepted.
                startMainScreenWithDefaultConsent(activity);
            }
        });
    }

    /**
     * Both flags are stored before navigation starts, and apply makes them readable right away.
     */
    private static void startMainScreenWithDefaultConsent(Activity activity) {
        setToShowConsentInMenu(activity, false);
        setIfAppodealConsentWasAccepted(activity, true);
        NavigationUtils.startMainScreen(activity, true);
    }

}
