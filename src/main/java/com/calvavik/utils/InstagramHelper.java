/*
 * Shares one media file with the Instagram app: a package lookup first confirms the app is
 * installed. Then an ACTION_SEND intent, aimed only at that package, carries the file as a
 * FileProvider content URI.
 */
package com.calvavik.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.calvavik.R;

import java.io.File;

public class InstagramHelper {

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * Hands the file to Instagram's app through the FileProvider. Without Instagram installed a
     * Toast says so.
     */
    public static void shareOnInstagram(Activity activity, File file, boolean isVideo) {
        try {
            activity.getPackageManager().getPackageInfo(INSTAGRAM_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(activity, R.string.instagram_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths that
        // provider is configured to share.
        Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(INSTAGRAM_PACKAGE);
        intent.setType(isVideo ? "video/*" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
