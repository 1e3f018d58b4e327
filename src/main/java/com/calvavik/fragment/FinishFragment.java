/*
 * Shows the finished frame for the frame ID passed in the arguments, and lets the user save it or
 * share it by mail, Facebook, Instagram or Twitter, either as a photo or as a rendered MP4.
 * onCreate fixes the output picture and video paths once, and onCreateView builds the square frame
 * view after the first layout pass. Each share button either captures the frame's drawing cache
 * and watermarks it, or, for video and audio frames, reuses the rendered file only while it exists
 * and rendering was not stopped. Otherwise VideoRenderingTask runs an ffmpeg video command, then
 * an optional audio command and a merge command, and finally commandExecutionSuccess sends the
 * file to the target recorded in social and isSocial. The fields bitmap, isRenderKilled, videoFile
 * and progressDialogForRendering are shared by the buttons, the rendering callbacks and the ad
 * callback.
 */
package com.calvavik.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.calvavik.AppConfig;
import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.ffmpeg.IFFmpegCommandManager;
import com.calvavik.ffmpeg.RunFFmpegCommand;
import com.calvavik.frames.FastRenderingQuality;
import com.calvavik.frames.Frame;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;
import com.calvavik.frames.MediumRenderingQuality;
import com.calvavik.utils.AppoDealSDKManager;
import com.calvavik.utils.BitmapUtil;
import com.calvavik.utils.Constants;
import com.calvavik.utils.DialogFactory;
import com.calvavik.utils.FireBaseHelper;
import com.calvavik.utils.GeneralCallBack;
import com.calvavik.utils.InstagramHelper;
import com.calvavik.utils.LogService;
import com.calvavik.utils.SingleMediaScanner;
import com.calvavik.utils.TwitterShareUtil;
import com.calvavik.utils.Utils;
import com.calvavik.utils.sharelisteners.IShareListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate reads frameID and sets the file paths, onCreateView wires
 * the buttons and defers frame construction to a layout listener, and onActivityCreated then
 * enables or disables the buttons again from stored frame data. Every button handler dereferences
 * frameLayout, so it must have been built by that listener before a tap.
 */
public class FinishFragment extends Fragment {
    private static final String TAG = FinishFragment.class.getSimpleName();
    public static boolean isRated = false;
    /**
     * Named once per fragment instance with a seconds timestamp, so every photo save from the same
     * screen writes over the same file.
     */
    private File pictureFile;
    /**
     * Named with a millisecond timestamp and used as the ffmpeg output; "exists and not stopped"
     * is the test every button uses to decide between reusing it and rendering again.
     */
    private File videoFile;
    private VideoView videoView;
    /**
     * -1 means no frame was chosen; every value above -1 is looked up in Frames and enables the
     * buttons.
     */
    private int frameID;
    public LinearLayout frameHolder;
    private FramesLayout frameLayout;
    private LinearLayout facebook;
    private LinearLayout email;
    private LinearLayout instagram;
    private LinearLayout twitter;
    /**
     * Drawing cache of frameLayout, captured lazily by the first button press and captured again
     * when it is null or recycled; the watermark is drawn into it in place.
     */
    private Bitmap bitmap;
    private Button playPauseButton;
    /**
     * One dialog shared by every rendering stage; it is null whenever no stage is showing, and
     * showProgressDialog creates it again on demand.
     */
    private ProgressDialog progressDialogForRendering;
    /**
     * Set to false by the failure callbacks of both ffmpeg stages.
     */
    private boolean isFFmpegRenderingOk = true;
    /**
     * Photo handed to the Facebook share; only the Facebook button assigns it, right after
     * watermarking.
     */
    private Bitmap selectedBitmap = null;
    /**
     * Rendered video to post on Facebook; it is set just before postMessageToFacebook and cleared
     * again once the video content is handed over.
     */
    private File selectedVideoFile;
    private LinearLayout save;
    /**
     * Passed to postToFacebook and reset to false after each call.
     */
    private boolean mIsShowFaceBookDialog;
    /**
     * True after the user presses Stop during any rendering stage; each stage's onStart sets it
     * back to false, and commandExecutionSuccess deletes the output instead of using it while it
     * is true.
     */
    private boolean isRenderKilled = false;
    /**
     * Looked up only when frameID is above -1, so it stays null on the "no frame selected" screen.
     */
    private Frame frame;
    /**
     * Receives the built Facebook share content; when it is null, postToFacebook builds the
     * content but nothing is posted.
     */
    private IShareListener shareListener;
    /**
     * Side of the square frame: 85% of the screen width, possibly replaced by the stored frame
     * width once layout runs.
     */
    private int width;
    /**
     * Share target chosen by the button that started rendering: 0 Facebook (also the save button),
     * 1 Instagram, 2 mail, 3 play in place; the ad-closed callback reads it too.
     */
    private int social;
    /**
     * True when rendering was started to share or play the result, and false only from the save
     * button, which then shows just the "Video saved" dialog.
     */
    @SuppressWarnings("boxing")
    private boolean isSocial;
    /**
     * Only the listener is set here; onCreate calls getArguments().getInt("frameID"), so the
     * caller must also supply arguments that hold that key before the fragment is created.
     */
    @SuppressWarnings("boxing")

