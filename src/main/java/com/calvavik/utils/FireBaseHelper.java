package com.calvavik.utils;

import android.os.Bundle;

import com.calvavik.App;

/**
 * Utility class to send the firebase log event
 */

public final class FireBaseHelper {

    private FireBaseHelper() {
        // No instance
    }

    /**
     * Logs the event with no parameters through the application instance.
     */
    public static void sendLogEvent(String eventName) {
        App.getInstance().getFireBase().logEvent(eventName, new Bundle());
    }
}
