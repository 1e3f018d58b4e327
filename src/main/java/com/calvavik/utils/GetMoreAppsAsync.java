/*
 * Loads a list of app entries for a "more apps" screen off the UI thread and hands it to a
 * listener on the UI thread. onPreExecute optionally shows an indeterminate progress dialog.
 * doInBackground chooses a plist address from Constants.STORE, downloads it with readFile and
 * turns each dictionary in its "apps" array into an App through getValueForKey. When the download
 * gives empty text it falls back to one hard-coded entry chosen by AppConfig. onPostExecute
 * dismisses the dialog and passes the list on; the dialog exists only when showLoading was true,
 * which is why that flag guards every use of it.
 */
package com.calvavik.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calvavik.AppConfig;
import com.calvavik.R;
import com.calvavik.plistparser.App;
import com.calvavik.plistparser.Array;
import com.calvavik.plistparser.Dict;
import com.calvavik.plistparser.MyString;
import com.calvavik.plistparser.PList;
import com.calvavik.plistparser.PListObject;
import com.calvavik.plistparser.PListXMLHandler;
import com.calvavik.plistparser.PListXMLParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

/**
 * Takes no input, reports no progress, and produces the list that onPostExecute receives.
 */
public class GetMoreAppsAsync extends AsyncTask<Void, Void, ArrayList<App>> {
    private static final String TAG = GetMoreAppsAsync.class.getSimpleName();

    /**
     * Created in onPreExecute only when showLoading is true, and stays null otherwise.
     */
    private ProgressDialog dialog;
    /**
     * Used on the UI thread for the dialog and its message, and on the worker thread for
     * AppConfig.
     */
    private Context context;
    private boolean showLoading;
    /**
     * May be null, in which case the finished list is dropped.
     */
    private MoreAppsDataListener moreAppsDataListener;

