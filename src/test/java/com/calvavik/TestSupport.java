package com.calvavik;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.calvavik.utils.Constant;
import com.calvavik.utils.FileMover;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the device's ffmpeg in place (as SplashAsyncTask leaves it), media files
 * made by Debian's ffmpeg and registered with the shadows the way the device would report them,
 * and waiting on the main looper for background results.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Copies the ffmpeg asset for x86 to the data dir, as the splash screen does. */
    public static void installFfmpeg() throws IOException {
        Context context = context();
        new FileMover(context.getAssets().open("x86/ffmpeg"), Constant.getProjectDir(context)).moveIt();
    }

    /** Idles the main looper until the condition holds, at most timeoutMs. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-y";
        command[2] = "-loglevel";
        command[3] = "error";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + output);
        }
    }

    /** A test-pattern video with a sine tone, registered with the media shadows. */
    public static File makeVideo(File file, int seconds, int width, int height) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath());
        File frame = new File(file.getPath() + ".png");
        ffmpeg("-i", file.getPath(), "-frames:v", "1", frame.getPath());
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        register(file, seconds * 1000L, width, height, true);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0, bitmap);
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), -1, bitmap);
        return file;
    }

    /** A sine-tone audio file, registered with the media shadows. */
    public static File makeAudio(File file, int seconds) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=330:duration=" + seconds, file.getPath());
        register(file, seconds * 1000L, 0, 0, false);
        return file;
    }

    /** A plain image of the given size, written by ffmpeg. */
    public static File makeImage(File file, int width, int height) throws Exception {
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":duration=1", "-frames:v", "1", file.getPath());
        return file;
    }

    /** Tells the shadows what the device would report for a media file. */
    public static void register(File file, long durationMs, int width, int height, boolean video) {
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        if (video) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        }
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }
}
