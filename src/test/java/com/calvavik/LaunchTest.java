/*
 * Tests the launch flow. SplashActivity runs SplashAsyncTask, which copies ffmpeg (the build
 * chosen by ABI) and a font from assets and reports a numeric result. The splash then opens
 * HelpActivity on first launch and the main screen on later ones. Result 1 shows the
 * not-enough-space dialog, and result 2 makes the splash run the copy again. The tutorial pages,
 * dot indicator, Skip dialog and Get Started button are checked on their own. Waits go through
 * TestSupport.idleUntil because the copy runs on a background executor.
 */
package com.calvavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.calvavik.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the splash screen's copy of the device files and its first-use routing, and the
 * tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context context = TestSupport.context();
    /**
     * Each splash is started with the launcher intent.
     */
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void firstLaunchCopiesFilesAndShowsHelpOnlyOnce() throws Exception {
        // The first known ABI in the device's preference order picks the ffmpeg build.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "x86", "armeabi-v7a"});
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The first launch goes to the tutorial and finishes the splash.
        assertStarted(HelpActivity.class, waitForStart(splash));
        assertTrue(splash.isFinishing());

        // The path from getProjectDir is the ffmpeg file itself.
        File ffmpeg = new File(Constant.getProjectDir(context));
        assertArrayEquals(asset("x86/ffmpeg"), Files.readAllBytes(ffmpeg.toPath()));
        Process version = new ProcessBuilder(ffmpeg.getPath(), "-version").start();
        // Output is drained before waitFor so a full pipe cannot stall the process; exit code 0
        // shows the copy is a runnable program.
        version.getInputStream().readAllBytes();
        assertEquals(0, version.waitFor());
        File font = new File(Constant.getProjectBasePath(context) + "Cicle Fina.ttf");
        assertArrayEquals(asset("Cicle Fina.ttf"), Files.readAllBytes(font.toPath()));

        // Second launch: past the tutorial to the consent check, which opens the main screen here
        // (the device's country is outside the EEA).
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertStarted(MainActivity.class, waitForStart(splash));
    }

    @Test
    public void failingWriteShowsErrorDialogAndOkCloses() throws Exception {
        // A folder where ffmpeg should be written: the write fails (result 1).
        assertTrue(new File(Constant.getProjectDir(context)).mkdirs());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.alert_not_enough_space_on_device), shadowOf(dialog).getMessage().toString());
        // OK finishes the splash without starting any activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void missingAssetGivesTwoAndSplashRetries() throws Exception {
        File stale = new File(Constant.getProjectBasePath(context), "stale.txt");
        // Placed in the data dir to show that result 2 clears it.
        Files.write(stale.toPath(), new byte[]{1});
        // Assets without the ffmpeg program: result 2, and the data dir is cleared.
        Context noAssets = new ContextWrapper(context) {
            // An AssetManager with nothing loaded, so opening the ffmpeg asset fails.
            private final AssetManager empty = ReflectionHelpers.callConstructor(AssetManager.class);

            @Override
            public AssetManager getAssets() {
                return empty;
            }
        };
        // -1 means the task has not reported yet.
        AtomicInteger result = new AtomicInteger(-1);
        new SplashAsyncTask(noAssets, result::set).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.idleUntil(() -> result.get() != -1, 20000);
        assertEquals(2, result.get());
        assertFalse(stale.exists());

        // The splash screen runs the copy again on result 2, and then goes on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        waitForStart(splash);
        // Private field read by reflection, so result 2 can be fed straight to the splash's
        // handler.
        SplashAsyncTask.SplashTaskManager manager = ReflectionHelpers.getField(splash, "splashTaskManager");
        // Removed so that the file reappearing shows the copy really ran again.
        new File(Constant.getProjectDir(context)).delete();
        manager.onTaskFinished(2);
        TestSupport.idleUntil(() -> new File(Constant.getProjectDir(context)).exists()
                && shadowOf(splash).peekNextStartedActivity() != null, 20000);
    }

    @Test
    public void tutorialPagesIndicatorSkipAndGetStarted() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.viewPager);
        RadioGroup indexer = help.findViewById(R.id.pageIndexer);
        View getStarted = help.findViewById(R.id.buttonGetStarted);
        // Five pages, with Get Started hidden on the first.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, getStarted.getVisibility());

        // One dot lit, the current page's; tapping the first dot goes back to the first page.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (int dot = 0; dot < 5; dot++) {
                // Exactly one dot is checked, and it is the one at the current page's index.
                assertEquals(dot == page, ((RadioButton) indexer.getChildAt(dot)).isChecked());
            }
        }
        // Still visible after the last page is reached.
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        indexer.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        // Skip asks first: "don't skip" stays, "skip" goes to the consent check.
        help.findViewById(R.id.buttonSkip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Negative means "don't skip": the tutorial stays open and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
        help.findViewById(R.id.buttonSkip).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStarted(MainActivity.class, shadowOf(help).getNextStartedActivity());
        assertTrue(help.isFinishing());

        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((ViewPager) help.findViewById(R.id.viewPager)).setCurrentItem(4);
        help.findViewById(R.id.buttonGetStarted).performClick();
        assertStarted(MainActivity.class, shadowOf(help).getNextStartedActivity());
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static Intent waitForStart(Activity activity) throws Exception {
        // Peeks first so the started intent is still there to be taken once it appears.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }
}