    @Override
    protected void onPreExecute() {
        if (showLoading) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setMessage(context.getString(R.string.alert_please_wait));
            dialog.show();
        }
        super.onPreExecute();
    }

    public GetMoreAppsAsync(Context context, boolean showLoading, MoreAppsDataListener moreAppsDataListener) {
        this.context = context;
        this.showLoading = showLoading;
        this.moreAppsDataListener = moreAppsDataListener;
    }

    @Override
    protected ArrayList<App> doInBackground(Void... params) {
        PListXMLParser parser = new PListXMLParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);

        // The empty string marks a failed or empty download for the check further down, because
        // readFile returns "" on any error.
        String xml = "";
        // Returned as is, so callers get an empty list rather than null when the plist holds no
        // apps.
        ArrayList<App> moreAppsList = new ArrayList<App>();

        // Store: 0 = Google Play, 1 = Amazon, anything else = Samsung
        if (Constants.STORE == 0) {
            // readFile blocks, which is acceptable here because doInBackground runs on a worker
            // thread.
            xml = readFile(Constants.MORE_APPS_BASE_URL + "MoreAppsList_Android.plist");
        } else if (Constants.STORE == 1) {
            xml = readFile(Constants.MORE_APPS_BASE_URL + "MoreAppsList_Amazon.plist");
        } else {
            // For any other store value nothing is downloaded, and the list always holds exactly
            // this one entry.
            App app = new App();
            app.setName("Vidstich PRO");
            app.setUrl("samsungapps://ProductDetail/com.calvavik.pro");
            app.setImage("http://moreapps.example/config/VS_Icon_Pro_114.png");
            app.setDesc("Video & Picture Frame Collages");
            moreAppsList.add(app);

            return moreAppsList;
        }

        // Reached only for store values 0 and 1, when the request threw or returned no lines.
        if (xml.equals("")) {
            App app = new App();
            // The two fallback entries differ in name, link and icon, and the choice depends only
            // on the stored upgrade flag.
            if (AppConfig.getIfAppWasUpgraded(context)) {
                app.setName("Vidstich Free");
                if (Constants.STORE == 0) {
                    app.setUrl("market://details?id=com.calvavik.pro");
                } else if (Constants.STORE == 1) {
                    app.setUrl("http://www.amazon.com/gp/mas/dl/android?p=com.calvavik.pro");
                } else {
                    app.setUrl("samsungapps://ProductDetail/com.calvavik.pro");
                }
                app.setImage("http://moreapps.example/config/VS_Icon_Free_128.png");
                app.setDesc("Video & Picture Frame Collages");
                moreAppsList.add(app);
            } else {
                app.setName("Vidstich PRO");
                if (Constants.STORE == 0) {
                    app.setUrl("market://details?id=com.calvavik.pro");
                } else if (Constants.STORE == 1) {
                    app.setUrl("http://www.amazon.com/gp/mas/dl/android?p=com.calvavik.pro");
                } else {
                    app.setUrl("http://apps.samsung.com/venus/topApps/topAppsDetail.as?COUNTRY_CODE=ROU&&productId=000000872974");
                }
                app.setImage("http://moreapps.example/config/VS_Icon_Pro_114.png");
                app.setDesc("Video & Picture Frame Collages");
                moreAppsList.add(app);
            }
        } else {
            // The parser reports into the handler set above, so the parsed tree is read back from
            // that handler.
            parser.parse(xml);
            PList plist = ((PListXMLHandler) parser.getHandler()).getPlist();
            // A null plist leaves the list empty.
            if (plist != null) {
                // The root must be a Dict and must hold an "apps" array, otherwise the cast or the
                // size call below throws.
                Dict rootDict = (Dict) plist.getRootElement();
                Array appsArray = rootDict.getConfigurationArray("apps");
                // Each array element becomes one App, and a key missing from an element becomes ""
                // instead of failing. For example, an element with only name and url gives an App
                // whose image and description are "".
                for (int i = 0; i < appsArray.size(); i++) {
                    App app = new App();

                    // name
                    app.setName(getValueForKey("name", appsArray, i));

                    // url
                    app.setUrl(getValueForKey("url", appsArray, i));

                    // icon
                    app.setImage(getValueForKey("icon", appsArray, i));

                    // desc
                    // The description is read from the plist key "subtitle".
                    app.setDesc(getValueForKey("subtitle", appsArray, i));

                    moreAppsList.add(app);
                    LogService.log(TAG, app.toString());
                }
            }
        }

        return moreAppsList;
    }

    /**
     * Returns the string stored under key in the dictionary at index, or "" when that element is
     * null or the key is absent. A non-Dict element makes the cast throw.
     */
    private String getValueForKey(String key, Array array, int index) {
        PListObject arrayObject = array.get(index);

        if (arrayObject != null) {
            Dict obj = (Dict) arrayObject;
            MyString string = obj.getConfiguration(key);
            if (string != null) {
                return string.getValue();
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(ArrayList<App> result) {
        // showLoading is tested first so that a null dialog is never dereferenced when loading was
        // disabled.
        if (showLoading && dialog.isShowing()) dialog.dismiss();

        // The listener runs on the UI thread and receives the list built in doInBackground, which
        // can be empty.
        if (moreAppsDataListener != null) {
            moreAppsDataListener.onAppDataDownloaded(result);
        }

        super.onPostExecute(result);
    }

    /**
     * Line breaks are lost because readLine strips them. Any error is printed, and the method
     * returns "", dropping what was read so far.
     */
    private String readFile(String myURL) {
        String res = "";

        try {
            URL url = new URL(myURL);
            // try-with-resources closes the reader and the underlying stream even when readLine
            // throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    url.openStream()))) {
                String inputline;
                while ((inputline = reader.readLine()) != null) {
                    // Lines are joined directly, so "<a>" and "<b>" on two lines become "<a><b>",
                    // which the XML parser still accepts.
                    res += inputline;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            res = "";
        }
        return res;
    }

    /**
     * Implemented by the screen that shows the list; it is called at most once per task, after the
     * dialog is dismissed.
     */
    public interface MoreAppsDataListener {
        void onAppDataDownloaded(ArrayList<App> apps);
    }
}
