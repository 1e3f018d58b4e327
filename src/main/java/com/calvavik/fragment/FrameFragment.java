package com.calvavik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.VideoCutActivity;
import com.calvavik.frames.Frame;
import com.calvavik.frames.FrameView;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.BitmapUtil;
import com.calvavik.utils.DialogFactory;
import com.calvavik.utils.LogService;
import com.calvavik.utils.PermissionUtils;
import com.calvavik.utils.Utils;
import com.calvavik.utils.photochooser.interfaces.IPhotoChooserActions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The frame editor: the selected frame as a fillable FramesLayout. The user selects a cell and
 * adds a photo (camera or gallery), a GIF, a video (cut by VideoCutActivity) or music for the
 * whole frame (AudioCutterFragment). The frame state is saved in onStop, as BorderFragment does.
 */
public class FrameFragment extends Fragment implements IPhotoChooserActions {

    private static final String TAG = FrameFragment.class.getSimpleName();

    private static final int REQUEST_TAKE_PHOTO = 0x20A1;
    private static final int REQUEST_CHOOSE_PHOTO = 0x20A2;
    private static final int REQUEST_CHOOSE_VIDEO = 0x20A3;
    private static final int REQUEST_CHOOSE_AUDIO = 0x20A4;

    private Frame frame;
    private int frameID;
    private FramesLayout frameLayout;
    private CheckBox sequentially;
    private int width;
    private String cameraFilePath;
    // The picked audio the cutter has open, and the one the frame's cut audio was made from.
    private String pickedAudio;
    private String audioSource = "";
    private Runnable pendingAction;

    private FrameView.CorruptVideoError corruptFileError = new FrameView.CorruptVideoError() {
        @Override
        public void corruptVideo() {
            showCorruptFileError();
        }
    };

    /**
     * A "frameID" of -1 means no frame is selected.
     */
    public void onCreate(Bundle savedInstanceState) {
        frameID = getArguments().getInt("frameID");
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_fragment, container, false);
        LogService.log(TAG, "frameID : " + frameID);
        // The fragment instance is reused by MainActivity, so a layout from an earlier view must
        // not be saved again in onStop.
        frameLayout = null;
        if (frameID > -1)
            frame = Frames.newInstance(getActivity()).getFrameWithId(frameID);

        final LinearLayout frameHolder = (LinearLayout) view.findViewById(R.id.frame_editor_holder);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The preview side is 80% of the display width, as on the borders page.
        width = (int) (displayMetrics.widthPixels * 0.8);

        sequentially = (CheckBox) view.findViewById(R.id.frame_editor_sequentially);
        Button photo = (Button) view.findViewById(R.id.frame_editor_photo);
        Button video = (Button) view.findViewById(R.id.frame_editor_video);
        Button music = (Button) view.findViewById(R.id.frame_editor_music);

        if (frameID == -1) {
            TextView tv = (TextView) view.findViewById(R.id.frame_editor_no_frame);
            tv.setVisibility(View.VISIBLE);
            // Text size scales with the screen height: 2000 px gives 40.
            tv.setTextSize(displayMetrics.heightPixels * 0.02f);
            photo.setEnabled(false);
            video.setEnabled(false);
            music.setEnabled(false);
            sequentially.setEnabled(false);
            return view;
        }

