/*
 * Starts the OneAudience SDK once per call, using the app key read from the string resources of
 * the given context.
 */
package com.calvavik.utils;

import android.content.Context;

import com.oneaudience.sdk.OneAudience;
import com.calvavik.R;

public class OneAudienceSDKManager {

    public static void initializeSDK(Context context) {
        OneAudience.init(context, context.getString(R.string.app_key_one_audience_sdk));
    }
}
