/*
 * Robolectric tests with native graphics for the Finish page. They fill frame cells through the
 * editor's own taps and picker answers, move to Finish, then save photos or render videos with
 * ffmpeg. The results are checked through ffprobe, the ffmpeg argument arrays
 * FramesLayout.writeVideo builds, the dialogs shown and the intents started. A test first calls
 * start to set the premium flag and build MainActivity, then edit, optionally music, then finish.
 * render presses Save and the quality dialog's positive button, then waits for the final message.
 * setUp clears FileProvider's cached roots, installs ffmpeg, and uses the cache dir for all test
 * media.
 */
package com.calvavik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.calvavik.frames.FrameView;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.SettingsUtils;
import com.calvavik.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10, the Finish page, on frames filled in the editor as a user fills them; leaving the editor
 * saves the state the Finish page reads. Renders run through Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinishTest {

    /**
     * Built by start(), which each test calls before any helper that uses it.
     */
    private MainActivity main;
    /**
     * The context's cache dir, where photo, video and clip write their files.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its roots for the process, while each test gets new storage dirs.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened and then read with a null target.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        TestSupport.installFfmpeg();
        dir = TestSupport.context().getCacheDir();
    }

    @Test
    public void savesPhotoWithWatermarkAndRendersVideo() throws Exception {
        // Without premium, the saved photo carries the watermark checked below.
        start(false);
        edit(0, photo());
        FramesLayout frame = finish();
        main.findViewById(R.id.save).performClick();
        idle();
        // The photo is the first and only file in the Pictures folder.
        File picture = folder("Pictures").listFiles()[0];
        assertTrue(picture.getName().matches("picture\\d+\\.jpg"));
        assertEquals("Photo saved to: \n" + picture.getAbsolutePath(), message());
        // The saved photo's path must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(picture.getAbsolutePath()));
        // More than 20 strongly differing pixels in the bottom-right strip count as the watermark
        // being drawn.
        assertTrue(watermarkPixels(picture, frame) > 20);

        // the longest video is silent: the mix takes the other video's sound and the music
        edit(1, video("a.mp4", 2), clip("silent.mp4", 3));
        music(TestSupport.makeAudio(new File(dir, "music.aac"), 2));
        finish();
        // render waits for the final dialog and returns its message.
        String saved = render();
        File video = folder("Videos").listFiles()[0];
        assertTrue(video.getName().matches("calvavik_video_\\d+\\.mp4"));
        assertEquals("Video saved to: \n" + video.getAbsolutePath(), saved);
        int size = Utils.getFrameWidth(main);
        // The first two streams are a square video as wide as the frame, then audio.
        assertEquals(Arrays.asList("video," + size + "," + size, "audio"), probe(video).subList(0, 2));
        // The output lasts as long as the longest clip, 3 seconds.
        assertEquals(3.0, Double.parseDouble(probe(video).get(2)), 0.1);
        // Dismissing the saved dialog is what leaves only "jpgs" in temp.
        ok();
        // the editor's copies of the videos are gone
        assertEquals(Arrays.asList("jpgs"), Arrays.asList(folder(Utils.FILE_TYPE_TEMP).list()));
        // Play on the Finish page replaces the frame's first child with a VideoView.
        main.findViewById(R.id.buttonPlayPause).performClick();
        assertTrue(((ViewGroup) main.findViewById(R.id.frameHolder)).getChildAt(0) instanceof VideoView);
    }

    @Test
    public void rendersSequentialFrameInThreePasses() throws Exception {
        start(true);
        // Frame 1 gets two videos of 2 and 3 seconds.
        edit(1, video("a.mp4", 2), video("b.mp4", 3));
        // Switches the frame to play its cells one after another.
        main.findViewById(R.id.frame_editor_sequentially).performClick();
        finish();
        render();
        File video = folder("Videos").listFiles()[0];
        // the video pass has no sound: it comes from the audio concat pass through the merge pass
        int size = Utils.getFrameWidth(main);
        assertEquals(Arrays.asList("audio", "video," + size + "," + size), probe(video).subList(0, 2));
        // In sequence the lengths add up: 2 + 3 = 5 seconds.
        assertEquals(5.0, Double.parseDouble(probe(video).get(2)), 0.1);
        ok();
        assertEquals(Arrays.asList("jpgs"), Arrays.asList(folder(Utils.FILE_TYPE_TEMP).list()));
    }

    @Test
    public void buildsCommandsFromFilledCells() throws Exception {
        start(true);
        File a = video("a.mp4", 2);
        File b = clip("b.mp4", 2.5);
        File music = TestSupport.makeAudio(new File(dir, "music.aac"), 2);
        File out = new File(dir, "out.mp4");
        edit(0, photo());
        music(music);
        FramesLayout frame = finish();
        // writeVideo returns ffmpeg arguments per pass name; here the "video" pass for a frame
        // holding one photo.
        List<String> still = Arrays.asList(frame.writeVideo(null, out, null).get("video"));
        // a photo with music: the image looped, as long as the music
        assertEquals(Arrays.asList("-loop", "1", "-i", frame.getFrames().get(0).getBitmapUri()), still.subList(1, 5));
        // The -t value equals the music's length, 2 seconds.
        assertEquals("2", after(still, "-t"));

        // Frame 1 gets a 2-second video and a 2.5-second clip.
        edit(1, a, b);
        music(music);
        frame = finish();
        List<String> video = Arrays.asList(frame.writeVideo(null, out, null).get("video"));
        // Inputs come in cell order, then the music.
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), music.getPath()), inputs(video));
        String graph = after(video, "-filter_complex");
        int size = Utils.getFrameWidth(main);
        // each cell scaled to its shown content, cropped inside it and laid inside the canvas
        Matcher crop = Pattern.compile("scale=(\\d+):(\\d+),crop=(\\d+):(\\d+):(\\d+):(\\d+)").matcher(graph);
        Matcher overlay = Pattern.compile("overlay=(\\d+):(\\d+)").matcher(graph);
        for (FrameView cell : frame.getFrames()) {
            assertTrue(crop.find() && overlay.find());
            int[] c = new int[7];
            for (int i = 1; i <= 6; i++) c[i] = Integer.parseInt(crop.group(i));
            // Each cell is first scaled to its bitmap's size.
            assertEquals(cell.bitmapWidth() + ":" + cell.bitmapHeight(), c[1] + ":" + c[2]);
            // Crop offset plus crop size must stay inside the scaled size.
            assertTrue(c[5] + c[3] <= c[1] && c[6] + c[4] <= c[2]);
            // Overlay position plus crop size must stay inside the square canvas.
            assertTrue(Integer.parseInt(overlay.group(1)) + c[3] <= size && Integer.parseInt(overlay.group(2)) + c[4] <= size);
        }
        // the shorter sounds padded, the longest cell's last, mixed into [out]
        assertTrue(graph.endsWith(";[0:a]apad[a];[2:a]apad[c];[a][c][1:a]amix=3[out]"));
        // The mixed [out] label is what gets mapped to the output.
        assertEquals("[out]", after(video, "-map"));
        assertEquals("2", after(video, "-t")); // 2500 ms in whole seconds, rounded down

        frame.setOrder("0 1"); // as the editor's "one after another" sets it
        // With an order set, writeVideo also returns a separate "audio" pass.
        HashMap<String, String[]> passes = frame.writeVideo(null, out, null);
        video = Arrays.asList(passes.get("video"));
        // b starts when a ends; until then its cell shows b's frame 1 (input 3)
        assertEquals(Arrays.asList("-itsoffset", "2.0", "-i", b.getPath()), video.subList(3, 7));
        assertEquals(Arrays.asList(a.getPath(), b.getPath(), music.getPath(), b.getPath()), inputs(video));
        assertTrue(after(video, "-filter_complex").contains("[bg0];[3]select='eq(n\\,1)',scale="));
        // 2 + 2.5 = 4.5 seconds, cut to 4 like the 2500 ms above.
        assertEquals("4", after(video, "-t"));
        List<String> audio = Arrays.asList(passes.get("audio"));
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), inputs(audio));
        // The audio pass concatenates a's sound and then b's.
        assertEquals("[0:a][1:a]concat=n=2:v=0:a=1[out]", after(audio, "-filter_complex"));
        assertEquals("4", after(audio, "-t"));
        // The merge pass mixes the audio streams of its inputs 1 and 2 into [out].
        assertEquals("[1:a][2:a]amix=2[out]", after(Arrays.asList(frame.buildAudioAndVideoMergingCommand(out.getPath())), "-filter_complex"));
    }

    @Test
    public void rejectedRenderOffersTheLogByMail() throws Exception {
        start(true);
        File a = video("a.mp4", 2);
        edit(0, a);
        finish();
        // The file is overwritten with 100 zero bytes after the editor has accepted it.
        Files.write(a.toPath(), new byte[100]); // damaged after editing: ffmpeg rejects it
        assertEquals(main.getString(R.string.error_render_failed_problem), render());
        // The failure dialog's positive button offers the log.
        View send = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Send log file", ((Button) send).getText());
        // The button starts a chooser; the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = starts(send).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log is shared from the cache root through the app's FileProvider authority.
        assertEquals("content://com.calvavik.pro.fileprovider/cache/error_log.txt", log.toString());
        try (InputStream in = main.getContentResolver().openInputStream(log)) {
            // The log holds ffmpeg's own error text for the damaged input.
            assertTrue(new String(in.readAllBytes()).contains("moov atom not found"));
        }
        // A missing input prints none of the error keywords, but ffmpeg exits non-zero.
        a.delete();
        assertEquals(main.getString(R.string.error_render_failed_problem), render());
    }

    @Test
    public void orderedAudioFindsEveryVideoWithItsOwnVolume() throws Exception {
        start(true);
        File a = video("a.mp4", 2), b = video("b copy.mp4", 3); // a name MimeTypeMap reads no type from
        // Frame 3 gets a photo in cell 0 and the two videos in cells 1 and 2.
        edit(3, photo(), a, b);
        FramesLayout frame = finish();
        frame.setOrder("1 2");
        frame.setAudioVolume(1, 0.4f); // as a restore sets it
        List<String> audio = Arrays.asList(frame.writeVideo(null, new File(dir, "out.mp4"), null).get("audio"));
        // The photo adds no audio input; both videos are found, including the one whose name has a
        // space.
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), inputs(audio));
        // Only the first video's sound goes through a volume filter before the concat.
        assertEquals("[0:a]volume=2.0[ac0];[ac0][1:a]concat=n=2:v=0:a=1[out]", after(audio, "-filter_complex"));
    }

    @Test
    public void premiumPhotoHasNoWatermarkAndSharesStartTheirApps() throws Exception {
        start(true);
        edit(0, photo());
        FramesLayout frame = finish();
        main.findViewById(R.id.save).performClick();
        // With premium the saved photo has no watermark pixels at all.
        assertEquals(0, watermarkPixels(folder("Pictures").listFiles()[0], frame));

        main.findViewById(R.id.facebook).performClick();
        idle();
        // Without the Facebook package installed, the app shows a message in place of sharing.
        assertEquals("Please, install the Facebook Application.", message());
        install("com.facebook.katana");
        assertEquals("com.facebook.FacebookActivity", starts(main.findViewById(R.id.facebook)).getComponent().getClassName());

        install("com.instagram.android");
        Intent instagram = starts(main.findViewById(R.id.instagram));
        // Instagram's share intent targets that package with an image type.
        assertEquals("com.instagram.android/image/*", instagram.getPackage() + "/" + instagram.getType());
        assertTrue(instagram.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.calvavik.pro.fileprovider/"));

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.android.email";
        mailApp.activityInfo.name = "com.android.email.Compose";
        // Registers a mail app that resolves ACTION_SEND for image/jpeg, so the email button finds
        // it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mailApp);
        Intent mail = starts(main.findViewById(R.id.email)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.email", mail.getPackage());
        // The mail intent uses a mailto: data URI.
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    private void start(boolean premium) {
        // The premium flag is stored before the activity is built.
        SettingsUtils.setPremium(TestSupport.context(), premium);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the editor on the frame and puts media[i] into cell i as the user does. */
    private void edit(int frameId, File... media) throws Exception {
        main.SelectedFramePage(frameId);
        idle();
        // The editor shows the selected frame as the first child of frame_editor_holder.
        FramesLayout frame = (FramesLayout) ((ViewGroup) main.findViewById(R.id.frame_editor_holder)).getChildAt(0);
        for (int i = 0; i < media.length; i++) {
            FrameView cell = frame.getFrames().get(i);
            // A down and up on the cell's content selects that cell before a media button is
            // pressed.
            View content = cell.getChildAt(0);
            long now = SystemClock.uptimeMillis();
            content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            // The .mp4 extension alone decides between the video and photo paths.
            boolean video = media[i].getName().endsWith(".mp4");
            main.findViewById(video ? R.id.frame_editor_video : R.id.frame_editor_photo).performClick();
            if (!video) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the gallery
            }
            // Answers the picker with the file's URI.
            answer(Uri.fromFile(media[i]));
            if (video) {
                // For a video a second result is answered: the cutter's, carrying the plain path.
                answer(Uri.parse(media[i].getPath())); // the cutter's result
                boolean silent = media[i].getName().startsWith("silent");
                // Waits up to 20 s until the cell reports sound; files named silent* skip the
                // wait.
                TestSupport.idleUntil(() -> silent || cell.isVideoHasAudio(), 20000);
            }
        }
    }

    /** Music for the frame in the editor, as the audio cutter hands back its cut. */
    private void music(File audio) {
        main.findViewById(R.id.frame_editor_music).performClick();
        answer(Uri.fromFile(audio));
        // Hands back 0 to 2000 and the file's path directly, without opening the cutter.
        main.hideAudioCutterFragment(0, 2000, audio.getPath());
    }

    private void answer(Uri data) {
        // Answers the next activity started for a result with RESULT_OK and the given data.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(data));
    }

    /** Leaves the editor (which saves its state) for the Finish page; returns its frame. */
    private FramesLayout finish() {
        // Leaving the editor saves its state, which the Finish page then reads.
        main.FinishPage();
        idle();
        // The Finish page shows the frame as the first child of frameHolder.
        return (FramesLayout) ((ViewGroup) main.findViewById(R.id.frameHolder)).getChildAt(0);
    }

    /** Save on a video frame, "Fast" in the quality dialog; returns the message at the end. */
    private String render() throws Exception {
        main.findViewById(R.id.save).performClick();
        idle();
        // The quality dialog's positive button is taken as "Fast".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 90 s until the progress dialog is gone and the latest message reports
        // success or failure.
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && message().matches("(?s)(Video saved|Rendering failed).*"), 90000);
        return message();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String message() {
        // String.valueOf turns a missing message into "null", so callers always get a string.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Clicks the view and returns the screen it starts. */
    private Intent starts(View view) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        view.performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    private File folder(String type) {
        return new File(Utils.getStoragePathForSavingFiles(type, main));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pixels far from the frame as drawn, where "#Calvavik" goes (bottom right). */
    private static int watermarkPixels(File picture, FramesLayout frame) {
        Bitmap saved = BitmapFactory.decodeFile(picture.getPath());
        int w = saved.getWidth(), h = saved.getHeight(), count = 0;
        Bitmap plain = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(plain);
        canvas.drawColor(Color.WHITE);
        frame.draw(canvas);
        for (int y = h - 16; y < h - 2; y++) {
            for (int x = w - 64; x < w - 2; x++) {
                int p = saved.getPixel(x, y), q = plain.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 150) count++;
            }
        }
        return count;
    }

    private File photo() throws Exception {
        // Each call rewrites the same photo.jpg at 160x120.
        return TestSupport.makeImage(new File(dir, "photo.jpg"), 160, 120);
    }

    private File video(String name, int seconds) throws Exception {
        return TestSupport.makeVideo(new File(dir, name), seconds, 160, 120);
    }

    /** A video of a fractional length, made and registered as TestSupport.makeVideo does; silent when so named. */
    private File clip(String name, double seconds) throws Exception {
        File file = new File(dir, name);
        TestSupport.ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", name.startsWith("silent") ? "-an" : "-shortest", file.getPath());
        // The duration is registered in ms, truncated by the cast: 2.5 s gives 2500.
        TestSupport.register(file, (long) (seconds * 1000), 160, 120, true);
        // A bitmap for time 0 lets the metadata retriever return a frame for this file.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        return file;
    }

    private static List<String> inputs(List<String> command) {
        List<String> inputs = new ArrayList<>();
        // Collects the argument after each "-i", in order.
        for (int i = 0; i < command.size(); i++) if (command.get(i).equals("-i")) inputs.add(command.get(i + 1));
        return inputs;
    }

    private static String after(List<String> command, String option) {
        // If the option is absent, indexOf gives -1 and the first argument is returned.
        return command.get(command.indexOf(option) + 1);
    }

    /** ffprobe's streams ("video,W,H", "audio") in file order, then the duration. */
    private static List<String> probe(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration", "-of", "csv=p=0", file.getPath()).start();
        // csv=p=0 prints one line per stream, then the duration, all split on whitespace.
        return Arrays.asList(new String(p.getInputStream().readAllBytes()).trim().split("\\s+"));
    }
}
