/*
 * Lets the user pick a window of up to six seconds from a video, preview it, and cut it with an
 * external ffmpeg process. onCreate reads the video path from the launching intent, works out the
 * duration in whole seconds and sets up the range bar. The bar's listener keeps startTime and
 * endTime six seconds apart inside the video, or spanning the whole video if it is shorter. The
 * preview button plays from startTime, a Handler stops playback after the window length, and a
 * Timer moves the preview marker each second. The OK button runs VideoCut in the background, which
 * returns the output file's URI through setResult and then finishes.
 */
package com.calvavik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvavik.utils.Constant;
import com.calvavik.utils.LogService;
import com.calvavik.utils.RangeSeekBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class VideoCutActivity extends Activity {
    private static final String TAG = VideoCutActivity.class.getSimpleName();

    private RangeSeekBar<Long> seekbar;
    private VideoView player;
    private ImageView playBtn;
    private TextView startTimeTw, endTimeTw, startTw, endTw;
    private String videoPath;
    /**
     * All three are in whole seconds. endTime - startTime sets the preview length, while the
     * ffmpeg cut always asks for six seconds from startTime.
     */
    private long startTime, endTime, duration;
    /**
     * Seconds elapsed in the current preview: 0 when idle, set to 1 when playback starts, and
     * advanced on each timer tick.
     */
    private int sec = 0;
    private Timer playTimer;
    /**
     * Created together with the activity on the main thread, so delayed stops run there. It also
     * holds the pending stop that a new preview clears.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cut);

        // The data URI string is used as a plain path by both the VideoView and
        // MediaMetadataRetriever. Without it, duration and both times stay 0 while the views below
        // are still set up.
        videoPath = getIntent().getDataString();
        if (videoPath != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            player = (VideoView) findViewById(R.id.videoView);
            player.setVideoPath(videoPath);
            player.seekTo(1);

            try {
                retriever.setDataSource(videoPath);
                String time = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds.
                duration = Long.parseLong(time);
            } catch (Throwable e) {
                e.printStackTrace();
                // If the retriever cannot read the source, the VideoView's own duration is used
                // instead, also in milliseconds.
                duration = player.getDuration();
            } finally {
                try {
                    retriever.release();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Converted to whole seconds by truncation, e.g. 14,700 ms becomes 14, so the range
            // bar and the cut work on integral seconds.
            duration = duration / 1000;
            startTime = 0;
            // The initial window is the first six seconds, or the whole video if it is shorter: a
            // 4 s clip gives 0 to 4.
            endTime = startTime + 6;
            if (startTime + 6 > duration) {
                endTime = duration;
            }
            LogService.log("duration", duration + "");
        }

        startTimeTw = (TextView) findViewById(R.id.textStart);
        startTimeTw.setText(formatTime(startTime));
        endTimeTw = (TextView) findViewById(R.id.textEnd);
        endTimeTw.setText(formatTime(endTime));

        startTw = (TextView) findViewById(R.id.textS);
        startTw.setText(formatTime(startTime));
        endTw = (TextView) findViewById(R.id.textE);
        endTw.setText(formatTime(endTime));
        playBtn = (ImageView) findViewById(R.id.button_play);

        findViewById(R.id.preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the preview for the current window length; a window from 8 to 14 plays
                // for 6 seconds.
                playVideoForXSeconds((int) (endTime - startTime));
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                VideoCutActivity.this.finish();
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on the shared thread pool, so the cut is not queued behind other
                // AsyncTasks.
                new VideoCut().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        seekbar = (RangeSeekBar<Long>) findViewById(R.id.rangeSeekBar1);
        // The bar spans the whole video in seconds and starts with the initial window selected.
        seekbar.setNewRanges(Long.parseLong("0"), duration);
        seekbar.setSelectedMinValue(startTime);
        seekbar.setSelectedMaxValue(endTime);

        // Keeps the selected range at 6 seconds, clamped to the video bounds
        seekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                // A changed minimum means the left thumb moved. The end follows six seconds ahead
                // and, if it passes the video end, both shift back: with duration 20 and min 17,
                // end 23 becomes 20 and start becomes 14.
                if (startTime != minValue) {
                    startTime = minValue;
                    endTime = startTime + 6;
                    if (endTime > duration) {
                        startTime -= endTime - duration;
                        endTime = duration;
                        if (startTime < 0) {
                            startTime = 0;
                        }
                        seekbar.setSelectedMinValue(startTime);
                    }
                    seekbar.setSelectedMaxValue(endTime);
                } else {
                    // Otherwise the right thumb moved and the start follows six seconds behind.
                    // With max 4, start -2 pushes end up to 6, or to the duration if that is
                    // smaller, and start to 0.
                    endTime = maxValue;
                    startTime = endTime - 6;

                    if (startTime < 0) {
                        endTime += Math.abs(startTime);
                        if (endTime > duration) {
                            endTime = duration;
                        }
                        seekbar.setSelectedMaxValue(endTime);
                        startTime = 0;
                    }
                    seekbar.setSelectedMinValue(startTime);
                }
                // startTw doubles as the preview position label, so it is reset here along with
                // the window labels.
                startTimeTw.setText(formatTime(startTime));
                endTimeTw.setText(formatTime(endTime));
                startTw.setText(formatTime(startTime));
                endTw.setText(formatTime(endTime));
            }
        });
    }

    // Formats a number of seconds as mm:ss
    public String formatTime(long time) {
        // Splits seconds and minutes into tens and ones digits to pad each to two places. For 125,
        // sec is 5 (digits 0 and 5) and min is 2 (digits 0 and 2), giving "02:05".
        long sec, min, dmin, dsec;

        sec = time % 60;
        dsec = sec % 10;
        sec = sec / 10;

        min = time / 60;
        dmin = min % 10;
        min = min / 10;

        return min + "" + dmin + ":" + sec + "" + dsec;
    }

    /**
     * Toggles the preview. When idle it plays and posts a stop after the given number of seconds,
     * replacing any stop still queued from an earlier preview; when playing it stops at once.
     */
    private void playVideoForXSeconds(int seconds) {
        // Nothing happens before onCreate has found a video, or after onDestroy has cleared
        // player.
        if (player != null) {
            if (!player.isPlaying()) {
                startPlayBack();
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayBack();
                    }
                }, seconds * 1000);
            } else {
                stopPlayBack();
            }
        }
    }

    /**
     * Ends a preview by cancelling the tick timer, pausing the video, re-enabling the range bar
     * and resetting sec and the position label to startTime.
     */
    private void stopPlayBack() {
        if (player != null) {
            try {
                playTimer.cancel();
                if (player.isPlaying())
                    player.pause();

                seekbar.setEnabled(true);
                playBtn.setImageResource(R.drawable.play_preview_btn);
                sec = 0;
                seekbar.setPreview(false);
                startTw.setText(formatTime(startTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the video, then seeks to startTime in milliseconds. It locks the range bar so the
     * window cannot move mid-preview and puts the bar into preview mode with its marker at
     * startTime.
     */
    private void startPlayBack() {
        try {
            player.start();
            player.seekTo((int) (startTime * 1000));
            seekbar.setEnabled(false);
            playBtn.setImageResource(R.drawable.pause_preview_btn);
            seekbar.setPreviewValue(startTime);
            seekbar.setPreview(true);
            sec = 1;

            // A new Timer is made on each start. It fires at once and then every second on its own
            // thread, so the UI work is posted to the seekbar. Because sec starts at 1, the first
            // tick already shows startTime + 1.
            playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    seekbar.post(new Runnable() {
                        @Override
                        public void run() {
                            seekbar.setPreviewValue(startTime + sec);
                            startTw.setText(formatTime(startTime + sec));
                            sec++;
                        }
                    });
                }
            }, 0, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // A timer exists only if a preview was ever started. In that case playback is stopped and
        // the timer cancelled, so no tick runs after the activity is gone.
        if (playTimer != null) {
            player.stopPlayback();
            player = null;
            playTimer.cancel();
        }
        super.onDestroy();
    }

    // Runs ffmpeg to cut 6 seconds from startTime and scale the result to 480x480
    private String cutAndResizeVideo(final String path) {
        // The output sits next to the input with "_vine" before ".mp4", so /x/clip.mp4 becomes
        // /x/clip_vine.mp4. Any older file there is deleted first, so a file present afterwards
        // comes from this run.
        String outPath = new File(path).getParent() + File.separator + new File(path).getName().replace(".mp4", "_vine.mp4");

        File file = new File(outPath);
        if (file.exists())
            file.delete();

        // The first element is the program that is started. -ss gets "00:" plus the mm:ss start,
        // so startTime 75 gives 00:01:15. -t fixes the length at six seconds, and -y lets ffmpeg
        // overwrite the output.
        String[] comm = new String[]{Constant.getProjectDir(VideoCutActivity.this), "-i", path, "-ss", "00:" + formatTime(startTime), "-t",
                "00:00:06", "-async", "1", "-vf", "scale=480:480", "-vcodec", "libx264", "-profile:v", "main", "-pix_fmt", "yuv420p",
                "-strict", "experimental", "-y", outPath};
        Process process = null;
        try {
            // stderr is merged into stdout so a single reader drains all of ffmpeg's output.
            // Reading to the end before waitFor keeps the process from blocking on a full pipe.
            process = new ProcessBuilder(comm).redirectErrorStream(true).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            LogService.log(TAG, "cutAndResizeVideo: ***Starting FFMPEG***");
            while ((line = reader.readLine()) != null) {
                LogService.log(TAG, "***" + line + "***");
            }
            LogService.log(TAG, "***Ending FFMPEG***");
            reader.close();
            // A failed run may leave a partial file; it is removed so the caller sees no cut.
            if (process.waitFor() != 0) {
                file.delete();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // destroy also runs after a normal exit, which releases the process's resources
                // either way.
                process.destroy();
            }
        }
        // The path is returned whether or not ffmpeg succeeded or the process failed to start; a
        // failed cut leaves no file there, which the caller reports as a corrupt file.
        return outPath;
    }

    /**
     * Shows a progress dialog on the UI thread, runs the cut off that thread, and hands the output
     * path back as the activity result.
     */
    private class VideoCut extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(VideoCutActivity.this, "Please wait", "Cutting video...");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params are ignored; the input path comes from the activity's videoPath field.
            return cutAndResizeVideo(videoPath);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            Intent returnIntent = new Intent();
            // The output file path is parsed as a URI. The caller receives RESULT_OK with it even
            // when the cut produced no file.
            returnIntent.setData(Uri.parse(result));

            setResult(RESULT_OK, returnIntent);
            VideoCutActivity.this.finish();
            super.onPostExecute(result);
        }
    }
}
