/*
 * Robolectric tests drive MainActivity's Select page: they open the four-cell frame from the
 * gallery grid, fill cells through the media buttons with simulated picker results, and check what
 * the cells and their FramesLayout hold after moving between drawer pages. start() builds a fresh
 * activity for each test, after resetting the static lastFrameSelected and installing ffmpeg. The
 * helpers pick, cut and cutResult answer in the order the activity asks: first the button click,
 * then an optional chooser item, then the ACTION_GET_CONTENT result, and for videos the
 * VideoCutActivity result after that. Each helper idles the main looper so that posted work has
 * run before anything is asserted.
 */
package com.calvavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.calvavik.frames.FrameView;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6, the frame editor (Select page): media into the cells of a 4-cell frame through the app's
 * own pickers and the video cutter, kept across Borders and Finish, and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FrameEditorTest {

    /**
     * FOUR_CELLS is a position in the gallery grid; the first test asserts that this frame has 4
     * cells. The other four are row positions in the settingsList drawer, passed to drawer() as
     * both position and id.
     */
    private static final int FOUR_CELLS = 5, HOME = 0, SELECT = 1, BORDERS = 2, FINISH = 3;

    private MainActivity main;
    /**
     * The app's external files dir, where each test writes the media it feeds to the pickers.
     */
    private File dir;

    @Before
    public void start() throws Exception {
        // This field is static, so building a new activity does not clear it; resetting it keeps a
        // selection made by an earlier test out of this one.
        MainActivity.lastFrameSelected = -1;
        // Installed before the activity is built, because cut() runs the cutter's real ffmpeg and
        // also calls ffmpeg directly.
        TestSupport.installFfmpeg();
        dir = TestSupport.context().getExternalFilesDir(null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void photoAndVideoIntoCellsAreKeptAcrossPages() throws Exception {
        FramesLayout layout = openFrame();
        assertEquals(4, layout.getFrames().size());
        // The frame is laid out at the width that Utils reports for this screen.
        assertEquals(layout.getWidth(), Utils.getFrameWidth(main));

        // The photo button shows a chooser first, so item 1 must be clicked before the picker
        // intent exists.
        pick(R.id.frame_editor_photo, TestSupport.makeImage(new File(dir, "photo.png"), 400, 300), 1);
        // Dragging the content selects cell 0 and pans it 100 px right, which shows one rotate
        // button.
        drag(layout.getFrames().get(0), 100);
        assertEquals(1, rotateButtons(layout.getFrames().get(0)));
        // Selecting cell 1 moves the selection, so cell 0's rotate button is hidden again.
        tap(layout, 1);
        assertEquals(0, rotateButtons(layout.getFrames().get(0)));
        // The video button goes straight to the picker (-1 means no chooser). The picked file then
        // starts VideoCutActivity, which cut(true) runs.
        pick(R.id.frame_editor_video, TestSupport.makeVideo(new File(dir, "clip.mp4"), 8, 320, 240), -1);
        cut(true);

        FrameView photo = layout.getFrames().get(0), video = layout.getFrames().get(1);
        assertFalse(photo.isVideo());
        assertTrue(new File(photo.getBitmapUri()).length() > 0);
        // A 100 px pan to the right raises the left margin above its centred value.
        assertTrue("panned from the centred -72", photo.getLeftMargin() > -72);
        assertTrue(video.isVideo());
        assertTrue(video.getVideoUri().endsWith("_vine.mp4"));
        // 6000 is the duration that cut() registers for the cutter's output, so this shows the
        // cell read the cut file and not the 8-second source.
        assertEquals(6000, video.getVideoDuration());
        // An empty cell holds an empty bitmap uri rather than null.
        assertEquals("", layout.getFrames().get(2).getBitmapUri());
        // Snapshot taken so the round trip through Borders and Finish can be compared string for
        // string.
        String before = state(layout);

        drawer(BORDERS);
        // On Borders, the FramesLayout is placed in frameHolder.
        assertTrue(((ViewGroup) main.findViewById(R.id.frameHolder)).getChildAt(0) instanceof FramesLayout);
        drawer(FINISH);
        drawer(SELECT);
        // Select builds its holder again, so the layout must be fetched anew before comparing.
        layout = layout();
        assertEquals(before, state(layout));
        // Cell images are decoded again after the round trip, not left blank.
        assertNotNull(((ImageView) layout.getFrames().get(0).getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) layout.getFrames().get(1).getChildAt(0)).getDrawable());

        // Home deletes the editor's copies, the cut video too, so Select then shows the frame empty.
        drawer(HOME);
        // photo and video are the old FrameView objects, so their uris still name the files that
        // Home removed.
        assertFalse(new File(photo.getBitmapUri()).exists());
        assertFalse(new File(video.getVideoUri()).exists());
        drawer(SELECT);
        layout = layout();
        assertEquals("", layout.getFrames().get(0).getBitmapUri());
        assertFalse(layout.getFrames().get(1).isVideo());
    }

    @Test
    public void unreadableVideoShowsErrorAndLeavesCellEmpty() throws Exception {
        FramesLayout layout = openFrame();
        // Cell 2 is selected so the error case targets a cell other than the first.
        tap(layout, 2);
        File bad = new File(dir, "bad.mp4");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a video".getBytes());
        }
        // Text bytes named .mp4 with no media registration, so the cutter cannot read the file and
        // cut(false) hands back its failing result.
        pick(R.id.frame_editor_video, bad, -1);
        cut(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.frame_corrupt_file), shadowOf(dialog).getMessage().toString());
        assertEquals("", layout.getFrames().get(2).getBitmapUri());
        assertFalse(layout.getFrames().get(2).isVideo());

        // A cut the probe finds damaged.
        dialog.dismiss();
        File damaged = new File(dir, "damaged.mp4");
        // 100 bytes that are not a playable file, handed back as the cutter's result so the
        // editor's own check runs on them.
        Files.write(damaged.toPath(), new byte[100]);
        cutResult(damaged);
        // The check finishes off the main thread, so the test idles until a different dialog
        // becomes the latest, for up to 20 s.
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 20000);
        assertEquals(main.getString(R.string.frame_corrupt_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", layout.getFrames().get(2).getBitmapUri());
        assertFalse(layout.getFrames().get(2).isVideo());
    }

    @Test
    public void oneAfterAnotherSetsAndClearsTheOrder() throws Exception {
        FramesLayout layout = openFrame();
        CheckBox sequentially = main.findViewById(R.id.frame_editor_sequentially);
        tap(layout, 1);
        // Only one video so far: checking One after another must be refused with a toast.
        cutResult(TestSupport.makeVideo(new File(dir, "a.mp4"), 2, 160, 120));
        sequentially.performClick();
        assertFalse("needs two videos", sequentially.isChecked());
        assertEquals(main.getString(R.string.frame_needs_two_videos), ShadowToast.getTextOfLatestToast());
        assertEquals("", layout.getOrder());

        // A GIF is no video here.
        tap(layout, 2);
        // The GIF cell reports isVideo() true, yet the checkbox still refuses. The asserted count
        // of videos therefore leaves GIFs out.
        pick(R.id.frame_editor_photo, TestSupport.makeImage(new File(dir, "g.gif"), 160, 120), 1);
        assertTrue(layout.getFrames().get(2).isVideo());
        sequentially.performClick();
        assertFalse(sequentially.isChecked());

        tap(layout, 3);
        cutResult(TestSupport.makeVideo(new File(dir, "b.mp4"), 2, 160, 120));
        sequentially.performClick();
        // The order lists the cells holding videos by index, separated by spaces: here cells 1 and
        // 3.
        assertEquals("1 3", layout.getOrder());
        assertTrue(layout.isSequentially());
        sequentially.performClick();
        assertEquals("", layout.getOrder());
        assertFalse(layout.isSequentially());
        // Checked again so that Borders saves the order.
        sequentially.performClick();

        drawer(BORDERS);
        // Leaving Select saves the editor as JSON: the flag at the top level, and the order in the
        // first element of datas.
        JSONObject saved = new JSONObject(Utils.getDatas(main));
        assertTrue(saved.getBoolean("isSequentially"));
        assertEquals("1 3", saved.getJSONArray("datas").getJSONObject(0).getString("order"));
        drawer(SELECT);
        layout = layout();
        // The Select page view is rebuilt, so the old checkbox reference is stale.
        sequentially = main.findViewById(R.id.frame_editor_sequentially);
        assertTrue(sequentially.isChecked());
        assertEquals("1 3", layout.getOrder());

        // New media in a cell ends the order.
        tap(layout, 0);
        // Putting media in any cell, even one outside the order, clears both the order and the
        // flag.
        pick(R.id.frame_editor_photo, TestSupport.makeImage(new File(dir, "p.png"), 200, 200), 1);
        assertFalse(sequentially.isChecked());
        assertEquals("", layout.getOrder());
        assertFalse(layout.isSequentially());
    }

    @Test
    public void noFrameChosenShowsMessageAndSavesNothing() throws Exception {
        // No frame was opened, so Select shows its no-frame message with all four controls
        // disabled.
        drawer(SELECT);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frame_editor_no_frame).getVisibility());
        for (int id : new int[]{R.id.frame_editor_photo, R.id.frame_editor_video, R.id.frame_editor_music, R.id.frame_editor_sequentially}) {
            assertFalse(main.findViewById(id).isEnabled());
        }
        assertNull(layout());
        drawer(BORDERS);
        // With no frame there is nothing to save, and the saved data stays an empty string.
        assertEquals("", Utils.getDatas(main));
    }

    private FramesLayout openFrame() {
        GridView grid = main.findViewById(R.id.gridFrames);
        // Assumes the grid has laid out a child at this position; the id passed is the position
        // itself.
        grid.performItemClick(grid.getChildAt(FOUR_CELLS), FOUR_CELLS, FOUR_CELLS);
        idle();
        return layout();
    }

    private FramesLayout layout() {
        View first = ((ViewGroup) main.findViewById(R.id.frame_editor_holder)).getChildAt(0);
        // Null when the holder's first child is not a frame, as when no frame has been chosen.
        return first instanceof FramesLayout ? (FramesLayout) first : null;
    }

    private void drawer(int position) {
        ListView list = main.findViewById(R.id.settingsList);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** Clicks a media button, picks the chooser item (if any) and returns the file as the picker would. */
    private void pick(int button, File file, int chooserItem) {
        main.findViewById(button).performClick();
        idle();
        // Only the photo button raises a chooser in these tests; the video button is passed -1.
        if (chooserItem >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(chooserItem);
            idle();
        }
        // Taking the intent consumes it, so the next started activity that cutResult reads is the
        // cutter.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Runs the started VideoCutActivity's real ffmpeg cut and hands its result back. A readable
     * copy is registered with the media shadows as the device would report it.
     */
    private void cut(boolean readable) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VideoCutActivity.class.getName(), started.intent.getComponent().getClassName());
        // The cutter's data string is a plain path to the editor's copy of the picked video.
        File copy = new File(started.intent.getDataString());
        if (readable) {
            // Registered as 8000 ms at 320x240 so the cutter can read the source. Left
            // unregistered, the cut fails as in the unreadable-video test.
            TestSupport.register(copy, 8000, 320, 240, true);
        }
        Activity cutter = Robolectric.buildActivity(VideoCutActivity.class, started.intent).setup().get();
        cutter.findViewById(R.id.ok).performClick();
        // The real ffmpeg cut can take time, so the test waits up to 60 s for the cutter to
        // finish.
        TestSupport.idleUntil(cutter::isFinishing, 60000);
        Intent result = shadowOf(cutter).getResultIntent();
        File out = new File(result.getDataString());
        // Only a successful cut leaves a non-empty output. Its first frame is extracted with
        // ffmpeg and registered, with a 6000 ms, 480x480 entry, so the editor can read a thumbnail
        // at time 0.
        if (out.length() > 0) {
            File png = new File(out.getPath() + ".png");
            TestSupport.ffmpeg("-i", out.getPath(), "-frames:v", "1", png.getPath());
            TestSupport.register(out, 6000, 480, 480, true);
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(out.getPath()), 0, BitmapFactory.decodeFile(png.getPath()));
        }
        // The cutter's own result code and intent are passed on, so a failed cut reaches the
        // editor as the cutter reported it.
        shadowOf(main).receiveResult(started.intent, shadowOf(cutter).getResultCode(), result);
        idle();
    }

    /** Picks a video and hands it back as the cutter's result. */
    private void cutResult(File video) {
        pick(R.id.frame_editor_video, video, -1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse(video.getPath())));
        idle();
    }

    private void tap(FramesLayout layout, int cell) {
        View view = layout.getFrames().get(cell);
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        layout.getLocationInWindow(origin);
        // Cell centre relative to the layout. For example, a cell at window x 540 in a layout at x
        // 0, with width 540, gives x = 540 + 270 = 810.
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up on the same point 50 ms after Down, so it reads as a tap; the layout must then report
        // this cell as selected.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(cell, layout.getSelectedFrame());
    }

    /** Rotate buttons shown in the cell (its only clickable views). */
    private static int rotateButtons(ViewGroup group) {
        int n = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Nested groups are searched but never counted themselves; only shown leaf views with
            // click listeners add one.
            if (child instanceof ViewGroup) n += rotateButtons((ViewGroup) child);
            else if (child.isShown() && child.hasOnClickListeners()) n++;
        }
        return n;
    }

    private void drag(FrameView cell, float dx) {
        View content = cell.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Events go to the cell's content view, not the cell: Down at (100, 100), Move by dx, then
        // Up at the moved point.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        idle();
    }

    private String state(FramesLayout layout) {
        StringBuilder s = new StringBuilder();
        for (FrameView cell : layout.getFrames()) {
            // One line per cell: uris, video flag, bitmap size, margins and rotation. Layout-level
            // order, flag and audio path follow, so equal strings mean nothing changed.
            s.append(cell.getBitmapUri()).append(' ').append(cell.isVideo()).append(' ').append(cell.getVideoUri()).append(' ')
                    .append(cell.bitmapWidth()).append('x').append(cell.bitmapHeight()).append(" @").append(cell.getLeftMargin())
                    .append(',').append(cell.getTopMargin()).append(" r").append(cell.getRotation()).append('\n');
        }
        return s.append(layout.getOrder()).append(' ').append(layout.isSequentially()).append(' ').append(layout.getAudioPath()).toString();
    }

    private void idle() {
        // Runs only tasks queued on the main looper; background work is awaited with
        // TestSupport.idleUntil instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
