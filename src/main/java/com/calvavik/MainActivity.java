/*
 * Runs the editing flow as one activity that puts a single page fragment at a time into the
 * content frame: home, frame selection, borders, finish and settings. The consent screen opens as
 * a separate activity. A drawer list maps positions 0 to 5 onto the page methods. Each page method
 * replaces the fragment only when current_page differs from its page, then records the new page.
 * current_page and the static lastFrameSelected are saved with the instance state and read back in
 * onCreate to reopen the same page. An audio cutter fragment can sit in its own container; the
 * home, borders, finish and settings switches remove it first, and a back press closes it before
 * leaving a page.
 */
package com.calvavik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;
import com.sbstrm.appirater.Appirater;
import com.calvavik.adapter.SettingsAdapter;
import com.calvavik.billing.BillingActivity;
import com.calvavik.consent.ConsentUtils;
import com.calvavik.consent.GDPRActivity;
import com.calvavik.fragment.AudioCutterFragment;
import com.calvavik.fragment.BorderFragment;
import com.calvavik.fragment.FinishFragment;
import com.calvavik.fragment.FrameFragment;
import com.calvavik.fragment.GridFragment;
import com.calvavik.fragment.HomeFragment;
import com.calvavik.fragment.SettingsFragment;
import com.calvavik.utils.AppoDealSDKManager;
import com.calvavik.utils.BitmapManager;
import com.calvavik.utils.Constants;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;
import com.calvavik.utils.sharelisteners.IShareListener;

import java.util.ArrayList;

public class MainActivity extends BillingActivity implements IShareListener {
	private static final String TAG = MainActivity.class.getSimpleName(); 

	/**
	 * Page ids live in current_page and in the saved bundle. They are numbered apart from the
	 * drawer positions, which run 0 to 5.
	 */
	private static final int HOME_PAGE = 1;
	private static final int SELECTED_FRAME_PAGE = 2;
	private static final int BORDERS_PAGE = 3;
	private static final int FINISH_PAGE = 4;
	private static final int SETTINGS_PAGE = 5;
	private static final int CONSENT_PAGE = 6;
	public static final int VIDEO_CUT_PAGE = 0x20A5;

	/**
	 * Static, so it outlives this activity instance; -1 means no frame has been chosen. A frame
	 * page opened with a real id sets it, and the borders and finish pages receive it as their
	 * frameID argument.
	 */
	public static int lastFrameSelected = -1;
	public static ArrayList<String> copyOfOriginalMediaFilesList = new ArrayList<String>();


	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private HomeFragment homeFragment;
	private FrameFragment frameFragment;
	private BorderFragment borderFragment;
	private FinishFragment finishFragment;
	private SettingsFragment settingsFragment;

	/**
	 * Starts at 0, which matches no page, so the first page method called always performs its
	 * transaction.
	 */
	private int current_page;
	private BitmapManager manager;

	/**
	 * Set true as soon as showAudioCutterFragment is called, before its delayed transaction runs,
	 * so a back press during the 300 ms wait already treats the cutter as shown.
	 */
	private boolean isAudioCutterShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		new FlurryAgent.Builder()
		.withLogEnabled(false)
		.build(this, "YOUR_FLURRY_API_KEY");	

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(android.R.color.transparent);

