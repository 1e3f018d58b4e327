package com.calvavik.frames;

import android.graphics.Point;

/**
 * One cell of a frame, in percent of the frame: start is its top-left corner and end its
 * bottom-right corner, so end - start is its size. The part line "50 0;50 100" gives start (50, 0)
 * and end (100, 100).
 */
public class FramePart {

    private Point start;
    private Point end;

    public FramePart(int col, int row, int width, int height) {
        start = new Point(col, row);
        end = new Point(col + width, row + height);
    }

    public Point getStart() {
        return start;
    }

    public Point getEnd() {
        return end;
    }
}
