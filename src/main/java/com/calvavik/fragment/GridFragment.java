/*
 * Shows one page of a paged grid of frames. Arguments give the page number, the index of its first
 * frame, the item count and the item size. Tapping a frame that needs unlocking opens a dialog
 * chosen by its rate type; tapping any other frame reports its overall index to MainActivity. Both
 * unlock dialogs launch a URL with startActivityForResult on the hosting activity, tagged
 * RATE_UNLOCK or GET_INSTA_UNLOCK.
 */
package com.calvavik.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.calvavik.MainActivity;
import com.calvavik.R;
import com.calvavik.adapter.FramesAdapter;
import com.calvavik.frames.Frame;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;
import com.calvavik.utils.Constants;
import com.calvavik.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GridFragment extends Fragment {

    /**
     * Overall index of the first frame on this page. It turns grid positions into frame indexes.
     */
    private int firstImagePos;
    private GridView gridView;
    private int pageNr;
    private int imageCount;
    private int itemSize;
    /**
     * Null until setFrames is called. onCreateView passes whatever is set at that moment to the
     * adapter.
     */
    private Frames frames;

    /**
     * Request codes that the activity receives back when the store or download page returns.
     */
    public static final int RATE_UNLOCK = 12;
    public static final int GET_INSTA_UNLOCK = 13;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        pageNr = bundle.getInt("number");
        firstImagePos = bundle.getInt("firstImage");
        imageCount = bundle.getInt("imageCount");
        itemSize = bundle.getInt("itemSize");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_view, container, false);

        gridView = (GridView) root.findViewById(R.id.gridFrames);
        gridView.setAdapter(new FramesAdapter(getActivity(), imageCount, firstImagePos, itemSize, frames));
        // Tags the grid with its page number.
        gridView.setTag(Integer.valueOf(pageNr));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on FramesAdapter supplying FramesLayout item views.
                FramesLayout frameLayout = ((FramesLayout) view);
                if (frameLayout.isWithRate()) {
                    // rate type 0 unlocks by rating, 1 by downloading another app
                    switch (frameLayout.getRateType()) {
                        case Frame.RATE_REVIEW:
                            rateUnlock();

                            break;
                        case Frame.RATE_GET_INSTALIKES:
                            getInstaUnlock();
                            break;
                    }
                } else {

                    ((MainActivity) getActivity()).SelectedFramePage(position + firstImagePos);
                }

            }
        });


        super.onActivityCreated(savedInstanceState);
    }

    public Frames getFrames() {
        return frames;
    }

    public void setFrames(Frames frames) {
        this.frames = frames;
    }

    private void rateUnlock() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.rate_unlock_title));
        builder.setMessage(getString(R.string.rate_unlock_message));
        builder.setPositiveButton(getString(R.string.test_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Appends the app's package name to the store URL prefix that Constants.STORE
                    // picks.
                    String url = Constants.store_url[Constants.STORE] + getActivity().getPackageName();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // Started from the activity, so the RATE_UNLOCK result goes to the activity's
                    // onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(i, RATE_UNLOCK);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.text_no_thanks), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void getInstaUnlock() {
        try {
            // Without an activity, there is no context for data or dialogs, so the tap is dropped.
            if (getActivity() == null) {
                return;
            }
            // The first entry of the more-apps data supplies both the name in the message and the
            // URL. A JSON error shows no dialog.
            final JSONObject unlockLinkJO = Utils.getMoreAppsData(getActivity()).getJSONObject(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.download) + " " + unlockLinkJO.getString("name") + " " + getString(R.string.to_unlock_text));
            builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String url = unlockLinkJO.getString("url");
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        getActivity().startActivityForResult(i, GET_INSTA_UNLOCK);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.text_no_thanks), null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
