package com.calvavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.calvavik.App;
import com.calvavik.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Stored settings (the R.string.PREFS preferences file), storage paths, temporary files and the
 * more-apps data.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Folder for the app's temporary media copies, under external storage/Calvavik.
     */
    public static final String FILE_TYPE_TEMP = "Temp";

    private static final String APP_FOLDER = "Calvavik";
    private static final String JPGS_FOLDER = "jpgs";
    private static final String ERROR_LOG_FILE = "error_log.txt";
    private static final String MORE_APPS_FILE = "moreapps.json";

    private static final String SHARED_PREF_KEY_DATAS = "datas";
    private static final String SHARED_PREF_KEY_FIRST_USE = "first_use";
    private static final String SHARED_PREF_KEY_FRAME_WIDTH = "frame_width";
    private static final String SHARED_PREF_KEY_RATE = "rate";
    private static final String SHARED_PREF_KEY_GET_INSTA_LIKED = "GetInstaLiked";
    private static final String SHARED_PREF_KEY_SHOW_INTERSTITIAL = "show_interstitial_appodeal_ads";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.PREFS), Context.MODE_PRIVATE);
    }

    /**
     * The saved state of the frame being edited, as JSON; "" when there is none.
     */
    public static String getDatas(Context context) {
        return getPrefs(context).getString(SHARED_PREF_KEY_DATAS, "");
    }

    public static void setDatas(Context context, String datas) {
        getPrefs(context).edit().putString(SHARED_PREF_KEY_DATAS, datas).apply();
    }

    /**
     * True until setFirstUse stores false.
     */
    public static boolean getFirstUse(Context context) {
        return getPrefs(context).getBoolean(SHARED_PREF_KEY_FIRST_USE, true);
    }

    public static void setFirstUse(Context context, boolean firstUse) {
        getPrefs(context).edit().putBoolean(SHARED_PREF_KEY_FIRST_USE, firstUse).apply();
    }

    /**
     * The frame size the editor stored, or -1 when none was stored.
     */
    public static int getFrameWidth(Context context) {
        return getPrefs(context).getInt(SHARED_PREF_KEY_FRAME_WIDTH, -1);
    }

    public static void setFrameWidth(Context context, int frameWidth) {
        getPrefs(context).edit().putInt(SHARED_PREF_KEY_FRAME_WIDTH, frameWidth).apply();
    }

    /**
     * Whether the user went to rate the app (unlocks rate-type-0 frames).
     */
    public static boolean getRate(Context context) {
        return getPrefs(context).getBoolean(SHARED_PREF_KEY_RATE, false);
    }

    public static void setRate(Context context) {
        getPrefs(context).edit().putBoolean(SHARED_PREF_KEY_RATE, true).apply();
    }

    /**
     * Whether the first more-apps app was seen installed (unlocks rate-type-1 frames).
     */
    public static boolean getGetInstaLiked(Context context) {
        return getPrefs(context).getBoolean(SHARED_PREF_KEY_GET_INSTA_LIKED, false);
    }

    public static void setGetInstaLiked(Context context) {
        getPrefs(context).edit().putBoolean(SHARED_PREF_KEY_GET_INSTA_LIKED, true).apply();
    }

    /**
     * Whether the next ad is an interstitial (true) or a skippable video (false); they take turns,
     * starting with an interstitial.
     */
    public static boolean getToShowInterstitialAppoDealAds(Context context) {
        return getPrefs(context).getBoolean(SHARED_PREF_KEY_SHOW_INTERSTITIAL, true);
    }

    public static void setToShowInterstitialAppoDealAds(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHARED_PREF_KEY_SHOW_INTERSTITIAL, show).apply();
    }

    /**
     * Returns external storage/Calvavik/type, creating it when missing, without a trailing
     * separator.
     */
    public static String getStoragePathForSavingFiles(String type, Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER + File.separator + type);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath();
    }

    private static File getJpgsFolder() {
        File folder = new File(getStoragePathForSavingFiles(FILE_TYPE_TEMP, App.getInstance()), JPGS_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Writes the bitmap as a JPEG into the temporary JPEG folder. Returns null for a null bitmap or
     * when the write fails.
     */
    public static File writeToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(getJpgsFolder(), "image_" + System.currentTimeMillis() + ".jpg");
        BitmapUtil.writeFile(bitmap, file);
        return file.length() > 0 ? file : null;
    }

    /**
     * Deletes the JPEGs writeToFile wrote.
     */
    public static void deleteAllJPGS() {
        File[] files = getJpgsFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Writes the log text into the app's cache folder, which the FileProvider shares.
     */
    public static File writeErrorLogToFile(StringBuilder text) throws IOException {
        File file = new File(App.getInstance().getCacheDir(), ERROR_LOG_FILE);
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(text.toString());
        } finally {
            writer.close();
        }
        return file;
    }

    /**
     * Decodes a local image file, sampled down toward reqWidth by reqHeight.
     */
    public static Bitmap getBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapUtil.getScale(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The more-apps list shipped in the assets: entries {name, icon, url}. An unreadable file gives
     * an empty text, which fails as a JSONException.
     */
    public static JSONArray getMoreAppsData(Context context) throws JSONException {
        StringBuilder json = new StringBuilder();
        try {
            InputStream in = context.getAssets().open(MORE_APPS_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            LogService.log(TAG, "getMoreAppsData: " + e);
        }
        return new JSONArray(json.toString());
    }

    /**
     * Whether the app of the first more-apps entry (the id parameter of its url) is installed.
     */
    public static boolean isGetInstaLikesInstalled(Context context) {
        try {
            String url = getMoreAppsData(context).getJSONObject(0).getString("url");
            String packageName = Uri.parse(url).getQueryParameter("id");
            if (packageName == null) {
                return false;
            }
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (JSONException e) {
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
