/*
 * Opens the tweet composer with fixed text and an image file exposed through the app's
 * FileProvider authority. A null activity does nothing.
 */
package com.calvavik.utils;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.calvavik.R;

import java.io.File;

public class TwitterShareUtil {

    public static void share(Activity activity, File f) {
        if (activity != null) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for that authority.
            Uri tweetImage = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), f);
            new TweetComposer.Builder(activity)
                    .text("Check out my #Calvavik!")
                    .image(tweetImage)
                    .show();
        }
    }
}
