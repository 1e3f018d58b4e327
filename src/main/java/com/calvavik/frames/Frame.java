/*
 * Holds one collage frame: its id, width and height, its list of FramePart objects, and whether it
 * carries a rate option along with which RATE_ constant applies. It only stores and returns
 * values, and nothing here validates them.
 */
package com.calvavik.frames;

import java.util.ArrayList;

public class Frame {

    public static final int RATE_REVIEW = 0;
    public static final int RATE_GET_INSTALIKES = 1;

    private int frame_id;
    private int width;
    private int height;
    /**
     * Starts as an empty list so addPart works after the no-argument constructor; the full
     * constructor and setParts replace it with the caller's own list, not a copy.
     */
    private ArrayList<FramePart> parts = new ArrayList<FramePart>();
    private boolean isWithRate = false;
    /**
     * Expected to be RATE_REVIEW or RATE_GET_INSTALIKES, though any int is accepted.
     */
    private int rateType;

    public Frame() {
        super();
    }

    public Frame(int frame_id, int width, int height,
                 ArrayList<FramePart> parts, boolean isWithRate, int rateType) {
        super();
        this.frame_id = frame_id;
        this.width = width;
        this.height = height;
        this.parts = parts;
        this.setWithRate(isWithRate);
        this.setRateType(rateType);
    }

    public int getFrame_id() {
        return frame_id;
    }

    public void setFrame_id(int frame_id) {
        this.frame_id = frame_id;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ArrayList<FramePart> getParts() {
        return parts;
    }

    public void setParts(ArrayList<FramePart> parts) {
        this.parts = parts;
    }

    public void addPart(FramePart part) {
        parts.add(part);
    }

    public boolean isWithRate() {
        return isWithRate;
    }

    public void setWithRate(boolean isWithRate) {
        this.isWithRate = isWithRate;
    }

    public int getRateType() {
        return rateType;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }
}
