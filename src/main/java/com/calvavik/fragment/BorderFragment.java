/*
 * Edits the border width and colour of the frame whose id comes in the "frameID" argument. The
 * preview is a FramesLayout built once the holder's first layout pass has given it a height. The
 * seek bar, with a range of 0 to 15, and a colour picker dialog push changes into that
 * FramesLayout. onActivityCreated restores the width from JSON read with Utils.getDatas when the
 * saved frame id matches, and onStop writes the layout's state back with Utils.setDatas. A frame
 * id of -1 shows a message and disables both controls.
 */
package com.calvavik.fragment;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.frames.Frame;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorderFragment extends Fragment {

    /**
     * Looked up only when frameID is above -1.
     */
    private Frame frame;
    private int frameID;
    private static final String TAG = BorderFragment.class.getSimpleName();

    private FramesLayout frameLayout;
    private SeekBar bordersWidth;
    /**
     * Side of the square preview. It starts at 80% of the display width and may be replaced by
     * Utils.getFrameWidth.
     */
    private int width;

    public void onCreate(Bundle savedInstanceState) {
        // Bundle.getInt gives 0 when the key is absent.
        frameID = getArguments().getInt("frameID");
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.borders_fragment, null);
        LogService.log(TAG, "onCreateView");
        if (frameID > -1)
            frame = Frames.newInstance(getActivity()).getFrameWithId(frameID);

        final LinearLayout frameHolder = (LinearLayout) view.findViewById(R.id.frameHolder);
        // If the activity or window manager is missing, the metrics stay zero, and so does width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (getActivity() != null && getActivity().getWindowManager() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        // The preview side is 80% of the display width: 1080 gives 864.
        width = (int) (displayMetrics.widthPixels * 0.8);
        LogService.log(TAG, "frameID : " + frameID);
        if (frameID == -1) {
            TextView tv = new TextView(getActivity());
            tv.setText(R.string.no_frame_selected);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            // Text size is 2% of the display height: 1920 gives 38.4.
            tv.setTextSize(displayMetrics.heightPixels * 0.02f);
            frameHolder.addView(tv);
        } else {
            ViewTreeObserver vto = frameHolder.getViewTreeObserver();

            // The holder's height is only known after layout, so sizing waits for the first global
            // layout. The listener removes itself so it runs once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    frameHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Uses the smaller of holder height and width: a height of 700 against 864
                    // gives 700. In either branch, a frame width other than -1 from Utils
                    // overrides the choice.
                    if (frameHolder.getHeight() < width) {
                        int size = frameHolder.getHeight();
                        int frameWidth = Utils.getFrameWidth(getActivity().getBaseContext());
                        size = (frameWidth == -1) ? size : frameWidth;
                        frameLayout = new FramesLayout(getActivity(), frame, false, frameID, true, size, size, ((MainActivity) getActivity()).getManager(), true, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        frameHolder.removeAllViews();
                        frameHolder.addView(frameLayout, params);
                    } else {
                        int frameWidth = Utils.getFrameWidth(getActivity().getBaseContext());

                        if (frameWidth != -1) {
                            width = frameWidth;
                        }
                        frameLayout = new FramesLayout(getActivity(), frame, false, frameID, true, width, width, ((MainActivity) getActivity()).getManager(), true, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
                        frameHolder.removeAllViews();
                        frameHolder.addView(frameLayout, params);
                    }
                }
            });

        }
        bordersWidth = (SeekBar) view.findViewById(R.id.seekBarWidth);
        // Progress ranges from 0 to 15 and is passed directly as the border width.
        bordersWidth.setMax(15);
        bordersWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reach frameLayout. The setProgress calls in onActivityCreated
                // only move the bar.
                if (fromUser) {
                    LogService.log("BORDER2", progress + "");
                    frameLayout.setBorderWidth(progress);
                }
            }
        });

        ImageView colorPicker = (ImageView) view.findViewById(R.id.colorPicker);
        colorPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });
        // With no frame, frameLayout is never built, so disabling the controls keeps both handlers
        // from running.
        if (frameID == -1) {
            bordersWidth.setEnabled(false);
            colorPicker.setEnabled(false);
        } else {
            bordersWidth.setEnabled(true);
            colorPicker.setEnabled(true);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A default of 2, kept unless matching saved data overrides it.
        bordersWidth.setProgress(2);
        String datasStr = "";
        if (getActivity() != null && getActivity().getApplicationContext() != null)
            datasStr = Utils.getDatas(getActivity().getApplicationContext());
        // An empty string means nothing has been saved.
        if (!datasStr.equals("")) {
            try {
                JSONObject savedPrevDatas = new JSONObject(datasStr);
                // Saved data for a different frame is ignored.
                if (savedPrevDatas.getInt("frameID") == frameID) {
                    JSONArray datas = savedPrevDatas.getJSONArray("datas");
                    // Every filled entry sets the bar, so the last one wins, as in FramesLayout.
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject obj = datas.getJSONObject(i);
                        if (!obj.getString("bitmap_uri").equals("")) {
                            bordersWidth.setProgress(obj.getInt("border_width"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        // frameLayout is null when no frame was chosen or layout never ran, and then nothing is
        // written.
        if (frameLayout != null) {
            try {
                JSONObject datasobj = new JSONObject();
                // Writes the same frameID and datas keys that onActivityCreated reads back.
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

    private void showColorPickerDialog() {
        View view = View.inflate(getActivity(), R.layout.color_picker_dialog, null);
        final ColorPicker picker = (ColorPicker) view.findViewById(R.id.picker);
        SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
        SaturationBar saturationBar = (SaturationBar) view.findViewById(R.id.saturationbar);
        picker.addSVBar(svBar);
        picker.addSaturationBar(saturationBar);
        // The dialog's old-colour centre shows the current border colour for comparison.
        picker.setOldCenterColor(frameLayout.getBorderColor());
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.colorPickerCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.colorPickerOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only OK applies the colour. Cancel leaves the border unchanged.
                frameLayout.setBorderColor(picker.getColor());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
