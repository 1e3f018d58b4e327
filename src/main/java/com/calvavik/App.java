package com.calvavik;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application. It keeps its own instance for code without a Context (FireBaseHelper) and
 * starts the Facebook SDK and Firebase.
 */
public class App extends Application {

    private static App instance;

    private FirebaseAnalytics firebaseAnalytics;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Firebase's own init provider does this on a device; an app already initialised is
        // returned as it is.
        FirebaseApp.initializeApp(this);
    }

    /**
     * The analytics instance is created on first use.
     */
    public FirebaseAnalytics getFireBase() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return firebaseAnalytics;
    }
}
