/*
 * Robolectric tests that drive the video cutter activity and the audio cutter fragment with real
 * clicks and touch drags, then check the time labels, the preview's lock on the range bar, and the
 * files ffmpeg writes, read back with ffprobe. drag turns bar values into finger positions through
 * x and sends a down, nineteen moves and an up. pickMusic opens the audio cutter the way the frame
 * page does, and RecordingMainActivity records what the cutter hands back. Tests that need a real
 * cut call TestSupport.installFfmpeg first, then wait for the background work with
 * TestSupport.idleUntil.
 */
package com.calvavik;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavik.fragment.AudioCutterFragment;
import com.calvavik.utils.RangeSeekBar;
import com.calvavik.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7 and 8: the video cutter (6-second window, preview, ffmpeg cut and scale) and the audio
 * cutter shown by MainActivity (range, ffmpeg cut, section handed back), with real ffmpeg runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CuttersTest {

    /**
     * Each test gets a fresh folder for its source media, and the video cutter writes its output
     * into the same folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the audio cutter hands back. */
    public static class RecordingMainActivity extends MainActivity {
        /**
         * Holds "start,end,path" from the last hand-back. pickMusic resets it to null so that
         * idleUntil can wait for the next one.
         */
        String handedBack;

        @Override
        public void hideAudioCutterFragment(long start, long end, String audioPath) {
            // The call is recorded before delegating, so the real MainActivity still removes the
            // cutter; the audio test later checks that the "audio" fragment is gone.
            handedBack = start + "," + end + "," + audioPath;
            super.hideAudioCutterFragment(start, end, audioPath);
        }
    }

    @Test
    public void videoCutWritesSixSecondSquareBesideInput() throws Exception {
        // The OK click below runs a real ffmpeg cut, so ffmpeg must be installed first.
        TestSupport.installFfmpeg();
        File video = TestSupport.makeVideo(tmp.newFile("clip.mp4"), 20, 320, 240);
        VideoCutActivity activity = startVideoCut(video);
        RangeSeekBar<?> bar = activity.findViewById(R.id.rangeSeekBar1);
        // The end thumb moves from 6 to 20 on a 20-second bar, and the start follows it to keep
        // the 6-second window: 14 to 20.
        drag(bar, 20, 6, 20);
        assertWindow(activity, "00:14", "00:20");

        activity.findViewById(R.id.ok).performClick();
        // The cut runs off the main thread, so the looper is idled for up to 60000 ms until the
        // activity finishes.
        TestSupport.idleUntil(activity::isFinishing, 60000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getDataString();
        // The output takes the input's base name plus "_vine" and sits in the input's directory.
        assertEquals(new File(video.getParent(), "clip_vine.mp4").getPath(), path);
        String[] probe = probe(path);
        // The 320x240 source comes out scaled to a 480x480 square.
        assertEquals("480x480", probe[0]);
        // The duration may differ from 6 seconds by up to 0.3 seconds of encoding slack.
        assertEquals(6.0, Double.parseDouble(probe[1]), 0.3);
    }

    @Test
    public void videoWindowStaysSixSecondsWithinTheVideo() throws Exception {
        VideoCutActivity activity = startVideoCut(TestSupport.makeVideo(tmp.newFile("long.mp4"), 20, 160, 120));
        RangeSeekBar<?> bar = activity.findViewById(R.id.rangeSeekBar1);
        // A 20-second video opens with the window at 0 to 6.
        assertWindow(activity, "00:00", "00:06");
        drag(bar, 20, 6, 4);   // the end cannot pull the start below 0
        assertWindow(activity, "00:00", "00:06");
        drag(bar, 20, 6, 10);  // the start follows the end
        assertWindow(activity, "00:04", "00:10");
        drag(bar, 20, 4, 17);  // the end follows the start, held at the video's end
        assertWindow(activity, "00:14", "00:20");

        // Preview plays the window and locks the bar; a second tap stops it.
        VideoView player = activity.findViewById(R.id.videoView);
        // The first tap on preview starts playback of the window.
        activity.findViewById(R.id.preview).performClick();
        assertTrue(player.isPlaying());
        drag(bar, 20, 14, 4);  // the locked bar ignores touches
        assertWindow(activity, "00:14", "00:20");
        activity.findViewById(R.id.preview).performClick();
        assertFalse(player.isPlaying());
        // The second tap stops playback and re-enables the bar.
        assertTrue(bar.isEnabled());

        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        // Cancel finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // This video is shorter than the 6-second window, so the window covers the whole video, 0
        // to 4.
        VideoCutActivity shortVideo = startVideoCut(TestSupport.makeVideo(tmp.newFile("short.mp4"), 4, 160, 120));
        assertWindow(shortVideo, "00:00", "00:04");
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        // Without a data URI the activity still starts, and formatTime does not need a video.
        VideoCutActivity video = startVideoCut(null);
        assertEquals("00:05", video.formatTime(5));
        assertEquals("01:15", video.formatTime(75));
        AudioCutterFragment audio = new AudioCutterFragment();
        assertEquals("02:05", audio.formatTime(125));
        // Minutes do not wrap at 60: 6000 s is 100 minutes and 0 seconds.
        assertEquals("100:00", audio.formatTime(6000));
    }

    @Test
    public void audioCutFromTheFramePageHandsBackTheSection() throws Exception {
        TestSupport.installFfmpeg();
        File audio = TestSupport.makeAudio(tmp.newFile("song.m4a"), 90);
        // setup() takes the activity through create, start and resume so that its views exist.
        RecordingMainActivity main = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        // Opens the editor on frame 0; the idle lets the page's posted work finish before music is
        // picked.
        main.SelectedFramePage(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        View cutter = pickMusic(main, audio);
        assertEquals("00:00", ((TextView) cutter.findViewById(R.id.textStart)).getText().toString());
        // The whole 90-second track is selected at first: 01:30.
        assertEquals("01:30", ((TextView) cutter.findViewById(R.id.textEnd)).getText().toString());
        RangeSeekBar<?> bar = cutter.findViewById(R.id.rangeSeekBar1);
        // Preview disables the bar while it plays, and the second tap enables it again.
        cutter.findViewById(R.id.preview).performClick();
        assertFalse(bar.isEnabled());
        cutter.findViewById(R.id.preview).performClick();
        assertTrue(bar.isEnabled());
        // The start thumb moves from 0 to 30, then the end thumb from 90 to 75, leaving a
        // 45-second section.
        drag(bar, 90, 0, 30);
        drag(bar, 90, 90, 75);
        cutter.findViewById(R.id.ok).performClick();
        TestSupport.idleUntil(() -> main.handedBack != null, 60000);
        String[] parts = main.handedBack.split(",");
        // The first two fields of the hand-back are the section bounds, 30 and 75.
        assertEquals("30,75", parts[0] + "," + parts[1]);
        File out = new File(parts[2]);
        // The cut goes to the app's temp storage directory.
        assertEquals(Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, main), out.getParent());
        // the cut is never written over the copy it reads (BitmapUtil names that audio_<ms>.aac)
        assertTrue(out.getName().matches("audio_cut_\\d+\\.aac"));
        // 75 − 30 = 45 seconds, allowing 1 second of slack.
        assertEquals(45.0, Double.parseDouble(probe(out.getPath())[1]), 1.0);
        // After the hand-back the cutter fragment is removed.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("audio"));

        // The same audio reopens at the frame's section; cancel hands nothing back.
        View again = pickMusic(main, audio);
        assertEquals("00:30", ((TextView) again.findViewById(R.id.textStart)).getText().toString());
        assertEquals("01:15", ((TextView) again.findViewById(R.id.textEnd)).getText().toString());
        again.findViewById(R.id.cancel).performClick();
        // Cancel hands back -1 for both bounds and an empty path.
        assertEquals("-1,-1,", main.handedBack);

        // A corrupt file (ffmpeg: "moov atom not found") fails the cut: the original comes back.
        File corrupt = tmp.newFile("corrupt.m4a");
        // Only the first 2000 bytes of the real audio are kept, so ffmpeg cannot read the file.
        Files.write(corrupt.toPath(), Arrays.copyOf(Files.readAllBytes(audio.toPath()), 2000));
        // The broken file is registered with a 90000 ms duration, so the cutter still shows a
        // 90-second range.
        TestSupport.register(corrupt, 90000, 0, 0, false);
        pickMusic(main, corrupt).findViewById(R.id.ok).performClick();
        TestSupport.idleUntil(() -> main.handedBack != null, 30000);
        // A failed cut hands back the full range and the corrupt file's own path in place of a
        // cut.
        assertEquals("0,90," + corrupt.getPath(), main.handedBack);
    }

    @Test
    public void closedAudioCutterReleasesItsPlayerAndStopsItsTimer() throws Exception {
        File audio = TestSupport.makeAudio(tmp.newFile("song.m4a"), 20);
        RecordingMainActivity main = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        main.SelectedFramePage(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Back without a preview, then Back while a preview plays.
        pickMusic(main, audio);
        // The player is read from the fragment before Back is pressed, while the fragment is still
        // found by its tag.
        MediaPlayer unused = field(main, "player");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // MediaPlayer reaches END only after release(), so this proves the unused player was
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unused).getState());

        pickMusic(main, audio).findViewById(R.id.preview).performClick();
        MediaPlayer playing = field(main, "player");
        // The preview timer is taken while the preview plays, to check after Back that it was
        // cancelled.
        Timer timer = field(main, "playTimer");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so
        // reaching fail means it was never cancelled.
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0);
            fail("the preview timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    /**
     * Reads a private field of the cutter fragment found by tag "audio", cast to whatever type the
     * caller expects. It must be called while that fragment is shown.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(MainActivity main, String name) throws Exception {
        Field field = AudioCutterFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(main.getSupportFragmentManager().findFragmentByTag("audio"));
    }

    private static VideoCutActivity startVideoCut(File video) {
        Intent intent = new Intent(TestSupport.context(), VideoCutActivity.class);
        if (video != null) {
            intent.setData(Uri.parse(video.getPath()));
        }
        return Robolectric.buildActivity(VideoCutActivity.class, intent).setup().get();
    }

    /** Music on the frame page, the file picked: the cutter the frame page opens. */
    private static View pickMusic(RecordingMainActivity main, File audio) {
        // The reset lets callers wait for a fresh hand-back from this cutter.
        main.handedBack = null;
        main.findViewById(R.id.frame_editor_music).performClick();
        // The music button starts the picker; the test answers it as if a file had been chosen.
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        // 400 ms of idling lets the cutter fragment be added and laid out before its view is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return main.getSupportFragmentManager().findFragmentByTag("audio").getView();
    }

    /**
     * Both label pairs, textStart/textEnd and textS/textE, must show the same window.
     */
    private static void assertWindow(Activity activity, String start, String end) {
        assertEquals(start, ((TextView) activity.findViewById(R.id.textStart)).getText().toString());
        assertEquals(end, ((TextView) activity.findViewById(R.id.textEnd)).getText().toString());
        assertEquals(start, ((TextView) activity.findViewById(R.id.textS)).getText().toString());
        assertEquals(end, ((TextView) activity.findViewById(R.id.textE)).getText().toString());
    }

    /** Drags the thumb at value from to value to in small steps, as a finger does. */
    private static void drag(RangeSeekBar<?> bar, long max, long from, long to) {
        // All events share one down time, and each step adds 1 ms to the event time.
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x(bar, max, from), 10, 0));
        // Step i sits at from + (to − from)·i/20; for 6 to 20, step 10 is at 13. The twentieth
        // step is the ACTION_UP exactly at to.
        for (int i = 1; i <= 20; i++) {
            float x = x(bar, max, from + (to - from) * i / 20.0);
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + i, i < 20 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 10, 0));
        }
    }

    /**
     * Maps a value on a 0..max bar to an x pixel between the two thumb insets.
     */
    private static float x(RangeSeekBar<?> bar, long max, double value) {
        // The bar must already be laid out, or every position would collapse.
        assertTrue(bar.getWidth() > 0);
        // The inset is taken as 12 dp; at the xxhdpi density of 3 set in @Config that is 36 px.
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + thumb;
        float width = bar.getWidth() - bar.getPaddingRight() - thumb - left;
        // Example: value 6 of 20 gives left + 0.3·width.
        return (float) (left + value / max * width);
    }

    /** {"WxH" of the first video stream or "", duration in seconds}, read by ffprobe. */
    private static String[] probe(String path) throws Exception {
        // Error output is merged into the same stream, so one read collects everything ffprobe
        // prints.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height:format=duration",
                "-of", "default=nw=1", path).redirectErrorStream(true).start();
        // The output is read before waitFor so that a full pipe cannot block the process.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        // Each replaceAll reduces the whole output to one captured number. With no match the
        // output comes back unchanged, which is why the contains check below decides the size
        // field.
        String width = output.replaceAll("(?s).*width=(\\d+).*", "$1");
        String height = output.replaceAll("(?s).*height=(\\d+).*", "$1");
        String duration = output.replaceAll("(?s).*duration=([\\d.]+).*", "$1");
        return new String[]{output.contains("width=") ? width + "x" + height : "", duration};
    }
}
