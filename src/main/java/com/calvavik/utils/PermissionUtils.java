/*
 * Helpers for storage permissions: request codes and permission names for callers, a check of the
 * current grant through ContextCompat, and routing of a request result to a listener's granted or
 * denied callback.
 */
package com.calvavik.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static final int REQUEST_CODE_READ_STORAGE_PERMISSION = 160;
    public static final int REQUEST_CODE_WRITE_STORAGE_PERMISSION = 161;

    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Walks the parallel arrays from a permission result and returns the grant of the first
     * matching name. A permission absent from the array counts as denied; for example, asking for
     * write against {read} with {GRANTED} gives false.
     */
    private static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
            if (permission.equals(permissions[permissionIndex])) {
                return grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Exactly one of the two callbacks runs on each call, so the listener must be non-null.
     */
    public static void handlePermissionResult(String[] permissions, int[] grantResults,
                                              String permission, PermissionListener listener) {
        if (isPermissionGranted(permissions, grantResults, permission)) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public interface PermissionListener {
        void onPermissionGranted();
        void onPermissionDenied();
    }

}