		// The theme-aware getDrawable overload exists only from API 21, so older devices use the
		// single-argument form.
		Drawable background;
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			background = getResources().getDrawable(R.drawable.menu_bg,getTheme());
		}else{
			background = getResources().getDrawable(R.drawable.menu_bg);
		}
		getActionBar().setBackgroundDrawable(background);
		setManager(new BitmapManager(getApplicationContext()));

		//drawer settings ...
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView settingsList = (ListView) findViewById(R.id.settingsList);

		// One flag picks both the label array and the icon array, so the two arrays must stay in
		// step. Click position 5 assumes the consent entry is the sixth label.
		boolean showConsentInMenu = ConsentUtils.getIfShowConsentInMenu(this);

		int arrayResId = showConsentInMenu ? R.array.menus_with_consent : R.array.menus; 
		int drawablesResId = showConsentInMenu ? R.array.menu_icons_with_consent : R.array.menu_icons;

		SettingsAdapter adapter = new SettingsAdapter(this, getResources().getStringArray(arrayResId), 
				getResources().obtainTypedArray(drawablesResId), true);
		adapter.showItemsDivider(false);
		settingsList.setAdapter(adapter);

		mDrawerLayout.setScrimColor(Color.TRANSPARENT);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.home_screen, R.string.home_screen) {
			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
			}
			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
			}
		};
		
		// The built-in drawer indicator is turned off and replaced by a custom up icon. Opening
		// and closing the drawer are then handled by hand in onOptionsItemSelected.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.setHomeAsUpIndicator(R.drawable.nav_bar_drawer_extended);
		mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LogService.log("mDrawerToggle setToolbarNavigationClickListener", "click");
			}
		});
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions 0 to 5 map to the home, frame, borders, finish, settings and consent
				// pages. The frame entry passes -1 so the last chosen frame is reopened. The
				// drawer closes after every tap, including a position with no case.
				switch (position) {
				case 0:
					HomePage();
					break;
				case 1:
					SelectedFramePage(-1);
					break;
				case 2:
					BordersPage();
					break;
				case 3:
					FinishPage();
					break;
				case 4:
					SettingsPage();
					break;
				case 5:
					startConsentPage();
					break;
				}
				mDrawerLayout.closeDrawers();
			}
		});

		// Because current_page still holds 0 here, the matching page method always runs and
		// installs its own fragment over whatever the system restored.
		if (savedInstanceState != null) {
			// This local shadows the field; the field is set by the page method called below. A
			// saved 0 or any unknown value matches no case, so no page is shown and current_page
			// stays 0.
			int current_page = savedInstanceState.getInt("current_page");
			lastFrameSelected = savedInstanceState.getInt("frame_id");
			LogService.log("current_page", current_page + "");
			switch (current_page) {
			case HOME_PAGE:
				HomePage();
				break;
			case SELECTED_FRAME_PAGE:
				// -1 reopens lastFrameSelected with its saved content, as the drawer's Select does.
				SelectedFramePage(-1);
				break;
			case BORDERS_PAGE:
				BordersPage();
				break;
			case FINISH_PAGE:
				FinishPage();
				break;
			case SETTINGS_PAGE:
				SettingsPage();
				break;
			case CONSENT_PAGE:
				// The consent screen was already opened; the restored fragment stays shown.
				this.current_page = CONSENT_PAGE;
				break;
			}
		} else {
			HomePage();
		}

		LinearLayout addview = (LinearLayout) findViewById(R.id.addview);
		// Premium or upgraded installs hide the banner. Otherwise the banner is shown only for
		// store values 0 and 2; for any other store the container keeps its layout visibility.
		if (mIsPremium || AppConfig.getIfAppWasUpgraded(this)) {
			addview.setVisibility(View.GONE);
		} else {
			if (Constants.STORE == 0 || Constants.STORE == 2) {
				addview.setVisibility(View.VISIBLE);
				AppoDealSDKManager.showBannerAd(this, R.id.appodealBannerView);
			}
		}

		// When Utils.isGetInstaLikesInstalled reports true, the liked flag is recorded on every
		// launch, just as after a GET_INSTA_UNLOCK result.
		if (Utils.isGetInstaLikesInstalled(this)) {
			Utils.setGetInstaLiked(getBaseContext());
		}
	}

	/**
	 * Marks consent as not yet shown and keeps the consent entry in the menu, then opens the
	 * consent activity. Since CONSENT_PAGE matches no fragment page, the next page chosen is
	 * always replaced, even the one still on screen.
	 */
	private void startConsentPage() {
		current_page = CONSENT_PAGE;

		ConsentUtils.setIfConsentWasShown(this, false);
		ConsentUtils.setToShowConsentInMenu(this, true);

		startActivity(new Intent(this, GDPRActivity.class));
	}

	public boolean isPremium() {
		return mIsPremium;
	}

	/**
	 * Only hides the banner; a non-premium result never shows it again here.
	 */
	@Override
	protected void updateUI() {
		if (isPremium()) {
			LinearLayout addview = (LinearLayout) findViewById(R.id.addview);
			addview.setVisibility(View.GONE);
		}
		super.updateUI();
	}

	/**
	 * Back closes the drawer first. Off the home page it next closes the audio cutter if shown, or
	 * else returns home. Only on the home page does it fall through to the default behaviour. The
	 * cutter is only considered when not on the home page.
	 */
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		} else if (current_page != HOME_PAGE){
			if (isAudioCutterShown) {
				hideAudioCutterFragment(-1, -1, "");
			} else {
				HomePage();
			}
		} else {
			super.onBackPressed();
		}	
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the indicator match a drawer that came back open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	} 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With the indicator disabled the toggle does not consume the home item, so the else
		// branch opens or closes the drawer itself.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
				mDrawerLayout.closeDrawer(Gravity.START);
			} else {
				mDrawerLayout.openDrawer(Gravity.START);
			}

		}
		// Reached even after the drawer was toggled here.
		return super.onOptionsItemSelected(item);
	} 

	public void onResume() {
		super.onResume();
		AppoDealSDKManager.resumeAd(this);
	}

	public void onPause() { 
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Only a finishing destroy clears the data and the JPGs. A recreation (configuration
		// change or the recreate() calls after RATE_UNLOCK and GET_INSTA_UNLOCK) keeps them for the
		// restored page.
		if (isFinishing()) {
			Utils.setDatas(getApplicationContext(), ""); 
			Utils.deleteAllJPGS();
		}
		AppoDealSDKManager.destroyAd();

		super.onDestroy();
	}

	public void showAd() { 
	}
	
	/**
	 * The fragment gets audioPath, start and end through its arguments. Its transaction is posted
	 * 300 ms later on the drawer view's queue and committed allowing state loss. It goes into its
	 * own audio_cutter container under the tag "audio", which hideAudioCutterFragment looks up.
	 */
	public void showAudioCutterFragment(final String audioPath, final long start, final long end) {
		isAudioCutterShown = true;
		
		mDrawerLayout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				AudioCutterFragment audioCutterFragment = new AudioCutterFragment();
				Bundle bundle = new Bundle();
				bundle.putString("audioPath", audioPath);
				bundle.putLong("start", start);
				bundle.putLong("end", end);
				
				audioCutterFragment.setArguments(bundle);
				
				transaction.setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle);
				transaction.replace(R.id.audio_cutter, audioCutterFragment, "audio").commitAllowingStateLoss();
			}
		}, 300);
	}
	
	/**
	 * frameFragment receives the section even when no "audio" fragment is attached. Back and page
	 * switches pass -1, -1 and an empty path.
	 */
	public void hideAudioCutterFragment(long start, long end, String audioPath) {
		isAudioCutterShown = false;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		if (frameFragment != null) {
			frameFragment.setAudioSection(start, end, audioPath);
		}
		
		transaction.setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle);
		
		Fragment audioFragment = getSupportFragmentManager().findFragmentByTag("audio");
		if (audioFragment != null) {
			transaction.remove(audioFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void shareVideoOnFacebook(ShareVideoContent shareVideoContent) {
		new ShareDialog(this).show(shareVideoContent);
	}

	@Override
	public void shareImageOnFacebook(SharePhotoContent sharePhotoContent) {
		new ShareDialog(this).show(sharePhotoContent);
	}

	public void showRateMeDialogs() {
		// Constants.STORE indexes store_url, so it must stay within that array's bounds.
		Appirater.appLaunched(this, Constants.store_url[Constants.STORE]);
	}

	/**
	 * The first visit adds a new HomeFragment without animation. Later visits reuse the same
	 * instance with the grow and shrink animations.
	 */
	public void HomePage() {
		if (current_page != HOME_PAGE) {
			if (isAudioCutterShown) {
				hideAudioCutterFragment(-1, -1, "");
			}
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
			} else {
				transaction.setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle);
			}
			transaction.replace(R.id.content_frame, homeFragment, "home").commitAllowingStateLoss();
			getActionBar().setTitle(R.string.frames);

			current_page = HOME_PAGE;
		}
	}

	/**
	 * Example: picking frame 7 stores 7 in lastFrameSelected, clears saved data and passes frameID
	 * 7. The drawer's -1 passes the stored value, which is still -1 if no frame was ever chosen.
	 * Any exception from setting arguments or committing is printed and leaves current_page
	 * unchanged, so a later call tries again.
	 */
	public void SelectedFramePage(int frame_id) {
		if (current_page != SELECTED_FRAME_PAGE) {
			if (frameFragment == null)
				frameFragment = new FrameFragment();
			Bundle args = new Bundle();

			if (frame_id != -1) {
				args.putInt("frameID", frame_id);
				lastFrameSelected = frame_id;
				// A newly chosen frame starts empty; the drawer's Select keeps the saved content.
				Utils.setDatas(this, "");
			} else
				args.putInt("frameID", lastFrameSelected);

			try {
				frameFragment.setArguments(args);
				getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle).replace(R.id.content_frame, frameFragment, "frame").commitAllowingStateLoss();
				getActionBar().setTitle(R.string.select);

				current_page = SELECTED_FRAME_PAGE;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Borders and finish always pass lastFrameSelected as frameID, -1 when nothing was chosen.
	 */
	public void BordersPage() {
		if (current_page != BORDERS_PAGE) {
			if (borderFragment == null)
				borderFragment = new BorderFragment();
			if (isAudioCutterShown) {
				hideAudioCutterFragment(-1, -1, "");
			}
			Bundle args = new Bundle();
			args.putInt("frameID", lastFrameSelected);
			borderFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle).replace(R.id.content_frame, borderFragment, "border").commitAllowingStateLoss();
			getActionBar().setTitle(R.string.borders);

			current_page = BORDERS_PAGE;
		}
	}

	public void FinishPage() {
		if (current_page != FINISH_PAGE) {
			if (finishFragment == null) {
				// Created once through newInstance with this activity. After that,
				// onActivityResult forwards every result to it.
				finishFragment = FinishFragment.newInstance(this);
			}
			if (isAudioCutterShown) {
				hideAudioCutterFragment(-1, -1, "");
			}

			Bundle args = new Bundle();
			args.putInt("frameID", lastFrameSelected);
			finishFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle).replace(R.id.content_frame, finishFragment, "finish").commitAllowingStateLoss();
			getActionBar().setTitle(R.string.finish);

			current_page = FINISH_PAGE;
		}
	}

	/**
	 * Settings gets no arguments and keeps one reused instance.
	 */
	public void SettingsPage() {
		if (current_page != SETTINGS_PAGE) {
			if (settingsFragment == null)
				settingsFragment = new SettingsFragment();
			if (isAudioCutterShown) {
				hideAudioCutterFragment(-1, -1, "");
			}
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.grow_from_middle, R.anim.shrink_to_middle).replace(R.id.content_frame, settingsFragment, "settings").commitAllowingStateLoss();
			getActionBar().setTitle(R.string.settings);

			current_page = SETTINGS_PAGE;
		}
	}

	public BitmapManager getManager() {
		return manager;
	}

	public void setManager(BitmapManager manager) {
		this.manager = manager;
	}

	/**
	 * Every result goes to the finish page first, whatever the request code, if that page exists.
	 * RATE_UNLOCK records the rating and recreates only when OK is pressed; the dialog is
	 * cancelable, so dismissing it another way skips the recreate. GET_INSTA_UNLOCK recreates at
	 * once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (finishFragment != null) {
			finishFragment.onActivityResult(requestCode, resultCode, data);
		}
		switch (requestCode) {
		case GridFragment.RATE_UNLOCK:
			Utils.setRate(getBaseContext());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alert_thank_you_rate));
			builder.setCancelable(true);
			builder.setPositiveButton(
				getString(R.string.message_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (dialog != null) {
							dialog.dismiss();
						}
						recreate();
					}
				});
			builder.create().show();

			break;
		case GridFragment.GET_INSTA_UNLOCK:
			if (Utils.isGetInstaLikesInstalled(this)) {
				Utils.setGetInstaLiked(getBaseContext());
			}
			recreate();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// lastFrameSelected is static yet still saved, because a new process starts it again at
		// -1.
		outState.putInt("current_page", current_page);
		outState.putInt("frame_id", lastFrameSelected);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop.
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
