/*
 * Shows a list of other apps. The adapter starts empty and is filled, then redrawn, when the
 * background task delivers the downloaded app list through its listener.
 */
package com.calvavik;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.calvavik.adapter.MoreAppsAdapter;
import com.calvavik.utils.GetMoreAppsAsync;

import java.util.ArrayList;

public class MoreAppsActivity extends Activity {
	private MoreAppsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps_layout);
		new FlurryAgent.Builder()
		.withLogEnabled(false)
		.build(this, "YOUR_FLURRY_API_KEY");	
	
		ListView moreAppsList = (ListView) findViewById(R.id.moreAppsList);
		adapter = new MoreAppsAdapter(this);
		moreAppsList.setAdapter(adapter);
		
		try {
			// Runs on the thread pool rather than the serial executor. Any throwable while
			// creating or starting the task is printed, and the list then stays empty.
			new GetMoreAppsAsync(this, true, new GetMoreAppsAsync.MoreAppsDataListener() {
				
				@Override
				public void onAppDataDownloaded(ArrayList<com.calvavik.plistparser.App> apps) {
					adapter.setApps(apps);
					adapter.notifyDataSetChanged();
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