    public static FinishFragment newInstance(IShareListener shareListener) {
        FinishFragment frag = new FinishFragment();
        frag.setShareListener(shareListener);
        return frag;
    }

    /**
     * Prepares the output locations and the ads before the view exists. Folders are created parent
     * first because File.mkdir makes a single level: "Calvavik" must exist before "Videos" and
     * "Pictures" can be made inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        frameID = getArguments().getInt("frameID");
        String videoFileName = "calvavik_video_";
        String directory = Environment.getExternalStorageDirectory() + "/Calvavik";
        File folder = new File(directory);
        if (!folder.exists()) {
            folder.mkdir();
        }
        String videoFolderName = "Videos";
        File videoFolder = new File(directory, videoFolderName);
        if (!videoFolder.exists()) {
            videoFolder.mkdir();
        }
        // Example: a clock reading of 123456789 ms gives "calvavik_video_123456789.mp4".
        videoFile = new File(videoFolder, videoFileName + Calendar.getInstance().getTimeInMillis() + ".mp4");
        String pictureFileName = "picture";
        String pictureFolderName = "Pictures";
        File pictureFolder = new File(directory, pictureFolderName);
        if (!pictureFolder.exists()) {
            pictureFolder.mkdir();
        }
        // The same clock value is divided by 1000 here, so 123456789 ms gives "picture123456.jpg";
        // two saves within one second would share a name even across instances.
        pictureFile = new File(pictureFolder, pictureFileName + Calendar.getInstance().getTimeInMillis() / 1000 + ".jpg");
        isRenderKilled = false;
        // Ads are prepared only for users who have not upgraded, and the kind of ad follows a
        // stored flag that commandExecutionSuccess flips after each ad it shows, so consecutive
        // renders alternate between interstitial and skippable video.
        if(!AppConfig.getIfAppWasUpgraded(getContext())){
            if(Utils.getToShowInterstitialAppoDealAds(getActivity())) {
                AppoDealSDKManager.initInterstitialAd(getActivity(), appoDealAdsManager);
            } else {
                AppoDealSDKManager.initSkippableVideoAd(getActivity(), appoDealAdsManager);
            }
        }
        super.onCreate(savedInstanceState);
    }


    /**
     * Inflates the screen, wires the five share/save buttons and the play button, and schedules
     * the frame view to be built once frameHolder has been measured. All buttons start enabled
     * only when a frame ID is set.
     */
    @SuppressWarnings("boxing")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.finish_fragment, container, false);

        // With frameID -1 the frame stays null and the text message below is shown instead of a
        // FramesLayout.
        if(frameID > -1) {
            frame = Frames.newInstance(getActivity()).getFrameWithId(frameID);
        }
        frameHolder = (LinearLayout) v.findViewById(R.id.frameHolder);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        playPauseButton = (Button) v.findViewById(R.id.buttonPlayPause);
        // Hidden until the layout listener finds the frame holds video or audio, since there is
        // nothing to play otherwise.
        playPauseButton.setVisibility(View.GONE);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the existing render in place; if the file is missing or the last render
                // was stopped, rendering starts with action 3, which calls setVideo when it
                // succeeds.
                if (videoFile.exists() && !isRenderKilled) {
                    setVideo();
                    videoView.start();
                } else {
                    new VideoRenderingTask().init(getActivity(), 3, true);
                }
            }
        });
        final ViewTreeObserver frameHolderObserver = frameHolder.getViewTreeObserver();
        // Example: a 1080 px wide screen gives a 918 px frame side.
        width = (int) (dm.widthPixels * 0.85);
        if (frameID == -1) {
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.no_frame_selected);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Text size is 2% of the screen height, so a 1920 px tall screen gives 38.4.
            tv.setTextSize(0.02f * dm.heightPixels);
            frameHolder.addView(tv);
        } else {
            // frameHolder has no height until the first layout pass, so sizing waits for it; the
            // listener removes itself first so the frame is built only once.
            frameHolderObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    frameHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int height;
                    // The frame is square and must fit the shorter side. Example: a 700 px tall
                    // holder with a 918 px width uses 700 x 700, unless a stored frame width other
                    // than -1 replaces it.
                    if (frameHolder.getHeight() < width) {
                        height = frameHolder.getHeight();
                        // The layout pass can arrive after the fragment is detached; without the
                        // activity neither the stored width nor the frame can be built.
                        if (getActivity() == null) {
                            return;
                        }
                        int fetchedHeight = Utils.getFrameWidth(getActivity().getBaseContext());
                        if (fetchedHeight != -1) {
                            height = fetchedHeight;
                        }
                        frameLayout = new FramesLayout(getActivity(), frame, false, frameID, true, height, height, ((MainActivity) getActivity()).getManager(), false, playPauseButton);
                        LayoutParams params = new LayoutParams(height, height);
                        frameHolder.removeAllViews();
                        frameHolder.addView(frameLayout, params);
                    } else {
                        // The holder is at least as tall as the width, so the width is used, again
                        // replaced by the stored frame width when one exists.
                        height = Utils.getFrameWidth(getActivity().getBaseContext());
                        if (height != -1) {
                            width = height;
                        }
                        frameLayout = new FramesLayout(getActivity(), frame, false, frameID, true, width, width, ((MainActivity) getActivity()).getManager(), false, playPauseButton);
                        LogService.log(TAG, "frameLayout.getAudioStartTime() here 4 after : " + frameLayout.getAudioStartTime());
                        LayoutParams params = new LayoutParams(width, width);
                        frameHolder.removeAllViews();
                        frameHolder.addView(frameLayout, params);
                    }
                    //init video if frame has video.
                    if (frameLayout.isVideoOrAudio()) {
                        playPauseButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // Facebook needs a rendered MP4 for video frames and a watermarked bitmap for photo
        // frames, and both paths require a connected network before posting.
        facebook = (LinearLayout) v.findViewById(R.id.facebook);
        facebook.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache is captured only when missing or recycled, so the other buttons and
                // setWatermark reuse the same bitmap object.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameLayout.getDrawingCache();
                }
                // This button tests isVideo while the mail, save and Instagram buttons test
                // isVideoOrAudio, so a frame with audio but no video is posted here as a photo.
                if (frameLayout.isVideo()) {
                    if (videoFile.exists() && !isRenderKilled) {
                        selectedVideoFile = videoFile;
                        if (checkInternetConnection()) {
                            postMessageToFacebook();
                        } else {
                            Toast.makeText(getActivity(), "There is no internet", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Action 0 with isSocial true: after rendering, commandExecutionSuccess
                        // shows the player and posts the new file to Facebook.
                        new VideoRenderingTask().init(getActivity(), 0, true);
                    }
                } else {
                    setWatermark();
                    selectedBitmap = bitmap;
                    if (checkInternetConnection()) {
                        postMessageToFacebook();
                    } else {
                        Toast.makeText(getActivity(), "There is no internet", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Twitter always gets the watermarked photo written to a file, even for video frames.
        twitter = (LinearLayout) v.findViewById(R.id.twitter);
        twitter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameLayout.getDrawingCache();
                }
                setWatermark();
                TwitterShareUtil.share(getActivity(), Utils.writeToFile(bitmap));
            }
        });

        // Video and audio frames are mailed as the rendered MP4 (rendering first with action 2
        // when needed); photo frames are mailed as a watermarked image file.
        email = (LinearLayout) v.findViewById(R.id.email);
        email.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameLayout.getDrawingCache();
                }
                if (frameLayout.isVideoOrAudio()) {
                    if (videoFile.exists() && !isRenderKilled) {
                        sendMail("mail", videoFile);
                    } else {
                        new VideoRenderingTask().init(getActivity(), 2, true);
                    }
                } else {
                    setWatermark();
                    sendMail("mail", Utils.writeToFile(bitmap));
                }
            }
        });

        // Save renders with isSocial false, so a successful render only shows the "Video saved"
        // dialog; photo frames are written straight to pictureFile.
        save = (LinearLayout) v.findViewById(R.id.save);
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameLayout.getDrawingCache();
                }
                if (frameLayout.isVideoOrAudio()) {
                    // Rendering already wrote the file to the Videos folder, so saving again only
                    // reports its path.
                    if (videoFile.exists() && !isRenderKilled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        String message = "Video already saved to: \n" + videoFile.getAbsolutePath();
                        builder.setMessage(message).setPositiveButton("Ok", null);
                        builder.create();
                        builder.show();
                    } else {
                        new VideoRenderingTask().init(getActivity(), 0, false);
                    }
                } else {
                    setWatermark();
                    // The watermarked bitmap overwrites pictureFile, and the media scanner then
                    // registers the file so it appears in the gallery.
                    BitmapUtil.writeFile(bitmap, pictureFile);
                    new SingleMediaScanner(getActivity(), pictureFile);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final String message = "Photo saved to: \n" + pictureFile.getAbsolutePath();
                    builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.create();
                    builder.show();
                    // The saved photo no longer needs the temporary media copies, so they are
                    // removed once the dialog is shown.
                    deleteTheCopyOfOriginalMediaFiles();
                }
            }
        });

        // Instagram gets the MP4 with the video flag set to true for video and audio frames
        // (rendering with action 1 first when needed), or a watermarked image file with the flag
        // set to false.
        instagram = (LinearLayout) v.findViewById(R.id.instagram);
        instagram.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameLayout.getDrawingCache();
                }
                if (frameLayout.isVideoOrAudio()) {
                    if (videoFile.exists() && !isRenderKilled) {
                        InstagramHelper.shareOnInstagram(getActivity(), videoFile, true);
                    } else {
                        new VideoRenderingTask().init(getActivity(), 1, true);
                    }
                } else {
                    setWatermark();
                    InstagramHelper.shareOnInstagram(getActivity(), Utils.writeToFile(bitmap), false);
                }
            }
        });

        // This first state is overwritten in onActivityCreated, which also checks whether the
        // stored frame data is complete.
        if (frameID == -1) {
            facebook.setEnabled(false);
            twitter.setEnabled(false);
            email.setEnabled(false);
            save.setEnabled(false);
            instagram.setEnabled(false);
            playPauseButton.setEnabled(false);
        } else {
            facebook.setEnabled(true);
            twitter.setEnabled(true);
            email.setEnabled(true);
            save.setEnabled(true);
            instagram.setEnabled(true);
            playPauseButton.setEnabled(true);
        }
        v.setKeepScreenOn(true);
        return v;
    }

    /**
     * Enables the buttons only when the stored frame data is complete. Traced: an empty stored
     * string gives false; stored JSON for a different frameID gives true; the same frameID with
     * any "datas" entry whose "bitmap_uri" is "" gives false. A JSONException leaves the value
     * true, because it was set before parsing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogService.log(TAG, "onActivityCreated frameID :  " + frameID + "  isComplete : ");
        if (frameID > -1) {
            String dataString = Utils.getDatas(getActivity().getApplicationContext());
            boolean isComplete = false;
            if (!dataString.equals("")) {
                isComplete = true;
                try {
                    JSONObject jsonObject = new JSONObject(dataString);
                    if (jsonObject.getInt("frameID") == frameID) {
                        JSONArray jsonArray = jsonObject.getJSONArray("datas");
                        isComplete = true;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (jsonArray.getJSONObject(i).getString("bitmap_uri").equals("")) {
                                isComplete = false;
                            }
                        }
                    } else {
                        isComplete = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            LogService.log(TAG, "onActivityCreated frameID :  " + frameID + "  isComplete : " + isComplete);
            facebook.setEnabled(isComplete);
            twitter.setEnabled(isComplete);
            email.setEnabled(isComplete);
            save.setEnabled(isComplete);
            instagram.setEnabled(isComplete);
            playPauseButton.setEnabled(isComplete);
        } else {
            facebook.setEnabled(false);
            twitter.setEnabled(false);
            email.setEnabled(false);
            save.setEnabled(false);
            instagram.setEnabled(false);
            playPauseButton.setEnabled(false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * if the videoview is playing it properly initialize it during resume.
     */
    @Override
    public void onResume() {
        if (videoView != null) {
            videoView.refreshDrawableState();
            // Seeking to 1 ms makes the player draw a video frame again after resume without
            // starting playback.
            videoView.seekTo(1);
        }
        // Lets the ad SDK wrapper resume with the activity.
        AppoDealSDKManager.resumeAd(getActivity());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setShareListener(IShareListener shareListener) {
        this.shareListener = shareListener;
    }

    /**
     * This method starts Mail like application to send the final image or video to other users.
     *
     * @param name    - text to match in the package or activity name of the application, example- mail.
     * @param file    - path where the image or video is saved, after creation by the application.
     */
    private void sendMail(String name, File file) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sendIntent, 0);
        if (!activityList.isEmpty()) {
            Iterator<ResolveInfo> iterator = activityList.iterator();
            while (iterator.hasNext()) {
                ResolveInfo app = iterator.next();

                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_VIEW);
                // Names are lowercased with Locale.US so the match does not depend on the device
                // locale; "mail" would match both a package like "x.mail" and an activity like
                // "x.MailActivity".
                if (app.activityInfo.packageName.toLowerCase(Locale.US).contains(name) || app.activityInfo.name.toLowerCase(Locale.US).contains(name)) {
                    // Subject and body go in the mailto URI, with the body percent-encoded so
                    // spaces and symbols in the share message and package name survive parsing.
                    targetedShareIntent.setData(Uri.parse("mailto:?subject=Calvavik&body=" + Uri.encode(Constants.facebook_share_message + getActivity().getPackageName())));
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
                    targetedShareIntent.setPackage(app.activityInfo.packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
            if (!targetedShareIntents.isEmpty()) {
                // A chooser is built around one intent, so the first match is removed from the
                // list to serve as its base and is not repeated among the extra initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
                startActivity(chooserIntent);
            }
        }
    }

    @SuppressWarnings("boxing")
    public void deleteTheCopyOfOriginalMediaFiles() {
        if (MainActivity.copyOfOriginalMediaFilesList != null && !MainActivity.copyOfOriginalMediaFilesList.isEmpty()) {
            for (String path : MainActivity.copyOfOriginalMediaFilesList) {
                File fileToDelete = new File(path);
                if (fileToDelete.exists()) {
                    boolean isDeleted = fileToDelete.delete();
                    LogService.log("ORIGINAL_COPY_DELETE", path + " -> " + isDeleted);
                }
            }
            MainActivity.lastFrameSelected = -1;
            MainActivity.copyOfOriginalMediaFilesList.clear();
        }
    }

    /**
     * Replaces the frame with a player for the rendered video.
     */
    public void setVideo() {
        LogService.log(TAG, "###setVideo");
        //now disable the audio for the frame and showing the rendered video.
        LogService.log(TAG, "###frameLayout.getAudioStartTime() : " + frameLayout.getAudioStartTime());
        videoView = new VideoView(getActivity());
        // The frame's layout params are read before the frame is removed so the player occupies
        // the same square.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        playPauseButton.setVisibility(View.GONE);
        // Clears the frame's audio and persists that through saveDatas, so the frame's own sound
        // does not play alongside the rendered video.
        frameLayout.setAudioPath("", -1, -1);
        try {
            frameLayout.saveDatas();
            LogService.log(TAG, "###frameLayout.getAudioStartTime() : " + frameLayout.getAudioStartTime());
        } catch (JSONException e) {
            LogService.log(TAG, "###catch");
            e.printStackTrace();
        }
        frameHolder.removeAllViews();
        frameHolder.addView(videoView, params);
        videoView.setVideoPath(videoFile.getAbsolutePath());
        videoView.setMediaController(new MediaController(getActivity()));
        // The video is loaded but not started; callers that want playback call start afterwards.
        videoView.seekTo(1);
    }

    /**
     * Returns true only when the fragment is attached, the connectivity service exists, and there
     * is an active network that is both available and connected; every other case returns false.
     */
    public boolean checkInternetConnection() {
        if (getActivity() == null) {
            return false;
        }
        if (getActivity().getSystemService(Context.CONNECTIVITY_SERVICE) == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        if ((connectivityManager.getActiveNetworkInfo().isAvailable() == true)
                && (connectivityManager.getActiveNetworkInfo().isConnected() == true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return boolean if there is a valid facebook user Session.
     */
    public boolean isValidSession() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * @param accessToken the accessToken to set
     */
    public void setAccessToken(@NonNull final AccessToken accessToken) {
        AccessToken.setCurrentAccessToken(accessToken);
    }

    /**
     * Posting requires the Facebook app; without it the user gets a dialog instead. The dialog
     * flag is passed once and then reset.
     */
    private void postMessageToFacebook() {

        if (isFacebookAppInstalled()) {
            postToFacebook("Check out my #Calvavik!", mIsShowFaceBookDialog);
            mIsShowFaceBookDialog = false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Please, install the Facebook Application.").setPositiveButton("Ok", null);
            builder.create();
            builder.show();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the return inside the try means the Facebook app is present.
     */
    private boolean isFacebookAppInstalled() {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds ShareVideoContent from selectedVideoFile for video frames, or SharePhotoContent from
     * selectedBitmap otherwise, and hands it to shareListener. A missing file or bitmap only logs
     * and returns. The video path also clears the file and both bitmaps, so the next press
     * captures the frame again; the photo path keeps them.
     */
    public void postToFacebook(@NonNull final String message, final boolean isShowFaceBookDialog) {
        LogService.log(TAG, "postToFacebook  : " + message + " frameLayout.isVideo():  " + frameLayout.isVideo() + "selectedBitmap : " + selectedBitmap + "  selectedVideoFile : " + selectedVideoFile);
        if (frameLayout.isVideo()) {
            if (selectedVideoFile == null) {
                LogService.log("FinshFrg postToFacebook", "selectedVideoFile is null");
                return;
            }
            final Uri uri = Uri.fromFile(selectedVideoFile);
            final ShareVideo video = new ShareVideo.Builder().setLocalUrl(uri).build();
            final ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
            if (shareListener != null) {
                shareListener.shareVideoOnFacebook(content);
            }
            selectedVideoFile = null;
            bitmap = null;
            selectedBitmap = null;
        } else {
            if (selectedBitmap != null) {
                final SharePhoto photo = new SharePhoto.Builder().setBitmap(selectedBitmap).build();
                final SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                if (shareListener != null) {
                    shareListener.shareImageOnFacebook(content);
                }
            } else {
                LogService.log("FinshFrg postToFacebook", "selectedBitmap is null");
                return;
            }
        }
    }

    public void loginForRead() {
    }

    private void setWatermark() {
        // Non-premium users get a watermark drawn into bitmap itself. It uses the frame's border
        // width, offsets and border color. The frame is captured again first, so an earlier
        // watermark is not drawn over.
        if (!((MainActivity) getActivity()).isPremium()) {
            bitmap = frameLayout.getDrawingCache();
            BitmapUtil.writeWatermark(bitmap, frameLayout.getBorderWidthPx(), frameLayout.getLeftDiff(), frameLayout.getTopDiff(), frameLayout.getBorderColor());
        }
    }

    /**
     * Shown when an ffmpeg stage fails. "Send log file" opens a chooser with a plain-text support
     * mail holding app name, version, device model and OS version, plus the ffmpeg error text
     * written to a file and attached through the FileProvider authority; if writing that file
     * throws IOException, the mail goes without an attachment.
     */
    private void sendLogFileInEmail(@NonNull final String message) {
        LogService.log("SEND_COMMAND", "" + message);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.error_render_failed_problem))
                .setPositiveButton("Send log file", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PackageInfo pInfo = null;
                        try {
                            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Calvavik Support");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugs@app-support.example"});
                        String bodyText =
                                "App Name: " + getResources().getString(R.string.app_name) +
                                        "\n" + "App Version: " + pInfo.versionName +
                                        "\n" + "Device Model: " + Build.MODEL + " " + Build.MANUFACTURER +
                                        "\n" + "OS Version: " + "Android " + Build.VERSION.RELEASE;
                        intent.putExtra(Intent.EXTRA_TEXT, bodyText);
                        // NEW_TASK lets the chosen app start in its own task, and the grant flags
                        // let it open the FileProvider URI attached as the stream.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            StringBuilder text = new StringBuilder().append(message);
                            File file = Utils.writeErrorLogToFile(text);
                            intent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), file));
                        } catch (IOException e) {
                            LogService.log(TAG, e.getLocalizedMessage());
                        }
                        startActivity(Intent.createChooser(intent, "Select application."));
                    }
                })
                .setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    public interface OnProgressUpdate {
        void onUpdate(int pastLength, int renderedVideoTotalLength);
    }

    /**
     * Each button press creates a fresh instance, but all state it touches (social, isSocial,
     * isRenderKilled, the progress dialog) lives in the fragment, so the instance only carries the
     * call chain: init, quality dialog, executeRendering, optional audio and merge stages, then
     * commandExecutionSuccess.
     */
    private class VideoRenderingTask {
        /**
         * Stores the share target and asks for the rendering quality.
         */
        public void init(@NonNull final Context context, final int socialAction, final boolean isSocialShare) {
            // Stored on the fragment rather than the task so the ad-closed callback can also tell
            // whether playback was requested.
            social = socialAction;
            isSocial = isSocialShare;
            showRenderOptionDialog(context);
        }

        /**
         * show dialog to ask for video quality.
         */
        private void showRenderOptionDialog(final Context context) {
            LogService.log(TAG, "###frameLayout.getAudioStartTime() : " + frameLayout.getAudioStartTime());
            final GeneralCallBack<Integer> integerGeneralCallBack = new GeneralCallBack<Integer>() {
                @Override
                public void callback(final Integer pos) {
                    // Position 0 selects fast quality; any other position selects medium.
                    if (pos == 0) {
                        LogService.log(TAG, "setCustomRenderingQuality fast");
                        frameLayout.setCustomRenderingQuality(new FastRenderingQuality());
                        FireBaseHelper.sendLogEvent("setCustomRenderingQualityfast");
                    } else {
                        LogService.log(TAG, "setCustomRenderingQuality medium");
                        frameLayout.setCustomRenderingQuality(new MediumRenderingQuality());
                        FireBaseHelper.sendLogEvent("setCustomRenderingQualitymedium");
                    }
                    executeRendering();
                }
            };
            DialogFactory.showRenderingOptionDialog(context, integerGeneralCallBack);
        }

        /**
         * Reuses the existing dialog when present, otherwise creates a horizontal, non-cancelable
         * one so only Stop can end it. Progress restarts at 0 of 100 until the first parsed ffmpeg
         * line sets the real maximum, and the Stop listener is replaced for each stage.
         */
        private void showProgressDialog(final @NonNull String message, @NonNull DialogInterface.OnClickListener listener) {
            if (progressDialogForRendering == null) {
                progressDialogForRendering = new ProgressDialog(getActivity());
                progressDialogForRendering.setIndeterminate(false);
                progressDialogForRendering.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialogForRendering.setCancelable(false);
            }
            progressDialogForRendering.setMax(100);
            progressDialogForRendering.setProgress(0);
            progressDialogForRendering.setMessage(message);
            progressDialogForRendering.setButton(ProgressDialog.BUTTON_NEGATIVE, "Stop", listener);
            progressDialogForRendering.show();
        }

        /**
         * Setting the field to null makes the next stage build a new dialog, and a second call
         * does nothing.
         */
        public void dismissProgressDialog() {
            if (progressDialogForRendering != null) {
                progressDialogForRendering.dismiss();
                progressDialogForRendering = null;
            }
        }

        public void commandExecutionFailed(@NonNull final String commandStdError) {
            sendLogFileInEmail(commandStdError);
        }

        /**
         * When the user stopped rendering, the partial file is deleted so the next press renders
         * again. Otherwise the file is registered with the media scanner, a non-cancelable "Video
         * saved" dialog is shown, and the stored share action runs.
         */
        public void commandExecutionSuccess() {
            if (!isRenderKilled) {
                new SingleMediaScanner(getActivity(), videoFile);
                // Marks the first frame of the layout as holding video once the render exists.
                frameLayout.getFrames().get(0).setVideo(true);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Video saved to: \n" + videoFile.getAbsolutePath())
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull final DialogInterface dialog, final int id) {
                                deleteTheCopyOfOriginalMediaFiles();
                                // The ad shown flips the stored flag: true shows the interstitial
                                // and stores false, false shows the skippable video and stores
                                // true, and onCreate reads that flag to prepare the matching ad
                                // next time.
                                if(!AppConfig.getIfAppWasUpgraded(getContext())) {
                                    if (Utils.getToShowInterstitialAppoDealAds(getActivity())) {
                                        AppoDealSDKManager.showInterstitialAd(getActivity());
                                        Utils.setToShowInterstitialAppoDealAds(getActivity(), false);
                                    } else {
                                        AppoDealSDKManager.showSkippableVideoAd(getActivity());
                                        Utils.setToShowInterstitialAppoDealAds(getActivity(), true);
                                    }
                                }
                            }
                        });
                // Not cancelable, so the copies are deleted and the ad shown only through the OK
                // button.
                builder.setCancelable(false);
                builder.create();
                builder.show();
                if (isSocial) {
                    switch (social) {
                        // Facebook: the player replaces the frame and the new file becomes
                        // selectedVideoFile before posting.
                        case 0:
                            if (frameLayout.isVideoOrAudio()) {
                                setVideo();
                            }
                            selectedVideoFile = videoFile;
                            if (checkInternetConnection()) {
                                postMessageToFacebook();
                            } else {
                                Toast.makeText(getActivity(), "There is no internet", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            InstagramHelper.shareOnInstagram(getActivity(), videoFile, true);
                            if (frameLayout.isVideoOrAudio()) {
                                setVideo();
                            }
                            break;
                        case 2:
                            sendMail("mail", videoFile);
                            if(frameLayout.isVideoOrAudio()) {
                                setVideo();
                            }
                            break;
                        case 3:
                            // Play in place: upgraded users start playback at once; for others the
                            // ad shown from the dialog's OK button comes first, and
                            // appoDealAdsManager.onAdClosed starts the video when it closes.
                            setVideo();
                            if(AppConfig.getIfAppWasUpgraded(getContext())) {
                                if (videoView != null && !videoView.isPlaying()) {
                                    videoView.start();
                                }
                            }
                            break;
                    }
                }
            } else {
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }
        }

        @SuppressWarnings("boxing")
        private void executeRendering() {
            final HashMap<String, String[]> commands = frameLayout.writeVideo(null, videoFile, null);
            final String[] cmds = commands.get("video");
            final RunFFmpegCommand runFFmpegCommand = new RunFFmpegCommand();
            runFFmpegCommand.executeCommand(getContext(), cmds, new IFFmpegCommandManager() {
                // Set only by onSuccess when there is no audio stage, so onFinish deletes the
                // temporary copies only after this callback object reported success.
                boolean processHasFinished = false;
                @Override
                public void onStart() {
                    FireBaseHelper.sendLogEvent("rendering begin");
                    // Stop closes the dialog, kills the ffmpeg processes, tells the frame to quit
                    // rendering and sets isRenderKilled so commandExecutionSuccess discards the
                    // output.
                    showProgressDialog(getString(R.string.alert_rendering_video), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (frameLayout != null) {
                                try {
                                    dismissProgressDialog();
                                    runFFmpegCommand.stopRunningProcesses();
                                    frameLayout.quitRendering();
                                    isRenderKilled = true;
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // Cleared at every stage start so a Stop from an earlier render does not
                    // discard this one.
                    isRenderKilled = false;
                }

                @Override
                public void onFailure(final String message) {
                    LogService.log("FFMPEG_LIB_FAILURE", message);
                    dismissProgressDialog();
                    isFFmpegRenderingOk = false;
                    // Callbacks can arrive off the UI thread; posting through the frame view shows
                    // the failure dialog on the UI thread.
                    frameLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            commandExecutionFailed(message);
                        }
                    });
                    deleteTheCopyOfOriginalMediaFiles();
                }

                @Override
                public void onFinish(final String message) {
                    LogService.log("ORIGINAL_COPY_DELETE??", "onFinish -> delete -> " + processHasFinished);
                    if(processHasFinished) {
                        deleteTheCopyOfOriginalMediaFiles();
                    }
                }

                @Override
                public void onProgress(final String message) {
                    FireBaseHelper.sendLogEvent("rendering");
                    LogService.log("FFMPEG_LIB", message);
                    // read the elapsed "time=" value of the ffmpeg output as milliseconds
                    if(message.indexOf("time=") > 0) {
                        // "time" plus 5 skips "time=" and the next 11 characters hold
                        // "HH:MM:SS.ss". Example: "time=00:01:23.45" splits into ["00", "01",
                        // "23.45"], and (23.45 + 1 * 60) * 1000 gives 83450.
                        final int start = message.indexOf("time") + 5;
                        final int end = message.indexOf("time") + 16;
                        final String timeSt = message.substring(start, end);
                        final String[] timeParts = timeSt.split(":");
                        if(timeParts.length > 2) {
                            final float millis = (Float.parseFloat(timeParts[timeParts.length - 1]) + Float.parseFloat(timeParts[timeParts.length - 2])*60)*1000;
                            if (progressDialogForRendering != null) {
                                // Progress is in milliseconds; the maximum of 100 from
                                // showProgressDialog is replaced on the first parsed line by the
                                // layout's total rendered length.
                                progressDialogForRendering.setProgress((int) millis);
                                if (frameLayout != null) {
                                    progressDialogForRendering.setMax(frameLayout.getRenderedVideoTotalLength());
                                }
                            }
                        }
                    }
                }

                @SuppressWarnings("boxing")
                @Override
                public void onSuccess() {
                    dismissProgressDialog();
                    // With an "audio" key the audio stage runs next (a null command array there
                    // ends the chain after the dialog closes); without one this is the last stage.
                    if(commands.containsKey("audio")) {
                        final String[] cmds = commands.get("audio");
                        if(cmds != null) {
                            executeAudioRenderingInCaseOfSequentialVideos(cmds, true);
                        }
                    } else {
                        processHasFinished = true;
                        commandExecutionSuccess();
                    }
                }
            });
        }

        /***
         * @param cmds - ffmpeg command for sequential video rendering
         */
        public void executeAudioRenderingInCaseOfSequentialVideos(@NonNull final String[] cmds, final boolean isAudioRenderingCmd) {
            final RunFFmpegCommand runFFmpegCommand = new RunFFmpegCommand();
            runFFmpegCommand.executeCommand(getContext(), cmds, new IFFmpegCommandManager() {
                boolean processHasFinished = false;
                @Override
                public void onStart() {
                    FireBaseHelper.sendLogEvent("rendering begin");
                    final String alertMessage;
                    // The dialog text tells the user which of the two stages is running.
                    if(isAudioRenderingCmd) {
                        alertMessage = getString(R.string.alert_rendering_audio);
                    } else {
                        alertMessage = getString(R.string.alert_merge_audio_and_video);
                    }
                    showProgressDialog(alertMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (frameLayout != null) {
                                try {
                                    dismissProgressDialog();
                                    runFFmpegCommand.stopRunningProcesses();
                                    frameLayout.quitRendering();
                                    isRenderKilled = true;
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    isRenderKilled = false;
                }

                @Override
                public void onFailure(final String message) {
                    LogService.log("FFMPEG_LIB_FAILURE", message);
                    dismissProgressDialog();
                    isFFmpegRenderingOk = false;
                    frameLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            commandExecutionFailed(message);
                        }
                    });
                    deleteTheCopyOfOriginalMediaFiles();
                }

                @Override
                public void onFinish(final String message) {
                }

                @Override
                public void onProgress(final String message) {
                    FireBaseHelper.sendLogEvent("rendering");
                    LogService.log("FFMPEG_LIB", message);
                    // Same "time=" parsing as the video stage: "time=00:00:05.50" gives 5500 ms.
                    if(message.indexOf("time=") > 0) {
                        final int start = message.indexOf("time") + 5;
                        final int end = message.indexOf("time") + 16;
                        final String timeSt = message.substring(start, end);
                        final String[] timeParts = timeSt.split(":");
                        if(timeParts.length > 2) {
                            final float millis = (Float.parseFloat(timeParts[timeParts.length - 1]) + Float.parseFloat(timeParts[timeParts.length - 2])*60)*1000;
                            if (progressDialogForRendering != null) {
                                progressDialogForRendering.setProgress((int) millis);
                                if (frameLayout != null) {
                                    progressDialogForRendering.setMax(frameLayout.getRenderedVideoTotalLength());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSuccess() {
                    dismissProgressDialog();
                    if(isAudioRenderingCmd) {
                        // The merge command needs the finished video path, so it is built only
                        // after the audio stage has succeeded.
                        final String[] mergingCMD = frameLayout.buildAudioAndVideoMergingCommand(videoFile.getAbsolutePath());
                        executeAudioRenderingInCaseOfSequentialVideos(mergingCMD, false);
                    } else {
                        processHasFinished = true;
                        commandExecutionSuccess();
                    }
                }
            });
        }
    }

    /**
     * Initialised when the fragment object is constructed, so it already exists when onCreate
     * passes it to the ad setup. When an ad closes after a render started with action 3, it starts
     * the player if it is not already playing.
     */
    AppoDealSDKManager.AppoDealAdsManager appoDealAdsManager = new AppoDealSDKManager.AppoDealAdsManager() {
        @Override
        public void onAdClosed() {
            if(isSocial) {
                if (social == 3) {
                    if (videoView != null && !videoView.isPlaying()) {
                        videoView.start();
                    }
                }
            }
        }
    };

    public interface FFMpegError {
        void onError(StringBuilder message);
    }
}