        // The holder's height is known only after layout. The listener removes itself so the
        // frame is built only once.
        frameHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                frameHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Square: the holder height if that is smaller than 80% of the screen width, and
                // that width otherwise. Borders and Finish build the frame at this stored size, so
                // the saved pixel margins fit there too.
                int size = (frameHolder.getHeight() < width) ? frameHolder.getHeight() : width;
                Utils.setFrameWidth(getActivity().getBaseContext(), size);
                frameLayout = new FramesLayout(getActivity(), frame, true, frameID, true, size, size, ((MainActivity) getActivity()).getManager(), true, null);
                frameHolder.removeAllViews();
                frameHolder.addView(frameLayout, new LinearLayout.LayoutParams(size, size));
                sequentially.setChecked(frameLayout.isSequentially());
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        showPhotoChooser();
                    }
                });
            }
        });
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        pick("video/*", REQUEST_CHOOSE_VIDEO);
                    }
                });
            }
        });
        music.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        pick("audio/*", REQUEST_CHOOSE_AUDIO);
                    }
                });
            }
        });
        // On: the video cells play one after another in cell order. It needs two video cells; a
        // GIF cell counts as a video to FrameView but is not one here.
        sequentially.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder order = new StringBuilder();
                int videos = 0;
                ArrayList<FrameView> frames = frameLayout.getFrames();
                for (int i = 0; i < frames.size(); i++) {
                    if (frames.get(i).isVideo() && !frames.get(i).getVideoUri().endsWith(".gif")) {
                        if (videos++ > 0) order.append(' ');
                        order.append(i);
                    }
                }
                boolean on = sequentially.isChecked() && videos >= 2;
                if (sequentially.isChecked() && !on) {
                    Toast.makeText(getActivity(), R.string.frame_needs_two_videos, Toast.LENGTH_SHORT).show();
                    sequentially.setChecked(false);
                }
                frameLayout.setOrder(on ? order.toString() : "");
                frameLayout.setSequentially(on);
            }
        });
        return view;
    }

    /**
     * Called by MainActivity when the audio cutter closes. An empty path (cancel, or the cutter
     * hidden by a page change) leaves the audio as it is.
     */
    public void setAudioSection(long start, long end, String audioPath) {
        if (!audioPath.equals("")) {
            frameLayout.setAudioPath(audioPath, start, end);
            audioSource = pickedAudio;
        }
    }

    /**
     * Storage below Android 10 needs the runtime write permission for the copies in the temp
     * folder; the action runs once it is granted.
     */
    private void withStoragePermission(Runnable action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.isPermissionGranted(getActivity(), PermissionUtils.PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            pendingAction = action;
            requestPermissions(new String[]{PermissionUtils.PERMISSION_WRITE_EXTERNAL_STORAGE}, PermissionUtils.REQUEST_CODE_WRITE_STORAGE_PERMISSION);
        } else {
            action.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtils.REQUEST_CODE_WRITE_STORAGE_PERMISSION) {
            PermissionUtils.handlePermissionResult(permissions, grantResults, PermissionUtils.PERMISSION_WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    pendingAction.run();
                }

                @Override
                public void onPermissionDenied() {
                }
            });
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPhotoChooser() {
        String[] items = new String[]{getString(R.string.frame_take_photo), getString(R.string.frame_choose_from_gallery)};
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    onTakePhoto();
                } else {
                    onChooseFromGallery();
                }
            }
        }).show();
    }

    /**
     * The camera app writes into a temp file shared through the FileProvider.
     */
    @Override
    public void onTakePhoto() {
        File photo = new File(Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getActivity()), "camera_" + System.currentTimeMillis() + ".jpg");
        cameraFilePath = photo.getAbsolutePath();
        MainActivity.copyOfOriginalMediaFilesList.add(cameraFilePath);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_authority), photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onChooseFromGallery() {
        pick("image/*", REQUEST_CHOOSE_PHOTO);
    }

    private void pick(String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Media goes into the selected cell, which clears the playback order (FramesLayout does so),
     * so the toggle goes off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // BitmapUtil writes its copies into this folder without creating it.
        Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getActivity());
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                addPhoto(cameraFilePath);
                break;
            case REQUEST_CHOOSE_PHOTO:
                addPhoto(getPath(data.getData()));
                break;
            case REQUEST_CHOOSE_VIDEO:
                // VideoCutActivity reads the plain path from the data and writes the cut beside it.
                Intent cut = new Intent(getActivity(), VideoCutActivity.class);
                cut.setData(Uri.parse(BitmapUtil.copyVideoFile(getPath(data.getData()))));
                startActivityForResult(cut, MainActivity.VIDEO_CUT_PAGE);
                break;
            case MainActivity.VIDEO_CUT_PAGE:
                String videoPath = data.getDataString();
                // The path comes back even when ffmpeg could not read the video and wrote nothing.
                if (new File(videoPath).length() == 0) {
                    showCorruptFileError();
                } else {
                    MainActivity.copyOfOriginalMediaFilesList.add(videoPath);
                    frameLayout.addVideo(videoPath, corruptFileError);
                    sequentially.setChecked(false);
                }
                break;
            case REQUEST_CHOOSE_AUDIO:
                // The cutter opens at the frame's current section when it is the same audio. The
                // frame holds only the cut copy, so the picked Uri is compared.
                pickedAudio = data.getData().toString();
                boolean same = pickedAudio.equals(audioSource) && !frameLayout.getAudioPath().equals("");
                String audioPath = getPath(data.getData());
                ((MainActivity) getActivity()).showAudioCutterFragment(audioPath, same ? frameLayout.getAudioStartTime() : -1, same ? frameLayout.getAudioEndTime() : -1);
                break;
        }
    }

    private void addPhoto(String path) {
        if (path.toLowerCase(Locale.US).endsWith(".gif")) {
            frameLayout.addGifVideo(BitmapUtil.copyGifFile(path), corruptFileError);
        } else {
            String copy = BitmapUtil.saveCopyFromImage(path);
            // An image that cannot be decoded leaves an empty copy.
            if (new File(copy).length() == 0) {
                showCorruptFileError();
                return;
            }
            frameLayout.addBitmap(copy, corruptFileError, true);
        }
        sequentially.setChecked(false);
    }

    /**
     * A file Uri gives its path. Content from other apps is copied into the temp folder, named
     * with the subtype of its MIME type as the extension (image/gif gives ".gif").
     */
    private String getPath(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = getActivity().getContentResolver();
        String type = resolver.getType(uri);
        String path = Utils.getStoragePathForSavingFiles(Utils.FILE_TYPE_TEMP, getActivity()) + File.separator + "picked_" + System.currentTimeMillis()
                + (type == null ? "" : "." + type.substring(type.indexOf('/') + 1));
        MainActivity.copyOfOriginalMediaFilesList.add(path);
        try {
            InputStream in = resolver.openInputStream(uri);
            BitmapUtil.writeIStoFile(in, path);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * FrameView reports from its probe, which can end after this page was left.
     */
    private void showCorruptFileError() {
        if (getActivity() != null) {
            DialogFactory.showSimpleErrorDialig(getActivity(), getString(R.string.frame_corrupt_file));
        }
    }

    /**
     * Stores the frame id, cell data, audio path and playback order as one JSON string, which
     * Borders, Finish and this page read back. Nothing is saved if the frame was never built.
     */
    @Override
    public void onStop() {
        if (frameLayout != null) {
            try {
                JSONObject datasobj = new JSONObject();
                datasobj.put("frameID", frameID);
                datasobj.put("datas", frameLayout.saveDatas());
                datasobj.put("audioPath", frameLayout.getAudioPath());
                datasobj.put("isSequentially", frameLayout.isSequentially());
                if (getActivity() != null && getActivity().getApplicationContext() != null) {
                    Utils.setDatas(getActivity().getApplicationContext(), datasobj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }
}
