package com.calvavik.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvavik.frames.FrameView;

/**
 * Shows a local image in the content view of a frame cell (FrameView). The content is sized and
 * placed through its FrameLayout.LayoutParams: its width and height are the displayed size and its
 * margins (≤ 0) the pan offset, which FrameView's pan and pinch zoom then change. Decoding runs on
 * the calling thread, so the view is filled when displayImage returns.
 */
public class BitmapManager {

    private static final String TAG = BitmapManager.class.getSimpleName();

    /**
     * Pinch zoom may grow the content up to this many times the size that just covers the cell.
     */
    private static final int MAX_ZOOM = 3;

    public BitmapManager(Context context) {
    }

    /**
     * Decodes uri sampled for the screen, turns it by rotation degrees and shows it in view, a cell
     * of frameWidth × frameHeight. width and height are a saved content size and topMargin and
     * leftMargin saved margins; −1 means none saved. Without a saved size the content just covers
     * the cell, keeping the image's aspect ratio (a 400 × 300 image in a 200 × 200 cell gives
     * 267 × 200); a saved size that does not cover the cell (a size swapped by a rotation) is grown
     * to cover it with its own ratio. Without saved margins the content is centred (leftMargin −33
     * above). setBounds gets the most negative margins (cell size minus content size) and the zoom
     * caps (MAX_ZOOM times the cover size); listener is called once the view shows the result. An
     * empty uri, or a file that does not decode, clears the view.
     */
    public void displayImage(String uri, ImageView view, int screenWidth, int screenHeight, int topMargin, int leftMargin, int frameWidth, int frameHeight, FrameView.SetBounds setBounds, int width, int height, int rotation, Context context, FrameView.OnImageLoadedManager listener) {
        Bitmap bitmap = null;
        if (!uri.equals("")) {
            bitmap = Utils.getBitmap(uri, screenWidth, screenHeight);
        }

        if (bitmap == null) {
            LogService.log(TAG, "displayImage: nothing to show for [" + uri + "]");
            view.setImageBitmap(null);
            listener.onImageLoaded();
            return;
        }

        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        int[] cover = coverSize(bitmap.getWidth(), bitmap.getHeight(), frameWidth, frameHeight);
        int[] content = cover;
        if (width != -1 && height != -1) {
            content = new int[]{width, height};
            if (width < frameWidth || height < frameHeight) {
                content = coverSize(width, height, frameWidth, frameHeight);
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(content[0], content[1], Gravity.TOP | Gravity.LEFT);
        lp.topMargin = topMargin != -1 ? topMargin : (frameHeight - content[1]) / 2;
        lp.leftMargin = leftMargin != -1 ? leftMargin : (frameWidth - content[0]) / 2;

        LogService.log(TAG, "displayImage: " + uri + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + content[0] + "x" + content[1] + " at " + lp.leftMargin + "," + lp.topMargin + " in " + frameWidth + "x" + frameHeight);

        setBounds.setBounds(frameWidth - content[0], frameHeight - content[1], cover[0] * MAX_ZOOM, cover[1] * MAX_ZOOM);

        view.setLayoutParams(lp);
        view.setImageBitmap(bitmap);
        listener.onImageLoaded();
    }

    /**
     * The smallest size with the ratio width : height that covers frameWidth × frameHeight, one
     * side equal to the frame's and the other rounded up.
     */
    private static int[] coverSize(int width, int height, int frameWidth, int frameHeight) {
        if ((long) width * frameHeight > (long) height * frameWidth) {
            return new int[]{(int) (((long) width * frameHeight + height - 1) / height), frameHeight};
        }
        return new int[]{frameWidth, (int) (((long) height * frameWidth + width - 1) / width)};
    }
}
