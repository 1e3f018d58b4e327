/*
 * Full-screen splash that prepares the app before entering it. It marks premium when the package
 * name contains "pro", starts crash reporting and analytics, and runs SplashAsyncTask to copy
 * bundled files. The task's result code decides what follows: 0 opens the help screen on first use
 * or runs the consent check afterwards. 1 shows an out-of-space alert whose OK finishes this
 * activity, and any other code runs the task again.
 */
package com.calvavik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.calvavik.consent.ConsentUtils;
import com.calvavik.utils.LogService;
import com.calvavik.utils.SettingsUtils;
import com.calvavik.utils.Utils;

import io.fabric.sdk.android.Fabric;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.splash_layout);

        // Lowercasing first means "Pro" or "PRO" in the package name also counts.
        if (getPackageName().toLowerCase().contains("pro")) {
            // It's PRO version, so check it as premium:
            SettingsUtils.setPremium(this, true);
        }

        Fabric.with(this, new Crashlytics());
        // Set on every splash launch; MainActivity hides the ad banner when this flag is set.
        AppConfig.setIfAppWasUpgraded(this, true);
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        new SplashAsyncTask(this, splashTaskManager)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * As a field initializer it is ready before onCreate passes it to the task, and the retry
     * branch hands the same listener to each new task.
     */
    private SplashAsyncTask.SplashTaskManager splashTaskManager = new SplashAsyncTask.SplashTaskManager() {
        @Override
        public void onTaskFinished(Integer taskResult) {
            if (taskResult == 0) {
                LogService.log(TAG, "run() called");
                startApp();
            } else if (taskResult == 1) {
                // copy wasn't succeed: possibly there is not free space or no available storage:
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
                builder.setTitle(getString(R.string.message_error))
                        .setMessage(getString(R.string.alert_not_enough_space_on_device))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.message_ok).toUpperCase(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                builder.create().show();
            } else {
                // relaunch splash task again:
                new SplashAsyncTask(SplashActivity.this, splashTaskManager)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    /**
     * On first use the flag is cleared before the help screen starts, and the splash finishes.
     * Otherwise ConsentUtils.checkGDPR chooses the next step.
     */
    private void startApp() {
        if (Utils.getFirstUse(this)) {
            Intent i = new Intent(this, HelpActivity.class);

            Utils.setFirstUse(this, false);
            startActivity(i);
            finish();
        } else {
            // Check GDPR consent:
            ConsentUtils.checkGDPR(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
