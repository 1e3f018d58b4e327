/*
 * Adapts a list of plist App entries to a list view. getView fills one row per position, reusing a
 * recycled row when it is given one, and passes the icon url to BitmapManagerMoreApps with a size
 * of 150 by 150. The tap handler starts a view intent for the entry's url.
 */
package com.calvavik.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvavik.R;
import com.calvavik.plistparser.App;
import com.calvavik.utils.BitmapManagerMoreApps;
import com.calvavik.utils.LogService;

import java.util.ArrayList;

/**
 * One row per app: icon, name and description. A tap on a row opens the app's url.
 */
public class MoreAppsAdapter extends BaseAdapter {

    protected static final String TAG = MoreAppsAdapter.class.getSimpleName();
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<App> apps = new ArrayList<App>();
    private BitmapManagerMoreApps manager;

    public MoreAppsAdapter(Activity activity) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        manager = new BitmapManagerMoreApps(activity);
    }

    /**
     * The list is kept as given, not copied, and nothing here refreshes the view. getCount reads
     * it directly, so a null list fails there.
     */
    public void setApps(ArrayList<App> apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled row. A recycled row keeps its old
        // views, and every value below is set again over them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_apps_item, parent, false);
        }
        final App app = apps.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.more_apps_item_name);
        TextView desc = (TextView) convertView.findViewById(R.id.more_apps_item_desc);
        ImageView icon = (ImageView) convertView.findViewById(R.id.more_apps_item_icon);

        name.setText(app.getName());
        desc.setText(app.getDesc());
        // The loader shows a fetched icon only while the view's tag still names its url.
        icon.setTag(app.getImage());
        manager.displayImage(app.getImage(), icon, 150, 150);

        // A new listener replaces the recycled row's old one, so a tap opens the url of the entry
        // now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LogService.log(TAG, "onClick url : " + app.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(app.getUrl()));
                    activity.startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.more_apps_no_activity, Toast.LENGTH_LONG).show();
                }
            }
        });
        return convertView;
    }

}
