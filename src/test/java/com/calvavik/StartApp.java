/*
 * Walks the app's first-launch path screen by screen under Robolectric. Each activity is built
 * from the intent the previous one started, drawn, and saved as a numbered PNG. After the splash
 * and help screens, it keeps following started intents until a screen starts none.
 */
package com.calvavik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the app the way the launcher does, under Robolectric as the
 * device, and follows its own navigation on a first launch, printing each screen and saving a PNG
 * of it under target/screens. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    /**
     * Counts the saved screens; it is incremented before use, so the first file is numbered 01.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        show(activity);
        // The splash screen starts the next screen after its own work, so the looper is idled
        // until an intent appears.
        Intent next = waitForNextActivity(activity);

        // The intent the splash screen started is replayed into the help screen.
        activity = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        show(activity);
        // Get Started shows on the last page, which a user reaches by swiping.
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(4);
        show(activity);
        activity.findViewById(R.id.buttonGetStarted).performClick();
        next = waitForNextActivity(activity);

        // Each started intent names the next activity class, and the walk ends at the first screen
        // that starts none.
        while (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show(activity);
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // Polls every 50 ms for at most 30 seconds, then fails if no screen was started.
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (next == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no screen");
        }
        return next;
    }

    private void show(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The decor view is laid out at 360×640 dp at xxhdpi (3×), so the bitmap is 1080×1920 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Gives names such as 01-SplashActivity.png, numbered in the order the screens were shown.
        File png = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screens + ": " + activity.getClass().getSimpleName() + " -> " + png.getPath());
    }
}
