/*
 * Robolectric tests that drive MainActivity through its drawer, dialogs and a result intent, and
 * also build FramesLayout and BitmapManager directly. setUp gives each test a fresh resumed
 * activity after resetting the static last-selected frame and installing ffmpeg. After every UI
 * action idle drains the main looper, so posted work has finished before the asserts. The
 * BitmapManager test checks worked sizes for a 400 × 300 image in a 200 × 200 cell, through show,
 * which records what setBounds and the listener receive.
 */
package com.calvavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvavik.frames.Frame;
import com.calvavik.frames.FramePart;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.BitmapManager;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (border width and colour of the selected frame, kept across pages) and BitmapManager's sizing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BordersTest {

    /** Drawer rows (R.array.menus). */
    private static final int DRAWER_BORDERS = 2;
    /**
     * Opened only to leave the borders page, so the test can check what is shown on returning.
     */
    private static final int DRAWER_SETTINGS = 4;

    /**
     * Holds the generated images; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The field is static and outlives an activity, so it is reset here to keep one test's
        // frame choice from reaching the next.
        MainActivity.lastFrameSelected = -1;
        TestSupport.installFfmpeg();
        // setup runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void borders_widthAndColourChangeTheFrame_andComeBackAfterLeaving() throws Exception {
        // A two-cell frame, its first (left) cell filled with a photo from the gallery, in the editor.
        MainActivity activity = controller.get();
        activity.SelectedFramePage(1);
        idle();
        activity.findViewById(R.id.frame_editor_photo).performClick();
        idle();
        // Item 1 of the photo dialog starts the gallery pick for a result, which the next lines
        // take and answer.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        File photo = TestSupport.makeImage(tmp.newFile("photo.png"), 400, 300);
        // Answers the pick as a gallery would, with the file URI of a 400 × 300 PNG.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        drawer(DRAWER_BORDERS);
        SeekBar bar = activity.findViewById(R.id.seekBarWidth);
        // The width bar runs 0 to 15; the drag past its right end must stop at 15.
        assertEquals(15, bar.getMax());
        drag(bar);
        assertEquals(15, bar.getProgress());
        activity.findViewById(R.id.colorPicker).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPicker picker = dialog.findViewById(R.id.picker);
        picker.setColor(0xFF2060C0);
        // The colour is read back, so the checks compare against what the picker itself reports.
        int colour = picker.getColor();
        // A colour other than white makes the drawn-pixel checks below depend on the choice.
        assertNotEquals(Color.WHITE, colour);
        dialog.findViewById(R.id.colorPickerOk).performClick();
        idle();
        assertEquals(15, frame(activity).getBorderWidth());
        assertEquals(colour, frame(activity).getBorderColor());

        // Leaving for settings and returning checks that width and colour stay on the frame and
        // reappear on the bar.
        drawer(DRAWER_SETTINGS);
        drawer(DRAWER_BORDERS);
        FramesLayout frame = frame(activity);
        assertEquals(15, ((SeekBar) activity.findViewById(R.id.seekBarWidth)).getProgress());
        assertEquals(15, frame.getBorderWidth());
        assertEquals(colour, frame.getBorderColor());
        // Drawn: a 15 % border in the chosen colour around the photo.
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(shot));
        // Width/10 lies within the border and width/4 past it, over the photo.
        assertEquals(colour, shot.getPixel(frame.getWidth() / 10, frame.getHeight() / 2));
        assertNotEquals(colour, shot.getPixel(frame.getWidth() / 4, frame.getHeight() / 2));

        // A newly chosen frame starts at 2, whatever the bar showed before.
        activity.SelectedFramePage(0);
        idle();
        drawer(DRAWER_BORDERS);
        // Page 0 picks a different frame, whose width starts over at 2.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarWidth)).getProgress());
    }

    @Test
    public void borders_colourKeepsEachHoleInsideTheFrame() {
        // At 800 px the 60 % cell starts at 320 and rounds up to 481 wide, one pixel past the edge.
        Frame frame = new Frame();
        frame.setWidth(100);
        frame.setHeight(100);
        frame.addPart(new FramePart(0, 0, 40, 100));
        frame.addPart(new FramePart(40, 0, 60, 100));
        // Built directly at 800 × 800, without the activity's editor.
        FramesLayout layout = new FramesLayout(controller.get(), frame, false, -1, false, 800, 800, null, true, null);
        layout.setBorderColor(Color.RED);
        Bitmap background = ((BitmapDrawable) layout.getChildAt(0).getBackground()).getBitmap();
        // 0 is fully transparent: the last column before the right edge must still be a hole after
        // the colour is applied.
        assertEquals(0, background.getPixel(799, 400));
    }

    @Test
    public void borders_withoutFrame_saySo_andDisableTheControls() {
        // setUp reset the last-selected frame, so the borders page opens with no frame.
        MainActivity activity = controller.get();
        drawer(DRAWER_BORDERS);
        LinearLayout holder = activity.findViewById(R.id.frameHolder);
        // The holder's first child is then a TextView with the message, not a FramesLayout.
        assertEquals(activity.getString(R.string.no_frame_selected), ((TextView) holder.getChildAt(0)).getText().toString());
        assertFalse(activity.findViewById(R.id.seekBarWidth).isEnabled());
        assertFalse(activity.findViewById(R.id.colorPicker).isEnabled());
    }

    @Test
    public void bitmapManager_coversTheCell_orRestoresTheSavedSizeAndPlace() throws Exception {
        String image = TestSupport.makeImage(tmp.newFile("image.png"), 400, 300).getPath();
        BitmapManager manager = new BitmapManager(TestSupport.context());
        ImageView view = new ImageView(TestSupport.context());

        // Nothing saved: 400 x 300 just covers a 200 x 200 cell at 267 x 200, centred.
        int[] bounds = show(manager, image, view, -1, -1, -1, -1, 0);
        // Cover size 267 × 200 (400 × 200 / 300 rounded up); left margin (200 − 267) / 2 truncates
        // to −33, top (200 − 200) / 2 = 0.
        assertLayout(view, 267, 200, 0, -33);
        // Lowest margins 200 − 267 = −67 and 0, zoom caps 3 × 267 = 801 and 3 × 200 = 600; slot 4
        // shows one listener call.
        assertArrayEquals(new int[]{-67, 0, 801, 600, 1}, bounds);

        // Saved size and margins are used as they are.
        bounds = show(manager, image, view, -40, -30, 300, 250, 0);
        assertLayout(view, 300, 250, -40, -30);
        // The saved 300 × 250 covers the cell, so it is used: lowest margins −100 and −50. The
        // zoom caps still come from the cover size, 801 × 600.
        assertArrayEquals(new int[]{-100, -50, 801, 600, 1}, bounds);

        // Turned by 90: a 300 x 400 picture; a saved size too small for the cell grows to cover it.
        bounds = show(manager, image, view, -1, -1, 150, 200, 90);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // Saved 150 × 200 is narrower than the cell, so it grows to 200 × 267 (200 × 200 / 150
        // rounded up); top (200 − 267) / 2 = −33.
        assertLayout(view, 200, 267, -33, 0);
        // Cover for 300 × 400 is 200 × 267, giving caps 600 and 801 and lowest margins 0 and −67.
        assertArrayEquals(new int[]{0, -67, 600, 801, 1}, bounds);

        // An empty uri clears the cell.
        bounds = show(manager, "", view, -1, -1, -1, -1, 0);
        // The view still holds a BitmapDrawable, whose bitmap is null; setBounds is not called, so
        // slots 0–3 stay 0.
        assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        assertEquals(1, bounds[4]);
    }

    /** Shows uri in a 200 x 200 cell; returns what setBounds got and how often the listener ran. */
    private static int[] show(BitmapManager manager, String uri, ImageView view, int top, int left, int width, int height, int rotation) {
        // Slots 0–3 take setBounds' arguments in order and slot 4 counts listener calls; an array
        // lets the lambdas write to it.
        int[] got = new int[5];
        // 1080 × 1920 is the screen size passed for decode sampling.
        manager.displayImage(uri, view, 1080, 1920, top, left, 200, 200, (l, t, w, h) -> {
            got[0] = l;
            got[1] = t;
            got[2] = w;
            got[3] = h;
        }, width, height, rotation, TestSupport.context(), () -> got[4]++);
        return got;
    }

    private static void assertLayout(ImageView view, int width, int height, int top, int left) {
        // displayImage sets FrameLayout.LayoutParams, so the cast holds after any call that showed
        // an image.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[]{width, height, top, left}, new int[]{lp.width, lp.height, lp.topMargin, lp.leftMargin});
    }

    private static void idle() {
        // Runs every task queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawer(int row) {
        ListView list = controller.get().findViewById(R.id.settingsList);
        // Passing the adapter's view for the row fires the list's item-click listener as a tap
        // would, without the row being on screen.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private static FramesLayout frame(Activity activity) {
        // Only valid once a frame is selected; without one, child 0 is the message TextView.
        return (FramesLayout) ((LinearLayout) activity.findViewById(R.id.frameHolder)).getChildAt(0);
    }

    /** A finger drag along the whole bar, left to right. */
    private static void drag(SeekBar bar) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Starts 1 px from the left end; the move and the up go 20 px past the right end, so the
        // bar clamps to its maximum.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() + 20, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() + 20, y, 0));
        idle();
    }
}
