/*
 * Tests MainActivity's home gallery. It pages the frames of assets/proframes.txt across a
 * ViewPager of grid fragments, opens the editor when a thumbnail is tapped, and unlocks a frame
 * either through a store review (rate type 0) or by installing a listed app (rate type 1). setUp
 * parses the asset separately into blocks split on blank lines, each a header line followed by
 * part lines. UI counts, thumbnails and the Frames parser are checked against these blocks. The
 * helpers turn an overall frame id into a page and a grid child, with perPage taken from the first
 * page's grid count.
 */
package com.calvavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvavik.fragment.FrameFragment;
import com.calvavik.frames.Frame;
import com.calvavik.frames.FramePart;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the gallery of assets/proframes.txt, tap to the editor, and both ways to unlock a frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GalleryTest {

    /** The asset's frames as the test reads them: each a header line and its part lines. */
    private List<String[]> blocks;
    /**
     * The controller is kept rather than the activity, so activity() returns the new instance
     * after the rate unlock recreates the screen.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Static and not cleared by a new activity, so it is reset before each test.
        MainActivity.lastFrameSelected = -1;
        try (InputStream in = TestSupport.context().getAssets().open("proframes.txt")) {
            blocks = new ArrayList<>();
            // Trimmed so a trailing blank line adds no empty block; lines are split on \n only.
            for (String block : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\n\n")) {
                blocks.add(block.split("\n"));
            }
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void gallery_pagesTheAssetsFrames_andTapOpensTheEditor() {
        ViewPager pager = home().getView().findViewById(R.id.viewPager);
        RadioGroup indicator = home().getView().findViewById(R.id.radioGroup1);
        int perPage = grid(0).getCount();
        int pages = pager.getAdapter().getCount();
        assertTrue("this screen shows the asset on more than one page", pages > 1);
        // Pages by ceiling division. For example, 20 frames at 9 per page give (20 + 8) / 9 = 3
        // pages.
        assertEquals((blocks.size() + perPage - 1) / perPage, pages);
        assertEquals(pages, indicator.getChildCount());
        // The last page holds the remainder: 20 - 9 * 2 = 2 frames in that example.
        assertEquals(blocks.size() - perPage * (pages - 1), grid(pages - 1).getCount());

        // Each thumbnail is the asset's frame at its overall index, with one cell per part line.
        GridView first = grid(0);
        for (int i = 0; i < first.getChildCount(); i++) {
            // Only children laid out are checked. Each one's first child holds one view per part
            // line, which is the block length minus the header.
            assertEquals(blocks.get(i).length - 1, ((RelativeLayout) ((FramesLayout) first.getChildAt(i)).getChildAt(0)).getChildCount());
        }

        // Set with the default animation and then idled, so the page change reaches the
        // indicator's listener.
        pager.setCurrentItem(1);
        idle();
        assertTrue("swiping moves the indicator", ((RadioButton) indicator.getChildAt(1)).isChecked());

        // The first frame of the last page is the overall frame perPage * (pages - 1).
        int id = perPage * (pages - 1);
        tap(id);
        FrameFragment editor = (FrameFragment) activity().getSupportFragmentManager().findFragmentByTag("frame");
        assertNotNull("the Select page is showing", editor);
        assertTrue(editor.isVisible());
        // The editor receives the overall index, not the position within its page.
        assertEquals(id, editor.getArguments().getInt("frameID"));
        assertEquals(id, MainActivity.lastFrameSelected);
    }

    @Test
    public void rateTypeZero_promptsForTheStore_andUnlocksAfterTheResult() {
        int id = lockedFrame(Frame.RATE_REVIEW);
        assertTrue(thumb(id).isWithRate());
        tap(id);
        // A locked frame opens no editor; it asks first.
        assertNull(activity().getSupportFragmentManager().findFragmentByTag("frame"));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity().getString(R.string.rate_unlock_message), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult store = shadowOf(activity()).getNextStartedActivityForResult();
        // The store is opened for result with request code 12, on the market details page of this
        // app.
        assertEquals(12, store.requestCode);
        assertEquals("market://details?id=" + activity().getPackageName(), store.intent.getDataString());

        // Back from the store: a thank-you dialog whose OK recreates the screen with the frame open.
        shadowOf(activity()).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity().getString(R.string.alert_thank_you_rate), shadowOf(thanks).getMessage().toString());
        Activity before = activity();
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The activity is compared by identity, and the new one must show the frame unlocked and
        // open it on tap.
        assertTrue("recreated", activity() != before);
        assertFalse(thumb(id).isWithRate());
        tap(id);
        assertEquals(id, MainActivity.lastFrameSelected);
    }

    @Test
    public void rateTypeOne_promptsToDownloadTheFirstMoreApp_andUnlocksOnceItIsInstalled() throws Exception {
        int id = lockedFrame(Frame.RATE_GET_INSTALIKES);
        tap(id);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt names the first entry of the more-apps data.
        String app = Utils.getMoreAppsData(activity()).getJSONObject(0).getString("name");
        assertEquals(activity().getString(R.string.download) + " " + app + " " + activity().getString(R.string.to_unlock_text),
                shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult store = shadowOf(activity()).getNextStartedActivityForResult();
        // Request code 13 separates this return from the review's 12.
        assertEquals(13, store.requestCode);
        assertEquals("market://details?id=com.example.instalikes", store.intent.getDataString());

        // Back without installing: still locked.
        shadowOf(activity()).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(thumb(id).isWithRate());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.instalikes";
        // The same CANCELED return, now with the package installed in the shadow package manager,
        // unlocks the frame and stores the flag.
        shadowOf(activity().getPackageManager()).installPackage(installed);
        shadowOf(activity()).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(Utils.getGetInstaLiked(activity()));
        assertFalse(thumb(id).isWithRate());
        tap(id);
        assertEquals(id, MainActivity.lastFrameSelected);
    }

    /** Frames' rules, on the shipped asset: ids are indexes, part lines give start and start + size. */
    @Test
    public void frames_parseHeadersAndParts() {
        // Loaded twice on purpose: the count must still equal the number of blocks.
        Frames.newInstance(activity());
        Frames frames = Frames.newInstance(activity());
        assertEquals("a second load does not add the frames again", blocks.size(), frames.getFramesCount());
        for (int i = 0; i < blocks.size(); i++) {
            Frame frame = frames.getFrameWithId(i);
            // The header is rebuilt from the parsed frame: width, height and the rate flag, plus
            // the rate type only when the flag is true.
            String header = frame.getWidth() + " " + frame.getHeight() + " " + frame.isWithRate() + (frame.isWithRate() ? " " + frame.getRateType() : "");
            assertEquals(blocks.get(i)[0], header);
            assertEquals(i, frame.getFrame_id());
            assertEquals(blocks.get(i).length - 1, frame.getParts().size());
        }
        // "66 0;34 100": from (66, 0) to (100, 100).
        FramePart part = frames.getFrameWithId(3).getParts().get(2);
        assertEquals(new Point(66, 0), part.getStart());
        assertEquals(new Point(100, 100), part.getEnd());
    }

    private MainActivity activity() {
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment home() {
        return activity().getSupportFragmentManager().findFragmentByTag("home");
    }

    /** The grid of a gallery page, brought on screen. */
    private GridView grid(int page) {
        ViewPager pager = home().getView().findViewById(R.id.viewPager);
        // Set without animation so the page is current at once after idling.
        pager.setCurrentItem(page, false);
        idle();
        for (Fragment f : home().getChildFragmentManager().getFragments()) {
            // The pager may hold page fragments without a view, so only the one with the right
            // "number" and a view counts.
            if (f.getArguments().getInt("number") == page && f.getView() != null) {
                return (GridView) f.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    private FramesLayout thumb(int id) {
        int perPage = grid(0).getCount();
        // Page id / perPage, with the child index taken relative to the first visible position.
        // For example, at 9 per page id 11 is child 2 of page 1.
        GridView grid = grid(id / perPage);
        return (FramesLayout) grid.getChildAt(id % perPage - grid.getFirstVisiblePosition());
    }

    private void tap(int id) {
        FramesLayout thumb = thumb(id);
        GridView grid = (GridView) thumb.getParent();
        // The position is read from the grid, so the click carries the same position the adapter
        // uses.
        int position = grid.getPositionForView(thumb);
        grid.performItemClick(thumb, position, position);
        idle();
    }

    /** The first frame of the asset locked with this rate type. */
    private int lockedFrame(int rateType) {
        for (int i = 0; i < blocks.size(); i++) {
            // Matches the header's trailing " true <rateType>" field, as the frames test rebuilds
            // it.
            if (blocks.get(i)[0].endsWith(" true " + rateType)) {
                return i;
            }
        }
        throw new AssertionError("the asset has no frame of rate type " + rateType);
    }
}
