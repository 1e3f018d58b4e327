/*
 * Lets the user pick and cut a segment of one audio file. onCreate reads the path and any earlier
 * range from the arguments, builds a MediaPlayer and reads metadata; onCreateView then uses the
 * resulting duration to size a RangeSeekBar. startTime and endTime, in whole seconds, are the
 * state that the seek bar writes and that both preview playback and the FFmpeg cut read. OK or
 * Cancel hands the chosen range and resulting file path back to MainActivity through
 * hideAudioCutterFragment.
 */
package com.calvavik.fragment;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.ffmpeg.IFFmpegCommandManager;
import com.calvavik.ffmpeg.RunFFmpegCommand;
import com.calvavik.utils.BitmapUtil;
import com.calvavik.utils.Constant;
import com.calvavik.utils.FireBaseHelper;
import com.calvavik.utils.LogService;
import com.calvavik.utils.RangeSeekBar;
import com.calvavik.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AudioCutterFragment extends Fragment {
    /**
     * Whole seconds from the start of the file. The seek bar listener updates them, and the
     * preview and the cut read them.
     */
    private long startTime;
    private long endTime;

    private TextView startTimeTw;
    private TextView startTw;
    private TextView endTimeTw;
    private TextView endTw;
    private RangeSeekBar<Long> seekbar;

    /**
     * Whole seconds, after onCreate truncates the millisecond value.
     */
    private long duration;
    private MediaPlayer player;
    private String titleText;
    private String artistText;
    private String audioPath;
    private ImageView playBtn;
    /**
     * Seconds shown past startTime during a preview. The timer tick increments it, and
     * stopPlayBack resets it to 0.
     */
    private int sec = 0;
    private ProgressDialog loadingDialog;
    private Timer playTimer;
    /**
     * Bound to the looper of the thread that constructs the fragment. It holds at most one pending
     * preview stop.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without this key, the player stays null and both times stay 0.
        audioPath = bundle.getString("audioPath");
        if (audioPath != null) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            // MediaPlayer.create returns null on failure. It is built before the metadata read so
            // that its duration can serve as a fallback.
            player = MediaPlayer.create(getActivity(), Uri.parse(audioPath));
            try {
                mediaMetadataRetriever.setDataSource(audioPath);
                artistText = mediaMetadataRetriever.
                        extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                titleText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                // The duration key is in milliseconds. A missing value makes parseLong throw, and
                // the catch then takes the player's duration, also in milliseconds.
                duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                if (player != null) {
                    duration = player.getDuration();
                }
            } finally {
                try {
                    mediaMetadataRetriever.release();
                } catch (Throwable ex) {
                    LogService.log("AudioCutterFragment onCreate", "error ex: " + ex);
                }
            }
            // Truncates milliseconds to seconds, so 185400 becomes 185.
            duration /= 1000;
            long startT = bundle.getLong("start");
            long endT = bundle.getLong("end");
            // A -1 in either value means no earlier selection, so the whole file is selected: a
            // duration of 185 gives 0 to 185.
            if (startT == -1 || endT == -1) {
                startTime = 0;
                endTime = duration;
                LogService.log("duration", duration + "");
            } else {
                startTime = startT;
                endTime = endT;
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewAudioCutter = inflater.inflate(R.layout.audio_cut_layout, container, false);
        TextView textArtist = (TextView) viewAudioCutter.findViewById(R.id.textArtist);
        textArtist.setText(artistText == null ? "Artist" : artistText);
        TextView textTitle = (TextView) viewAudioCutter.findViewById(R.id.textTitle);
        textTitle.setText(titleText == null ? "Title" : titleText);

        // Two label pairs show the same range, and the listener refreshes both. During a preview,
        // startTw shows the playing position instead.
        startTimeTw = (TextView) viewAudioCutter.findViewById(R.id.textStart);
        startTimeTw.setText(formatTime(startTime));
        endTimeTw = (TextView) viewAudioCutter.findViewById(R.id.textEnd);
        endTimeTw.setText(formatTime(endTime));
        startTw = (TextView) viewAudioCutter.findViewById(R.id.textS);
        startTw.setText(formatTime(startTime));
        endTw = (TextView) viewAudioCutter.findViewById(R.id.textE);
        endTw.setText(formatTime(endTime));

        playBtn = (ImageView) viewAudioCutter.findViewById(R.id.button_play);

        (viewAudioCutter.findViewById(R.id.preview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview lasts as long as the range is wide: a range of 30 to 75 plays for 45
                // seconds.
                playSoundForXSeconds((int) (endTime - startTime));
            }
        });

        (viewAudioCutter.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayBack();
                ((MainActivity) getActivity()).hideAudioCutterFragment(-1, -1, "");
            }
        });
        (viewAudioCutter.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayBack();
                cutAudio(audioPath, startTime, endTime);
            }
        });
        seekbar = (RangeSeekBar) viewAudioCutter.findViewById(R.id.rangeSeekBar1);
        // The bar spans 0 to duration in seconds, so onCreate must have set duration first.
        seekbar.setNewRanges(0L, duration);
        seekbar.setSelectedMinValue(startTime);
        seekbar.setSelectedMaxValue(endTime);
        seekbar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {
                // Keeping the fields in step here means the preview and the cut always use the
                // latest handle positions.
                startTime = minValue;
                endTime = maxValue;
                startTimeTw.setText(formatTime(startTime));
                endTimeTw.setText(formatTime(endTime));
                startTw.setText(formatTime(startTime));
                endTw.setText(formatTime(endTime));
            }
        });
        return viewAudioCutter;
    }

    // Formats a number of seconds as mm:ss
    public String formatTime(long sec) {
        long mm = sec / 60;
        long ss = sec % 60;

        long ss1 = ss % 10;
        ss = ss / 10;

        long mm1 = mm % 10;
        mm = mm / 10;

        return mm + "" + mm1 + ":" + ss + "" + ss1;
    }

    /**
     * Toggles playback. When it starts, a main-thread stop is posted for seconds * 1000 ms later,
     * replacing any stop still queued from an earlier preview.
     */
    private void playSoundForXSeconds(int seconds) {
        // A null player, left by a failed create, makes the preview button do nothing.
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
                // A second tap while playing stops early. Any stop still queued later finds the
                // player idle, so it does nothing.
                stopPlayBack();
            }
        }
    }

    private void stopPlayBack() {
        // The isPlaying check makes a late delayed stop harmless once playback has already ended.
        if (player != null && player.isPlaying()) {
            try {
                playTimer.cancel();
                // Pausing rather than stopping keeps the player prepared, so the next start and
                // seekTo need no new prepare.
                player.pause();
                seekbar.setEnabled(true);
                playBtn.setImageResource(R.drawable.play_preview_btn);
                sec = 0;
                seekbar.setPreview(false);
                // Puts the label back to the range start after the preview has moved it.
                startTw.setText(formatTime(startTime));
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    private void startPlayBack() {
        try {
            player.start();
            // Seek positions are in milliseconds, so a start of 30 seeks to 30000.
            player.seekTo((int) (startTime * 1000));
            seekbar.setEnabled(false);
            playBtn.setImageResource(R.drawable.pause_preview_btn);
            seekbar.setPreviewValue(startTime);
            seekbar.setPreview(true);
            // The first tick runs at once and shows startTime + 1. Each later second adds one, so
            // a range starting at 30 shows 31, 32 and so on.
            sec = 1;
            playTimer = new Timer();
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on a background thread, so the view updates and the counter
                    // change are posted to the seek bar's UI thread.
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
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the preview timer and releases the player, whether or not a preview was ever started.
     */
    @Override
    public void onDestroy() {
        try {
            if (playTimer != null) {
                playTimer.cancel();
            }
            if (player != null) {
                player.stop();
                player.release();
                // Nulling the player makes later preview taps skip through the null checks.
                player = null;
            }
        } catch (Throwable ex) {
            LogService.log("AudioCutterFragment onDestroy", "error ex: " + ex);
        }
        super.onDestroy();
    }

    /**
     * The parameters shadow the fields of the same name, so the callbacks report the values passed
     * in here.
     */
    public void cutAudio(final String inputPath, final long startTime, final long endTime) {

        // FFmpeg reads this copy, not the original path.
        String inputPathFullname = BitmapUtil.copyAudioFile(inputPath);

        // Both the copy and the cut output are added to MainActivity's static list,
        // copyOfOriginalMediaFilesList.
        MainActivity.copyOfOriginalMediaFilesList.add(inputPathFullname);

        // The millisecond timestamp gives each cut its own output file name, and the prefix keeps
        // it apart from the copy, which BitmapUtil names audio_<ms>.aac.
        final String outputPath = Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getActivity()) + File.separator + "audio_cut_" + System.currentTimeMillis() + ".aac";

        // -ss is the start and -t the length, both in seconds: a range of 30 to 75 gives "-ss 30
        // -t 45". The project directory string is the first token.
        String command = Constant.getProjectDir(getContext()) + " -ss " + startTime + " -t " + (endTime - startTime) + " -i " + inputPathFullname + " " + outputPath;

        MainActivity.copyOfOriginalMediaFilesList.add(outputPath);

        LogService.log("COMMMAND_FFMOEG", inputPathFullname);
        LogService.log("COMMMAND_FFMOEG", command);

        // Each space starts a new argument, so a path is passed whole only if it contains no
        // spaces.
        String[] cmd = command.split(" ");
        new RunFFmpegCommand().executeCommand(getContext(), cmd, new IFFmpegCommandManager() {
            @Override
            public void onStart() {
                FireBaseHelper.sendLogEvent("converting to gif begin");
                // Created when the command starts and dismissed in onFailure or onSuccess. It
                // cannot be cancelled, so the user waits for the result.
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setIndeterminate(true);
                loadingDialog.setMessage(getString(R.string.alert_audio_rendering));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }

            @Override
            public void onFailure(String message) {
                LogService.log("FFMPEG_LIB_FAILURE", message);
                loadingDialog.dismiss();
                ((MainActivity) getActivity()).hideAudioCutterFragment(startTime, endTime, audioPath);
            }


            @Override
            public void onProgress(String message) {
                FireBaseHelper.sendLogEvent("rendering");
            }

            @Override
            public void onSuccess() {
                // From here on, the fragment points at the cut file, which is also what is passed
                // back.
                audioPath = outputPath;
                loadingDialog.dismiss();
                ((MainActivity) getActivity()).hideAudioCutterFragment(startTime, endTime, outputPath);
            }

            @Override
            public void onFinish(String message) {

            }

        });

    }
}
