/*
 * Declares static ad entry points for banners, interstitials and skippable videos, each taking the
 * calling Activity. Every method body is empty, so each call returns at once, and no callback
 * passed in is stored or invoked.
 */
package com.calvavik.utils;

import android.app.Activity;

public class AppoDealSDKManager {

    /**
     * Public, non-final and set from the simple class name, so it reads "AppoDealSDKManager"
     * unless reassigned.
     */
    public static String TAG = AppoDealSDKManager.class.getSimpleName();

    /**
     * Callback type taken by initInterstitialAd and initSkippableVideoAd; nothing here calls
     * onAdClosed.
     */
    public interface AppoDealAdsManager {
        public void onAdClosed();
    }

    public static void initializeSDK(Activity ctx, int bannerAdLayoutResId) {

    }// initializeSDK()

    public static void showBannerAd(Activity ctx, int bannerAdLayoutResId) {

    }// showBannerAd()

    public static void initInterstitialAd(Activity ctx,
                                          AppoDealAdsManager appoDealAdsManager) {

    }

    public static void showInterstitialAd(Activity ctx) {

    }

    public static void initSkippableVideoAd(Activity ctx, AppoDealAdsManager skippableVideoAdCallback) {

    }

    public static void showSkippableVideoAd(Activity ctx) {

    }

    public static void resumeAd(Activity ctx) {

    }

    public static void destroyAd() {

    }

}// class AppoDealSDKManager
