package com.calvavik.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner scan one file, so a saved picture or video shows up in other apps' media
 * queries. Uses the static MediaScannerConnection.scanFile, which connects, scans and disconnects
 * by itself.
 */
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
