package com.calvavik.utils;

public class Constants {

    /**
     * The store this build is for: 0 = Google Play, 1 = Amazon, 2 = Samsung. It picks the prefix in
     * store_url.
     */
    public static final int STORE = 0;

    /**
     * Store link prefixes, indexed by STORE; the package name is appended.
     */
    public static final String[] store_url = new String[]{
            "market://details?id=",
            "http://www.amazon.com/gp/mas/dl/android?p=",
            "samsungapps://ProductDetail/"
    };

    /**
     * Share text; it ends in the store link prefix, so callers append the package name.
     */
    public static final String facebook_share_message = "Check out my #Calvavik! Get the app: " + store_url[STORE];

    /**
     * Base address of the more-apps lists (the plist files).
     */
    public static String MORE_APPS_BASE_URL = "https://moreapps.example/config/";
}
