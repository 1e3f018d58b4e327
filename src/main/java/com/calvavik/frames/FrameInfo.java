package com.calvavik.frames;

import java.util.ArrayList;

/**
 * The per-cell values FramesLayout.writeVideo collects for the ffmpeg commands, one list entry per
 * cell in frames order, plus the canvas size, border colour and output path.
 * <p>
 * Each cell input is scaled to the content size shown in the cell (bitmap width/height), then
 * cropped to the trimmed cell size at minus the stored margins (the margins are ≤ 0 when the
 * content is panned or larger than the cell, so the crop starts inside the content), and overlaid
 * at the cell's left/top on the canvas.
 */
public class FrameInfo {

    private ArrayList<String> urls = new ArrayList<String>();
    private ArrayList<Integer> bitmapWidth = new ArrayList<Integer>();
    private ArrayList<Integer> bitmapHeight = new ArrayList<Integer>();
    private ArrayList<Integer> frameWidth = new ArrayList<Integer>();
    private ArrayList<Integer> frameHeight = new ArrayList<Integer>();
    private ArrayList<Integer> left = new ArrayList<Integer>();
    private ArrayList<Integer> top = new ArrayList<Integer>();
    private ArrayList<Integer> leftMargins = new ArrayList<Integer>();
    private ArrayList<Integer> topMargins = new ArrayList<Integer>();
    private ArrayList<Integer> videoDuration = new ArrayList<Integer>();
    private ArrayList<Float> videoAudioVolume = new ArrayList<Float>();
    private ArrayList<Integer> rotations = new ArrayList<Integer>();
    private ArrayList<Boolean> videoHasAudio = new ArrayList<Boolean>();
    private ArrayList<String> extensions = new ArrayList<String>();

    private int scaleWidth;
    private int scaleHeight;
    private String borderColor;
    private String videoPath;

    public void addUrls(String url) {
        urls.add(url);
    }

    public void addBitmapWidth(int width) {
        bitmapWidth.add(width);
    }

    public void addBitmapHeight(int height) {
        bitmapHeight.add(height);
    }

    public void addFrameWidth(int width) {
        frameWidth.add(width);
    }

    public void addFrameHeight(int height) {
        frameHeight.add(height);
    }

    public void addLeft(int value) {
        left.add(value);
    }

    public void addTop(int value) {
        top.add(value);
    }

    public void addLeftMargins(int margin) {
        leftMargins.add(margin);
    }

    public void addTopMargins(int margin) {
        topMargins.add(margin);
    }

    /**
     * Milliseconds; 0 for a still image.
     */
    public void addVideoDuration(int duration) {
        videoDuration.add(duration);
    }

    public void addVideoAudioVolume(float volume) {
        videoAudioVolume.add(volume);
    }

    public void addRotations(int rotation) {
        rotations.add(rotation);
    }

    public void addVideoHasAudio(boolean hasAudio) {
        videoHasAudio.add(hasAudio);
    }

    public void addExtension(String extension) {
        extensions.add(extension);
    }

    /**
     * The number of cells added.
     */
    public int getElementSize() {
        return urls.size();
    }

    public String getUrl(int i) {
        return urls.get(i);
    }

    public int getDuration(int i) {
        return videoDuration.get(i);
    }

    /**
     * The first cell with the largest duration, or 0 when no cell has one.
     */
    public int getLongestDurationIndex() {
        int index = 0;
        for (int i = 1; i < videoDuration.size(); i++) {
            if (videoDuration.get(i) > videoDuration.get(index)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * The content size shown in the cell, which the input is scaled to.
     */
    public int getFrameScaleWidth(int i) {
        return bitmapWidth.get(i);
    }

    public int getFrameScaleHeight(int i) {
        return bitmapHeight.get(i);
    }

    /**
     * The trimmed cell size.
     */
    public int getCropW(int i) {
        return frameWidth.get(i);
    }

    public int getCropH(int i) {
        return frameHeight.get(i);
    }

    /**
     * The stored margins are ≤ 0, so the crop offset into the scaled content is their negation.
     */
    public int getCropX(int i) {
        return -leftMargins.get(i);
    }

    public int getCropY(int i) {
        return -topMargins.get(i);
    }

    /**
     * The cell's position on the canvas.
     */
    public int getXpos(int i) {
        return left.get(i);
    }

    public int getYpos(int i) {
        return top.get(i);
    }

    public int getRotation(int i) {
        return rotations.get(i);
    }

    public String getExtensions(int i) {
        return extensions.get(i);
    }

    public boolean videoHasAudio(int i) {
        return videoHasAudio.get(i);
    }

    public float getVideoAudioVolume(int i) {
        return videoAudioVolume.get(i);
    }

    public ArrayList<Boolean> getVideoHasAudio() {
        return videoHasAudio;
    }

    public ArrayList<Integer> getVideoDuration() {
        return videoDuration;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public int getScaleWidth() {
        return scaleWidth;
    }

    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    public int getScaleHeight() {
        return scaleHeight;
    }

    public void setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}
