/*
 * Splits a frame collection into pages of fixed size. Each page is a GridFragment whose arguments
 * say which frames to show and at what cell size, and each fragment also gets the shared Frames
 * object directly.
 */
package com.calvavik.adapter;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.calvavik.fragment.GridFragment;
import com.calvavik.frames.Frames;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;
    private int imagesPerPage;
    private int framesCount;
    private int itemHeight;
    private Frames frames;

    public ViewPagerAdapter(FragmentManager fragmentManager, int pageCount, int imagesPerPage, int framesCount, int itemHeightPx, Frames frames) {
        super(fragmentManager);
        // Pops every back-stack entry of the manager before any page is added.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        this.pageCount = pageCount;
        this.imagesPerPage = imagesPerPage;
        this.framesCount = framesCount;
        this.itemHeight = itemHeightPx;
        this.frames = frames;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putInt("number", position);
        // Page n starts at frame imagesPerPage * n.
        args.putInt("firstImage", imagesPerPage * position);
        int imagesPerPageInPage = imagesPerPage;
        // The last page holds only the remaining frames
        if (position == pageCount - 1) {
            // With 23 frames at 9 per page and 3 pages, the last page starts at 18 and holds 23 %
            // 9 = 5 frames. When the frames divide evenly, rest is 0 and the last page stays full.
            int rest = framesCount % imagesPerPage;
            if (rest > 0) {
                imagesPerPageInPage = rest;
            }
        }
        args.putInt("imageCount", imagesPerPageInPage);
        args.putInt("itemSize", itemHeight);
        GridFragment grid = new GridFragment();
        grid.setArguments(args);
        grid.setFrames(frames);
        return grid;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved, so fragment states are not kept across a save and restore.
        return null;
    }
}
