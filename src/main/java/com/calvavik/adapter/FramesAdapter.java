/*
 * Feeds a consecutive slice of a shared Frames collection to a grid. Position 0 maps to frame
 * firstFramePosition, and each cell is a square FramesLayout itemHeight pixels on a side.
 */
package com.calvavik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.calvavik.frames.Frame;
import com.calvavik.frames.Frames;
import com.calvavik.frames.FramesLayout;

public class FramesAdapter extends BaseAdapter {
    private Context context;
    private int frameCount;
    private Frames frames;
    private int itemHeight;
    private int firstFramePosition;

    public FramesAdapter(Context context, int frameCount, int firstFramePosition, int itemHeight, Frames frames) {
        this.context = context;
        this.frameCount = frameCount;
        this.itemHeight = itemHeight;
        this.firstFramePosition = firstFramePosition;
        this.frames = frames;
    }

    @Override
    public int getCount() {
        return frameCount;
    }

    @Override
    public Object getItem(int position) {
        // Items are just their positions; the frame itself is looked up only in getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Grid positions are offset by the start of the slice: with firstFramePosition 18, cell 2
        // shows frame 20.
        int absolutePosition = position + firstFramePosition;
        Frame frame = frames.getFrameWithId(absolutePosition);

        // A new layout is built on every call instead of reusing convertView, with width and
        // height both set to itemHeight.
        FramesLayout frameLayout = new FramesLayout(context, frame, false, absolutePosition, false, itemHeight, itemHeight, null, true, null);
        frameLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        frameLayout.setLayoutParams(new AbsListView.LayoutParams(itemHeight, itemHeight));
        return frameLayout;
    }

}
