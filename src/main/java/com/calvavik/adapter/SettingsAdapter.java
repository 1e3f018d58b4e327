/*
 * Lists the settings entries and then, when showGetInsta is set, one row per app read from the
 * more-apps JSON. Settings rows come from setting_item with an icon and a label. App rows use
 * get_insta_layout, load their icon through BitmapManagerMoreApps and open the app's url when
 * tapped. getCount and getView share one layout of positions, so the app at position p is JSON
 * entry p minus the number of settings.
 */
package com.calvavik.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calvavik.R;
import com.calvavik.utils.BitmapManagerMoreApps;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsAdapter extends BaseAdapter {

    protected static final String TAG = SettingsAdapter.class.getSimpleName();
    private String[] settings;
    private LayoutInflater inflater;
    private int[] icons;
    private boolean needToShowDivider = true;
    private JSONArray moreApps;
    private BitmapManagerMoreApps manager;
    private Context context;
    private boolean showGetInsta;

    public SettingsAdapter(Context context, String[] settings, TypedArray iconsRes, boolean showGetInsta) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.settings = settings;
        // Resource ids are copied out before recycle so the TypedArray can be released at once.
        // Entries without a resource become 0, and icons[i] pairs with settings[i].
        icons = new int[iconsRes.length()];
        for (int i = 0; i < iconsRes.length(); i++) {
            icons[i] = iconsRes.getResourceId(i, 0);
        }
        iconsRes.recycle();

        this.context = context;
        this.showGetInsta = showGetInsta;
        LogService.log(TAG, "showGetInsta : " + showGetInsta);

        // App data and the image loader are set up only for the app section. A JSON error leaves
        // moreApps null, which getCount treats as no apps.
        if (this.showGetInsta) {
            try {
                moreApps = Utils.getMoreAppsData(context);
                manager = new BitmapManagerMoreApps(context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        LogService.log(TAG, "moreApps : " + moreApps);
        int count;
        // With 4 settings and 3 apps the count is 7: rows 0 to 3 are settings and rows 4 to 6 are
        // apps.
        if (showGetInsta) {
            count = settings.length + (moreApps != null ? moreApps.length() : 0);
        } else {
            count = settings.length;
        }
        LogService.log(TAG, "count : " + count);
        return count;
    }

    @Override
    public Object getItem(int position) {
        return settings[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        if (position < settings.length) {
            // Rows are inflated fresh on every call, so no view state carries over between
            // positions.
            row = inflater.inflate(R.layout.setting_item, parent, false);
            TextView textSetting = (TextView) row.findViewById(R.id.textSetting);
            ImageView imageSetting = (ImageView) row.findViewById(R.id.imageSetting);
            imageSetting.setImageResource(icons[position]);
            textSetting.setText(settings[position]);
        } else {
            row = inflater.inflate(R.layout.get_insta_layout, parent, false);

            // The apps heading appears only on the first app row.
            if (position == settings.length) {
                row.findViewById(R.id.apps_text).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.apps_text).setVisibility(View.GONE);
            }

            if (moreApps != null && moreApps.length() > 0) {
                try {
                    // Index into the app array: position 5 with 4 settings gives app 1.
                    final JSONObject app = moreApps.getJSONObject(position - settings.length);
                    LinearLayout layout = (LinearLayout) row.findViewById(R.id.get_insta_layout);
                    TextView textSetting = (TextView) row.findViewById(R.id.textSetting);
                    ImageView imageSetting = (ImageView) row.findViewById(R.id.imageSetting);

                    textSetting.setText(app.getString("name"));
                    imageSetting.setTag(app.getString("icon"));
                    manager.displayImage(app.getString("icon"), imageSetting, 150, 150);

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String rateUrl = app.getString("url");
                                LogService.log(TAG, "onClick rateUrl : " + rateUrl);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(rateUrl));
                                // The tap is logged as an analytics event named after the app
                                // before the view intent starts.
                                FlurryAgent.logEvent(app.getString("name") + " BUTTON CLICK");
                                context.startActivity(intent);
                            } catch (Throwable e) {
                                e.printStackTrace();
                                Toast.makeText(context,
                                        "No activity was find to handle this event!", Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        View divider = row.findViewById(R.id.settings_item_divider);
        if (divider != null) {
            // The last row never gets a divider, and showItemsDivider(false) hides it on every
            // row.
            if (needToShowDivider)
                divider.setVisibility(position == getCount() - 1 ? View.GONE
                        : View.VISIBLE);
            else
                divider.setVisibility(View.GONE);
        }
        return row;
    }

    public void showItemsDivider(boolean show) {
        // Affects only rows built after the call.
        needToShowDivider = show;
    }

}
