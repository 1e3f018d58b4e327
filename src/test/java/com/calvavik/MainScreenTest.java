/*
 * Drives the main activity under Robolectric on a 360×640 dp xxhdpi screen and checks its
 * navigation. Each test starts from a freshly set-up MainActivity and reaches pages either through
 * drawer rows or by calling the activity's page methods. assertPage checks the fragment in
 * content_frame together with the action bar title. Since Robolectric draws no frames, each step
 * that moves the drawer or fragments is followed by idle(). After a recreation, main must be
 * reassigned before idle(), because drawer() looks the view up on main.
 */
package com.calvavik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calvavik.consent.ConsentUtils;
import com.calvavik.consent.GDPRActivity;
import com.calvavik.fragment.AudioCutterFragment;
import com.calvavik.fragment.BorderFragment;
import com.calvavik.fragment.FinishFragment;
import com.calvavik.fragment.FrameFragment;
import com.calvavik.fragment.HomeFragment;
import com.calvavik.fragment.SettingsFragment;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.Utils;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 and 11: the main screen's drawer, pages, Back order and page restore, and the settings
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainScreenTest {

    /**
     * The Robolectric application, the same one TestSupport hands out, so the preferences and
     * cache files read here are the ones the activity writes.
     */
    private final Context context = TestSupport.context();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // drawer and the first page exist before any test step.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
    }

    @Test
    public void drawerListsMenuAndMoreAppsAndOpensEachPage() throws Exception {
        assertPage(HomeFragment.class, R.string.frames);
        ListView list = main.findViewById(R.id.settingsList);
        String[] menu = main.getResources().getStringArray(R.array.menus);
        JSONArray apps = Utils.getMoreAppsData(context);
        // The drawer adapter holds the menu entries followed by one row per more-apps entry; with
        // five menu entries and two apps it would count seven.
        assertEquals(menu.length + apps.length(), list.getAdapter().getCount());

        Class<?>[] pages = {HomeFragment.class, FrameFragment.class, BorderFragment.class, FinishFragment.class, SettingsFragment.class};
        int[] titles = {R.string.frames, R.string.select, R.string.borders, R.string.finish, R.string.settings};
        // Walks from the last entry down, so the first click (Settings) moves away from the Home
        // page shown at start, and the loop ends back on Home.
        for (int i = pages.length - 1; i >= 0; i--) {
            openDrawer();
            // The child index stands for the adapter position here because the list is not
            // scrolled.
            View row = list.getChildAt(i);
            assertEquals(menu[i], ((TextView) row.findViewById(R.id.textSetting)).getText().toString());
            list.performItemClick(row, i, i);
            idle();
            // Picking a page must also close the drawer; the idle() before this gives the close
            // its frames.
            assertFalse(drawer().isDrawerOpen(Gravity.START));
            assertPage(pages[i], titles[i]);
        }

        // A more-apps row shows the app's name and opens its link.
        openDrawer();
        // The first more-apps row sits right after the menu entries, at index menu.length.
        View appRow = list.getChildAt(menu.length);
        assertEquals(apps.getJSONObject(0).getString("name"), ((TextView) appRow.findViewById(R.id.textSetting)).getText().toString());
        appRow.performClick();
        // getNextStartedActivity pops the oldest started intent not yet read, so this is the one
        // the row click started.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(apps.getJSONObject(0).getString("url"), link.getDataString());
    }

    @Test
    public void backClosesDrawerThenCutterThenReturnsHomeThenLeaves() throws Exception {
        openDrawer();
        ListView list = main.findViewById(R.id.settingsList);
        // Row 1 opens FrameFragment, the page the Back steps below must return to.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        // A three-second file made by ffmpeg and registered with the media shadows, so the cutter
        // sees a 3000 ms duration.
        File audio = TestSupport.makeAudio(new File(context.getCacheDir(), "song.mp3"), 3);
        main.showAudioCutterFragment(audio.getPath(), -1, -1);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("audio") instanceof AudioCutterFragment);
        openDrawer();

        // The first Back only closes the open drawer and leaves the cutter in place.
        main.onBackPressed();
        idle();
        assertFalse(drawer().isDrawerOpen(Gravity.START));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("audio"));
        // The second Back removes the cutter and leaves FrameFragment showing.
        main.onBackPressed();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("audio"));
        assertPage(FrameFragment.class, R.string.select);
        // From a page other than Home, Back goes to Home instead of leaving.
        main.onBackPressed();
        idle();
        assertPage(HomeFragment.class, R.string.frames);
        assertFalse(main.isFinishing());
        // Back finishes the activity only from Home; isFinishing turns true at once, so no idle()
        // is needed.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageIsRestoredAfterRecreation() throws Exception {
        main.BordersPage();
        idle();
        // recreate() destroys the activity and rebuilds it from its saved state; the new instance
        // must be fetched before idle(), which goes through main.
        controller.recreate();
        main = controller.get();
        idle();
        assertPage(BorderFragment.class, R.string.borders);

        // The editor's work and the shared JPGs outlive a recreation; leaving the screen clears them.
        TestSupport.installFfmpeg();
        main.SelectedFramePage(0);
        idle();
        main.findViewById(R.id.frame_editor_photo).performClick();
        // Item 1 of the photo dialog starts an activity for result, whose intent is answered with
        // RESULT_OK and the Uri of a 160×120 image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = TestSupport.makeImage(new File(context.getCacheDir(), "photo.png"), 160, 120);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        // A file written by Utils.writeToFile, which must survive the recreation below and be gone
        // once the screen is left.
        File shared = Utils.writeToFile(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        controller.recreate();
        main = controller.get();
        idle();
        assertPage(FrameFragment.class, R.string.select);
        assertTrue(shared.exists());
        FramesLayout frame = (FramesLayout) ((ViewGroup) main.findViewById(R.id.frame_editor_holder)).getChildAt(0);
        // The first frame's bitmap path in the rebuilt editor still names an existing file, so the
        // imported photo outlived the old instance.
        assertTrue(new File(frame.getFrames().get(0).getBitmapUri()).exists());

        // The consent screen opened from the drawer is not opened again by a recreation.
        ConsentUtils.setToShowConsentInMenu(context, true);
        controller.recreate();
        main = controller.get();
        idle();
        ListView list = main.findViewById(R.id.settingsList);
        openDrawer();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        list.performItemClick(list.getChildAt(5), 5, 5);
        assertEquals(GDPRActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ConsentUtils.setIfConsentWasShown(context, true); // answered
        controller.recreate();
        main = controller.get();
        idle();
        // This recreation starts no activity, so the consent screen is not opened a second time.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ConsentUtils.getIfConsentWasShown(context));

        main.finish();
        // Taking the activity through to destroy after finish() is what clears the stored data and
        // deletes the shared file.
        controller.pause().stop().destroy();
        assertEquals("", Utils.getDatas(context));
        assertFalse(shared.exists());
    }

    @Test
    public void settingsRowsStartTheirIntents() throws Exception {
        main.SettingsPage();
        idle();
        ListView rows = main.findViewById(R.id.settings);
        // Eight rows: four view links (the last of them the store page for this package), a mail
        // chooser, more apps, a share chooser and help.
        assertEquals(8, rows.getAdapter().getCount());
        String store = "market://details?id=" + context.getPackageName();
        String[] views = {"https://www.facebook.com/ExampleStudio", "https://twitter.com/ExampleStudio",
                "https://instagram.com/examplestudio", store};
        Intent[] started = new Intent[8];
        for (int i = 0; i < 8; i++) {
            rows.performItemClick(rows.getChildAt(i), i, i);
            started[i] = shadowOf(main).getNextStartedActivity();
        }
        for (int i = 0; i < views.length; i++) {
            assertEquals(Intent.ACTION_VIEW, started[i].getAction());
            assertEquals(views[i], started[i].getDataString());
        }
        // Row 4 starts a chooser that carries the send intent in EXTRA_INTENT.
        Intent mail = started[4].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, started[4].getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(context.getString(R.string.contact_us_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Name: Calvavik\nApp Version: 2.1.4\n"));
        assertEquals(MoreAppsActivity.class.getName(), started[5].getComponent().getClassName());
        Intent share = started[6].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Calvavik"));
        assertEquals(HelpActivity.class.getName(), started[7].getComponent().getClassName());
    }

    private void openDrawer() {
        // The action bar's home button, as the user taps it.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    private void assertPage(Class<?> page, int title) {
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(page, shown.getClass());
        assertTrue(shown.isVisible());
        assertEquals(main.getString(title), main.getActionBar().getTitle().toString());
    }

    /**
     * One second of frames. Robolectric draws nothing by itself, so the drawer's slide (which
     * moves on in computeScroll at each drawn frame) is moved on here.
     */
    private void idle() {
        // 60 steps of 16 ms advance the clock by 960 ms; computeScroll after each step moves the
        // drawer's slide on as a drawn frame would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer().computeScroll();
        }
    }
}
