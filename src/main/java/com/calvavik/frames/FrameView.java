/*
 * Shows one cell of a frame layout: an image, or a video's thumbnail, that the user pans with one
 * finger and pinch-zooms with two, plus a selection outline, a rotate button and, while playing, a
 * VideoView laid over the image. Pan and zoom state lives in contentView's
 * FrameLayout.LayoutParams: the margins are the offset, kept between a negative lower bound and 0,
 * and width and height are the zoomed size. The maxMargin and maxZoom fields are filled first by
 * the SetBounds callback handed to manager.displayImage and then by each zoom step. checkImage
 * runs a probe off the UI thread and posts its result back, dropping it if another image has been
 * loaded since, while runFfmpegCommand scans a probe's output for audio streams and error
 * keywords. Touch-down calls selectionListener, so it must be set before touches arrive, and only
 * the four-argument constructor creates the child views the other methods use.
 */
package com.calvavik.frames;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import com.calvavik.R;
import com.calvavik.ffmpeg.IFFmpegCommandManager;
import com.calvavik.ffmpeg.RunFFmpegCommand;
import com.calvavik.utils.BitmapManager;
import com.calvavik.utils.BitmapUtil;
import com.calvavik.utils.Constant;
import com.calvavik.utils.LogService;
import com.calvavik.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The four-argument constructor stacks its children bottom to top as contentView, background,
 * tappedText, then the rotate layer. Views added later, such as the spinner, the video layer or a
 * replacement rotate layer, go above these, and bringToFront calls reorder them.
 */
public class FrameView extends FrameLayout {

    private static final String TAG = FrameView.class.getSimpleName();
    /**
     * Passed to selectionListener.onSelected on every touch-down.
     */
    private int frameId;
    private FramesLayout.OnSelectionListener selectionListener;
    private BitmapManager manager;
    /**
     * Cell size in pixels. zoomOUT refuses to shrink the image below it, and each zoom step
     * derives the margin lower bounds from it.
     */
    private int width;
    private int height;
    private FrameLayout background;
    private TextView tappedText;
    private ImageView contentView;
    /**
     * A value of -1 means no gesture is active. ACTION_MOVE does nothing until ACTION_DOWN sets
     * these, and zoomImage also needs pointerX and pointerY to be set.
     */
    private float initialX = -1;
    private float initialY = -1;
    private float pointerX = -1;
    private float pointerY = -1;

    /**
     * Lower bounds for the margins, zero or negative. A margin is applied only when it is at most
     * 0 and at least this bound, so the starting value of 2 admits no pan until setBounds or a
     * zoom step replaces it.
     */
    private int maxMarginLeft = 2;
    private int maxMarginTop = 2;
    /**
     * Upper bounds for zoomIN. At their starting value of 0, every zoom-in step is rejected until
     * setBounds supplies real sizes.
     */
    private int maxZoomWidth;
    private int maxZoomHeight;
    /**
     * The uri last passed to addBitmap. checkImage compares its probed uri against this to ignore
     * results for an image that has since been replaced.
     */
    private String bitmapUri = "";
    private String videoUri = "";
    private int videoDuration = 0;
    private int cellLeft;
    private int cellTop;
    /**
     * -1 until setAudioVolume is called. This class only stores and returns it.
     */
    private float audioVolume = -1f;
    private boolean videoHasAudio = false;
    /**
     * Cleared by the three-argument addBitmap and set by checkImage only when its retry succeeds.
     */
    private String extensionParam = "";

    /**
     * Handed to manager.displayImage so the manager can report the pan and zoom limits for the
     * loaded image. Note the argument order: width, then height, go to the zoom bounds.
     */
    private SetBounds setBounds = new SetBounds() {
        @Override
        public void setBounds(int marginLeft, int marginTop, int width, int height) {
            maxMarginLeft = marginLeft;
            maxMarginTop = marginTop;
            maxZoomHeight = height;
            maxZoomWidth = width;
        }
    };
    private ProgressDialog loadingDialog;

    /**
     * Set on touch-down and cleared after 1 s, by moving more than 7 px, by a second pointer going
     * down or up, or by lifting the finger.
     */
    boolean isLongClick = false;
    /**
     * Set on videoContent so playVideo can tell, through findViewById, whether the layer is
     * already a child.
     */
    private static final int VIDEO_CONTENT_VIEW_ID = 333;
    private VideoView videoView;
    private boolean isVideo = false;
    private RelativeLayout videoContent;
    /**
     * True while the 1 s long-tap timer is pending, so repeated touch-downs do not queue more
     * timers.
     */
    private boolean isLongTapStarted = false;

    private ImageView rotatePictureImageView;
    /**
     * Image rotation in degrees, one of 0, 90, 180 or 270. rotateImage advances it, while the
     * three-argument addBitmap and addVideo reset it to 0.
     */
    private int rotation = 0;

    /**
     * Creates no children and sets no manager, so contentView and manager stay null.
     */
    public FrameView(Context context) {
        super(context);
    }

    public FrameView(Context context, int width, int height, final BitmapManager manager) {
        super(context);
        contentView = new ImageView(getContext());
        addView(contentView);
        this.width = width;
        this.height = height;
        this.manager = manager;

        // The background is exactly the cell size, anchored top-left, and brought in front of
        // contentView. setSelectedBackground later swaps its layout params to show or collapse it.
        background = new FrameLayout(getContext());
        LayoutParams backgroundParams = new LayoutParams(width, height);
        backgroundParams.gravity = Gravity.TOP | Gravity.LEFT;
        background.setLayoutParams(backgroundParams);
        addView(background);
        background.bringToFront();

        tappedText = new TextView(getContext());
        tappedText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        tappedText.setTextSize(14);
        tappedText.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // The padding dimension is used as equal margins on all four sides of the centred text.
        int padding = (int) getResources().getDimension(R.dimen.frameview_text_padding);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(padding, padding, padding, padding);
        tappedText.setLayoutParams(lp);

        addView(tappedText);

        // Only contentView listens, so touches elsewhere in the cell are not handled here. While
        // the frame is enabled, every event is consumed by returning true. When it is disabled,
        // false lets events pass on.
        contentView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (FrameView.this.isEnabled()) {
                    int index = event.getActionIndex();
                    int pointerId = event.getPointerId(index);
                    switch (event.getActionMasked()) {
                        // Records the gesture origin, opens a 1 s long-tap window, and selects
                        // this frame on every touch-down, whether or not a long tap is pending.
                        case MotionEvent.ACTION_DOWN:
                            initialX = event.getX();
                            initialY = event.getY();
                            if (!isLongTapStarted) {
                                contentView.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        isLongClick = false;
                                        isLongTapStarted = false;
                                    }
                                }, 1000);

                                isLongClick = true;
                                isLongTapStarted = true;
                            }


                            selectionListener.onSelected(frameId);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:

                            isLongClick = false;

                            // Only the pointer with id 1 becomes the second pinch finger. A third
                            // finger changes nothing here, but it does end the long tap.
                            if (pointerId == 1) {
                                pointerX = event.getX(pointerId);
                                pointerY = event.getY(pointerId);
                            }


                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            // Clearing the second pointer makes zoomImage a no-op, and with one
                            // finger left the next move pans instead.
                            pointerX = -1;
                            pointerY = -1;
                            isLongClick = false;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Resets the origin, so moves after lifting do nothing until the next
                            // ACTION_DOWN.
                            initialX = -1;
                            initialY = -1;
                            isLongClick = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Moving the finger more than 7px in either direction cancels the long tap
                            if (Math.abs(initialX - event.getX()) > 7f || Math.abs(initialY - event.getY()) > 7f) {
                                isLongClick = false;
                            }
                            if (initialX != -1 && initialY != -1) {
                                if (event.getPointerCount() == 1) {
                                    // calculateMove does not update initialX or initialY. Each
                                    // move event therefore adds the whole offset since touch-down,
                                    // or since the last pinch step, to the current margins.
                                    calculateMove(event.getX(), event.getY());


                                } else {

                                    isLongClick = false;

                                    float x = 0;
                                    float y = 0;
                                    float x1 = 0;
                                    float y1 = 0;
                                    // With more than two fingers, (x, y) is pointer 0 and (x1, y1)
                                    // is the last pointer. Coordinates are truncated to whole
                                    // pixels.
                                    for (int i = 0; i < event.getPointerCount(); i++) {
                                        if (i == 0) {
                                            x = (int) event.getX(i);
                                            y = (int) event.getY(i);
                                        } else {
                                            x1 = (int) event.getX(i);
                                            y1 = (int) event.getY(i);
                                        }
                                    }
                                    // zoomImage compares this span with the one stored from the
                                    // previous event.
                                    zoomImage(x, y, x1, y1);

                                }
                            }
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
        // The padding of 20 on each side becomes 25 px inside addRotateImageView. The button stays
        // hidden until an image is added.
        addRotateImageView(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 20, 20, 20, 20);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Caches the display size, which calculateMove divides by, so a pan needs at least one
        // size change to have happened first.
        super.onSizeChanged(w, h, oldw, oldh);

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

    /**
     * Cycles the rotation 90 → 180 → 270 → 0 and reloads the current image through the manager. It
     * passes the current height where addBitmap passes a target width, and the current width where
     * it passes a target height, matching a quarter turn: a 300 × 200 image is requested as 200 ×
     * 300.
     */
    private void rotateImage() {
        if (rotation == 270) {
            rotation = 0;
        } else {
            rotation = rotation + 90;
        }

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        contentView.setTag(bitmapUri);
        manager.displayImage(bitmapUri, contentView, dm.widthPixels, dm.heightPixels, -1, -1, width, height, setBounds, bitmapHeight(), bitmapWidth(), rotation, getContext(), onImageLoadedManager);


    }

    private int screenHeight;
    private int screenWidth;

    /**
     * Scales the step to 1.5 times the change in finger distance. For example, a previous span of
     * 200 px and a current span of 220 px give a diff of -20, so zoomIN grows the width by 30 px.
     * The current points are then stored, so each event measures only the change since the last
     * one, even when the span is unchanged and no zoom happens.
     */
    public void zoomImage(float startX, float startY, float endX, float endY) {
        if (pointerX != -1 && pointerY != -1 && initialX != -1 && initialY != -1) {

            double startLen = Math.sqrt(Math.pow(initialX - pointerX, 2) + Math.pow(initialY - pointerY, 2));
            double endLen = Math.sqrt(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2));

            float diff = (float) startLen - (float) endLen;
            ZOOM_TYPE zoomType = ZOOM_TYPE.UNKNOWN;
            if (diff > 0) {
                zoomType = ZOOM_TYPE.ZOOM_OUT;
            } else if (diff < 0) {
                zoomType = ZOOM_TYPE.ZOOM_IN;
            }

            if (zoomType != ZOOM_TYPE.UNKNOWN) {
                switch (zoomType) {
                    case ZOOM_IN:
                        zoomIN(Math.abs(diff + diff / 2));
                        break;
                    case ZOOM_OUT:
                        zoomOUT(Math.abs(diff + diff / 2));
                        break;
                }
            }


            initialX = startX;
            initialY = startY;
            pointerX = endX;
            pointerY = endY;
        }
    }


    /**
     * UNKNOWN means the finger distance did not change, and no resize happens.
     */
    public enum ZOOM_TYPE {
        ZOOM_IN, ZOOM_OUT, UNKNOWN
    }

    /**
     * Grows the width by diff and derives the height from the current aspect ratio. It shifts each
     * margin left or up by half of diff so the image grows about its centre. If either new size
     * exceeds the zoom bounds, the whole step is dropped.
     */
    private void zoomIN(float diff) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        float ratio = p.width / (float) p.height;
        int newWidth = (int) Math.ceil(p.width + diff);
        // For example, 400 × 300 with a diff of 30 gives a width of 430 and a height of ceil(430 /
        // 1.333…) = 323.
        int newHeight = (int) Math.ceil(newWidth / ratio);

        int newMarginLeft = (int) Math.ceil(p.leftMargin - diff / 2);
        int newMarginTop = (int) Math.ceil(p.topMargin - diff / 2);

        if (newWidth > maxZoomWidth || newHeight > maxZoomHeight) {
            return;
        }

        p.width = newWidth;
        p.height = newHeight;

        // Each margin is checked against the bound from before this step and is left unchanged if
        // it falls outside [bound, 0].
        if (newMarginTop <= 0) {
            if (newMarginTop >= maxMarginTop) {
                p.topMargin = newMarginTop;
            }
        }

        if (newMarginLeft <= 0) {
            if (newMarginLeft >= maxMarginLeft) {
                p.leftMargin = newMarginLeft;
            }
        }

        // New lower bounds that keep the image covering the cell. For 430 × 323 in a 400 × 300
        // cell, they are -30 and -23.
        maxMarginLeft = width - p.width;
        maxMarginTop = height - p.height;

        contentView.setLayoutParams(p);
        contentView.requestLayout();
    }

    /**
     * Shrinks the image by diff, keeping the aspect ratio, and moves the margins back toward 0. A
     * step that would make the image narrower or shorter than the cell is dropped, so the image
     * never stops covering the cell.
     */
    private void zoomOUT(float diff) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        float ratio = p.width / (float) p.height;
        int newWidth = (int) Math.ceil(p.width - diff);
        int newHeight = (int) Math.ceil(newWidth / ratio);

        int newMarginLeft = (int) Math.ceil(p.leftMargin + diff / 2);
        int newMarginTop = (int) Math.ceil(p.topMargin + diff / 2);

        if (newWidth < width || newHeight < height) {
            return;
        }

        p.width = newWidth;
        p.height = newHeight;

        // When the half step would still leave a margin below the old lower bound, the margin
        // moves by the full diff instead. Otherwise it takes the half step. For example, a margin
        // of -40 with a diff of 20 becomes -30 when the bound is -35.
        if (newMarginTop <= 0) {
            if (newMarginTop < maxMarginTop) {
                p.topMargin = (int) Math.ceil(p.topMargin + diff);
            } else {
                p.topMargin = newMarginTop;
            }
        }

        if (newMarginLeft <= 0) {
            if (newMarginLeft < maxMarginLeft) {
                p.leftMargin = (int) Math.ceil(p.leftMargin + diff);
            } else {
                p.leftMargin = newMarginLeft;
            }
        }

        maxMarginLeft = width - p.width;
        maxMarginTop = height - p.height;

        contentView.setLayoutParams(p);
        contentView.requestLayout();
    }

    /**
     * Probes the image on a background thread and sets extensionParam from the result. With
     * firstAttempt true, a failing probe retries once with firstAttempt false and an explicit
     * input codec. With firstAttempt false, a failure clears the frame and calls
     * error.corruptVideo(), and a success stores the codec that worked; neither happens once
     * another image has replaced the probed one. If the process cannot start, the IOException is
     * only printed: error is not called and extensionParam keeps its current value.
     */
    private void checkImage(final String[] command, final boolean firstAttempt, final CorruptVideoError error) {
        // The probed image is the command's last argument, so a later addBitmap cannot change it.
        final String uri = command[command.length - 1];
        // Process output is read on a separate thread so the UI thread does not block. Results
        // that touch views are posted back through contentView.post.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The chmod runs on the project directory and is waited for before the probe
                    // starts. An interrupt is printed, and the probe still runs.
                    final String[] chmodCommand = new String[]{
                            "/system/bin/chmod",
                            "777",
                            Constant.getProjectDir(getContext())
                    };
                    Process chmodP = new ProcessBuilder(chmodCommand).start();
                    try {
                        chmodP.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    chmodP.destroy();
                    // Standard error is merged into standard output, so the error keywords are
                    // found by reading a single stream.
                    Process probe = new ProcessBuilder(command).redirectErrorStream(true).start();
                    String line;

                    BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()));

                    while ((line = reader.readLine()) != null) {

                        LogService.log("LOGTAG", "***" + line + "***");
                        // The first line containing any keyword ends reading. The first attempt
                        // retries, and the retry reports corruption.
                        if (line.contains("failed") || line.contains("No such file") || line.contains("no frame") || line.contains("not found") || line.contains("could not find codec")) {
                            reader.close();
                            probe.destroy();
                            if (!firstAttempt) {
                                // Posted because the callback and addBitmap touch views, which
                                // must happen on the UI thread.
                                contentView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (!uri.equals(bitmapUri)) {
                                            return;
                                        }
                                        error.corruptVideo();
                                        addBitmap("", null, true);
                                    }
                                });
                            } else {
                                // retry once with an explicit input codec
                                final String[] retryCommand = new String[]{Constant.getProjectDir(getContext()), "-c:v", (uri.endsWith(".png") ? "mjpeg" : "png"), "-i", uri};
                                // The retry passes firstAttempt false, so one addBitmap call leads
                                // to at most one retry.
                                checkImage(retryCommand, false, error);
                            }
                            return;
                        }
                    }
                    // Reaching the end of output without a keyword counts as success. After a
                    // successful first attempt, extensionParam keeps the empty value addBitmap
                    // gave it.
                    reader.close();
                    probe.destroy();

                    if (!firstAttempt) {
                        // the retry succeeded, so remember the codec that worked
                        contentView.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!uri.equals(bitmapUri)) {
                                    return;
                                }
                                // Same rule as the retry command: a .png uri stores mjpeg, and any
                                // other uri stores png.
                                setExtensionParam(uri.endsWith(".png") ? "mjpeg" : "png");
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Has no effect, since this Thread was built without a Runnable target.
                super.run();
            }
        }.start();

    }

    /**
     * isVideo is set after addBitmap because addBitmap clears it.
     */
    public void addGifVideo(String videoUri, CorruptVideoError error) {
        addBitmap(videoUri, error, true);
        isVideo = true;
        this.videoUri = videoUri;
    }

    /**
     * Loads an image into the frame and resets rotation to 0. A spinner is added only if
     * showSpinner is true and none is showing, and onImageLoadedManager removes it. A null error
     * skips the probe.
     */
    public void addBitmap(String uri, CorruptVideoError error,boolean showSpinner)
    {
        // A spinner is created on every call but is attached only when a new loading layer is
        // added.
        ProgressBar spinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
        spinner.setLayoutParams(new LayoutParams(150, 150));
        spinner.setIndeterminate(true);

        // At most one loading layer exists at a time. onImageLoadedManager removes it and nulls
        // the field so a later load can show another.
        if (loadingViewLayout == null && showSpinner) {
            loadingViewLayout = new FrameLayout(getContext());

            LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            loadingViewLayout.setLayoutParams(frameLayoutParams);
            loadingViewLayout.addView(spinner);
            addView(loadingViewLayout);
        }

        // Every load starts as an image. Video callers set isVideo again after this returns.
        isVideo = false;
        bitmapUri = uri;
        contentView.setScaleType(ImageView.ScaleType.FIT_XY);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Cleared before the probe so a codec remembered for a previous image does not carry over.
        // checkImage may set it again later.
        setExtensionParam("");
        if (error != null) {
            String[] command = new String[]{Constant.getProjectDir(getContext()), "-i", bitmapUri};
            checkImage(command, true, error);
        }
        rotation = 0;
        contentView.setTag(uri);
        // The margins and target sizes of -1 here contrast with the five-argument addBitmap, which
        // passes saved values. Rotation is always 0 at this point.
        manager.displayImage(uri, contentView, dm.widthPixels, dm.heightPixels, -1, -1, width, height, setBounds, -1, -1, rotation, getContext(), onImageLoadedManager);
        setRotateImageViewVisibility(VISIBLE);
    }

    /**
     * Non-null only while a spinner is showing.
     */
    public FrameLayout loadingViewLayout;

    /**
     * Adds a full-size layer that holds the rotate button at the top-right of a width × height
     * box; −1 for either is MATCH_PARENT. The button's padding is the given padding plus 5 px, so
     * border thicknesses passed in keep the icon inside the border. Each call replaces the
     * previous layer, and rotatePictureImageView then refers to the new button, which starts
     * hidden.
     */
    public void addRotateImageView(int width, int height, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight) {
        if (rotatePictureImageView != null) {
            // The button sits inside an inner layout, which sits inside the full-size layer, so
            // the grandparent is the layer to remove.
            removeView((View) rotatePictureImageView.getParent().getParent());
        }
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(width, height);

        layout.setLayoutParams(params1);
        layout.setGravity(Gravity.CENTER);

        rotatePictureImageView = new ImageView(getContext());
        rotatePictureImageView.setLayoutParams(params);
        rotatePictureImageView.setImageResource(R.drawable.ic_rotate_90_degrees_ccw_white);
        rotatePictureImageView.setPadding(paddingLeft + 5, paddingTop + 5, paddingRight + 5, paddingBottom + 5);
        rotatePictureImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateImage();
            }
        });
        // Stays hidden until setRotateImageViewVisibility or a selected setSelectedBackground
        // shows it.
        rotatePictureImageView.setVisibility(View.GONE);
        layout.addView(rotatePictureImageView);
        relativeLayout.addView(layout);
        // Added as the last child, so the layer sits above everything already in the frame.
        addView(relativeLayout);
    }

    /**
     * After the four-argument constructor the button always exists, because the constructor adds
     * the rotate layer.
     */
    public void setRotateImageViewVisibility(int visibility) {
        if (rotatePictureImageView != null) {
            rotatePictureImageView.setVisibility(visibility);
            rotatePictureImageView.bringToFront();
        }
    }

    /**
     * Passed to every manager.displayImage call from this class. Removing the layer and nulling
     * the field lets the next addBitmap add a fresh spinner.
     */
    public OnImageLoadedManager onImageLoadedManager = new OnImageLoadedManager() {
        @Override
        public void onImageLoaded() {
            if (loadingViewLayout != null) {
                removeView(loadingViewLayout);
                loadingViewLayout = null;
            }
        }
    };

    public interface OnImageLoadedManager {
        void onImageLoaded();
    }

    /**
     * Restores a saved placement with the given margins and target size. Unlike the three-argument
     * form, it shows no spinner, runs no probe, keeps the current rotation and leaves
     * extensionParam unchanged.
     */
    public void addBitmap(String uri, int topMargin, int leftMargin, int targetWidth, int targetHeight) {
        isVideo = false;
        bitmapUri = uri;
        contentView.setScaleType(ImageView.ScaleType.FIT_XY);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        contentView.setTag(uri);
        manager.displayImage(uri, contentView, dm.widthPixels, dm.heightPixels, topMargin, leftMargin, this.width, this.height, setBounds, targetWidth, targetHeight, rotation, getContext(), onImageLoadedManager);
        setRotateImageViewVisibility(VISIBLE);
    }

    /**
     * Shows the video's first frame as the image, without a probe. If the thumbnail cannot be
     * written, the previous image stays. The video itself is then probed for audio and errors.
     */
    public void addVideo(String videoUri, final CorruptVideoError error) {
        LogService.log(TAG, "addVideo() called with: videoUri = [" + videoUri + "], error = [" + error + "]");
        LogService.log(TAG, "addVideo:videoUri " + videoUri);
        File thumbnail = Utils.writeToFile(BitmapUtil.videoFrame(videoUri, 0));
        if (null != thumbnail) {
            addBitmap(thumbnail.getAbsolutePath(), null, true);
        }

        String[] command = new String[]{Constant.getProjectDir(getContext()), "-i", videoUri};
        runFfmpegCommand(command, error);
        rotation = 0;
        // Set after addBitmap, which clears isVideo.
        isVideo = true;
        setVideoDuration(BitmapUtil.getDuration(videoUri));
        this.videoUri = videoUri;
    }

    /**
     * Counts output lines matching "...Stream...Audio..." and sets videoHasAudio from that count
     * when the command ends. The count lives in a one-element array so the callbacks can change
     * it. Any error keyword in the output clears the frame, calls error.corruptVideo() and stops
     * the running process.
     */
    public void runFfmpegCommand(String[] command, final CorruptVideoError error) {
        final int[] streams = {0};
        final RunFFmpegCommand runFFmpegCommand = new RunFFmpegCommand();
        runFFmpegCommand.executeCommand(getContext(), command, new IFFmpegCommandManager() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(String message) {
                LogService.log("MESSAGE_RUN_2", message);

                // String.matches must match the whole message. A line such as "Stream #0:1: Audio:
                // aac" counts, but because the dot does not match line breaks, a message split
                // over several lines does not.
                if (message.matches("(.*)Stream(.*)Audio(.*)")) {
                    streams[0]++;
                }
                // Unlike checkImage, this list has no "No such file" keyword. Every matching
                // message repeats the callback and the reset.
                if (message.contains("failed") || message.contains("no frame") || message.contains("not found") || message.contains("could not find codec")) {
                    error.corruptVideo();
                    // Loads the empty uri with a spinner and no probe, replacing the thumbnail.
                    addBitmap("", null, true);
                    runFFmpegCommand.stopRunningProcesses();
                }
            }

            @Override
            public void onFailure(String message) {
                // loadingDialog is dismissed only if it was set.
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                LogService.log("MESSAGE_RUN_1", "FAILURE: " + message);
            }

            @Override
            public void onSuccess() {
                // onSuccess and onFinish both set the audio flag from the count, so whichever of
                // them the runner calls leaves it up to date.
                if (streams[0] > 0) {
                    LogService.log("MESSAGE_RUN_1", "FINISH: " + videoUri + " set has Video true");
                    setVideoHasAudio(true);
                } else {
                    LogService.log("MESSAGE_RUN_!", "FINISH: " + videoUri + " set has Video false");
                    setVideoHasAudio(false);
                }

                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFinish(String outPath) {
                // Reads the videoUri field, not the command's input, so the duration comes from
                // whichever uri the frame holds when the command finishes.
                rotation = 0;
                isVideo = true;
                setVideoDuration(BitmapUtil.getDuration(videoUri));

                LogService.log("MESSAGE_RUN_1", "FINISH: " + streams[0]);
                if (streams[0] > 0) {
                    LogService.log("MESSAGE_RUN_1", "FINISH: " + videoUri + " set has Video true");
                    setVideoHasAudio(true);
                } else {
                    LogService.log("MESSAGE_RUN_!", "FINISH: " + videoUri + " set has Video false");
                    setVideoHasAudio(false);
                }
            }
        });
    }

    /**
     * Both branches load the uri as an image at the saved placement. Only the non-image-only
     * branch also calls showVideo.
     */
    public void addVideo(String videoUri, int topMargin, int leftMargin, boolean isImageOnly, int targetWidth, int targetHeight) {
        if (isImageOnly) {
            addBitmap(videoUri, topMargin, leftMargin, targetWidth, targetHeight);
        } else {
            addBitmap(videoUri, topMargin, leftMargin, targetWidth, targetHeight);
            showVideo(videoUri, topMargin, leftMargin);
        }
        // Set after addBitmap, which clears isVideo.
        isVideo = true;
        this.videoUri = videoUri;

    }

    /**
     * Only raises contentView above the other children. The uri and margins do not affect the
     * result.
     */
    public void showVideo(String videoUri, int topMargin, int leftMargin) {
        contentView.bringToFront();
    }

    /**
     * Creates the video layer once and reuses it afterwards, and the id check keeps it from being
     * added twice. Each call sizes and offsets the layer like contentView, so the video appears at
     * the same pan and zoom, hides the image, and plays the videoUri field. The listener must not
     * be null, because completion calls it.
     */
    public void playVideo(final MediaPlayer.OnCompletionListener listener, boolean isEnablePlaying) {
        if (null == videoView) {

            videoContent = new RelativeLayout(getContext());
            videoContent.setId(VIDEO_CONTENT_VIEW_ID);
            videoView = new VideoView(getContext());

            videoView.setMediaController(null);
            videoView.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            videoContent.addView(videoView, layoutParams);
            if (null == findViewById(VIDEO_CONTENT_VIEW_ID)) {
                addView(videoContent);
            }
        }

        videoContent.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        LayoutParams lp1 = new LayoutParams(lp.width, lp.height);
        lp1.gravity = Gravity.TOP | Gravity.LEFT;
        lp1.leftMargin = lp.leftMargin;
        lp1.topMargin = lp.topMargin;
        // The copied size and margins replace any earlier placement, since the pan or zoom may
        // have changed since the last play.
        videoContent.setLayoutParams(lp1);
        videoContent.bringToFront();
        videoContent.requestLayout();
        videoView.requestLayout();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restores the image in place of the video before forwarding completion.
                contentView.bringToFront();
                videoContent.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                listener.onCompletion(mp);
            }
        });
        videoView.setVideoPath(this.videoUri);
        LogService.log("videoPath", this.videoUri);
        videoView.start();

    }

    public void pauseVideo() {
        // Needs an earlier playVideo, because videoView stays null until then.
        videoView.pause();
    }

    public boolean isVideoPlaying() {
        // Returns false until playVideo has been called at least once.
        if (null == videoView) {
            return false;
        }
        return videoView.isPlaying();
    }


    public FramesLayout.OnSelectionListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(FramesLayout.OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public int getFrameId() {
        return frameId;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public String getBitmapUri() {
        return bitmapUri;
    }

    /**
     * Turns the drag into a percentage of the screen, then applies it to the view's own size, so
     * the effective factor is getWidth() / screenWidth. For example, a -100 px drag on a 1080 px
     * screen in a 540 px view gives ceil(0 - 50.0) = -50, which is applied only if maxMarginLeft ≤
     * -50.
     */
    public void calculateMove(float endx, float endy) {
        float dragX = endx - initialX;
        float dragY = endy - initialY;

        // drag distance as a percentage of the screen size
        dragX = ((dragX * 100) / screenWidth);
        dragY = ((dragY * 100) / screenHeight);


        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();

        int newMarginLeft = (int) (Math.ceil(p.leftMargin + (getWidth() * (dragX / 100))));
        int newMarginTop = (int) (Math.ceil(p.topMargin + (getHeight() * (dragY / 100))));

        // Each axis is checked separately. A margin outside [bound, 0] leaves that axis where it
        // was instead of clamping it.
        if (newMarginLeft <= 0 && newMarginLeft >= maxMarginLeft)
            p.leftMargin = newMarginLeft;
        if (newMarginTop <= 0 && newMarginTop >= maxMarginTop)
            p.topMargin = newMarginTop;

        contentView.setLayoutParams(p);
        contentView.requestLayout();
    }

    /**
     * The current zoomed size, which rotateImage reads before a reload.
     */
    public int bitmapWidth() {
        return contentView.getLayoutParams().width;
    }

    public int bitmapHeight() {
        return contentView.getLayoutParams().height;
    }

    /**
     * The pan offset, which the touch handling keeps at 0 or below.
     */
    public int getTopMargin() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        return p.topMargin;
    }

    public int getLeftMargin() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        return p.leftMargin;
    }

    /**
     * When selected, draws a green outline into a bitmap the size of the frame, shows it over the
     * content, and adds a rotate button padded by the edge thicknesses. Each edge is frameHeight /
     * 100 thick, plus half the border when that edge of the part lies inside the frame (or the
     * frame is under 100 px with a border over 6), or plus the full border on an outer edge.
     * Example: border 10 and frameHeight 1920 give 19 + 5 = 24 px at a top edge inside the frame
     * and 19 + 10 = 29 px at an outer top edge. Each selected call adds another View and replaces
     * the rotate layer. When not selected, the background collapses to 0 × 0 and the rotate button
     * is hidden.
     */
    public void setSelectedBackground(boolean selected, int border, int frameHeight, int frameWidth, int marginTop, int marginBottom, int marginLeft, int marginRight, FramePart part, Frame frame) {

        Rect bounds = new Rect();

        Paint textPaint = tappedText.getPaint();

        // A new View is made on each call but attached only when selected, so each selected call
        // adds one more child to background.
        View view = new View(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
        // The background is set to fill the cell before branching. The unselected branch then
        // collapses it to 0 × 0.
        background.setLayoutParams(layoutParams);


        if (selected) {
            String text = getResources().getString(R.string.tapped_text);

            textPaint.getTextBounds(text, 0, text.length(), bounds);
            background.setBackgroundResource(R.drawable.selected_frame_background);
            background.addView(view);
            tappedText.setText("");

            Paint mPaint = new Paint();
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.selected_frame_contur_green));
            // The outline bitmap is the cell size, taken from width and height rather than from
            // the frameWidth or frameHeight arguments.
            Bitmap bitmap = Bitmap.createBitmap(getCellWidth(), getCellHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);


            int thickness = (frameHeight / 100);

            LogService.log("BORDER_XY_TOTAL", marginTop + " - " + marginBottom + " - " + marginLeft + " - " + marginRight);

            int topHeight = 0;
            int bottomHeight = 0;
            int startWidth = 0;
            int endWidth = 0;

            if ((marginTop > 0 && marginTop != frameHeight) || (part.getStart().y > 0 && part.getStart().y != frame.getHeight()) || (frame.getHeight() < 100 && border > 6)) {
                topHeight = (border / 2) + thickness;
                canvas.drawRect(0, 0, getCellWidth(), topHeight, mPaint);

                LogService.log("BORDER_XY_TOP", "1");
            } else {

                topHeight = border + thickness;
                canvas.drawRect(0, 0, getCellWidth(), topHeight, mPaint);
                LogService.log("BORDER_XY_TOP", "2");
            }

            if ((marginBottom > 0 && marginBottom != frameHeight) || (part.getEnd().y > 0 && part.getEnd().y != frame.getHeight()) || (frame.getHeight() < 100 && border > 6)) {
                bottomHeight = border / 2;
                // The inner-edge bottom band is thickness tall and ends border / 2 above the
                // bottom. With a border of 10, a thickness of 19 and a cell height of 500, it
                // covers y from 476 to 495. bottomHeight stays at border / 2 and does not include
                // thickness.
                canvas.drawRect(0, (getCellHeight() - (border / 2)) - thickness, getCellWidth(), getCellHeight() - (border / 2), mPaint);
                LogService.log("BORDER_XY_B", "1 " + 0 + ", " + (getCellHeight() + (border / 2)) + " " + getCellWidth() + ", " + (getCellHeight() + (border / 2) + thickness));
            } else {


                bottomHeight = border;
                // The outer-edge bottom band runs from the cell height minus border minus
                // thickness down to the bottom: 471 to 500 with the numbers above.
                canvas.drawRect(0, getCellHeight() - border - thickness, getCellWidth(), getCellHeight(), mPaint);
                LogService.log("BORDER_XY_B", "2");
            }

            if ((marginLeft > 0 && marginLeft != frameWidth) || (part.getStart().x > 0 && part.getStart().x != frame.getWidth()) || (frame.getWidth() < 100 && border > 6)) {
                startWidth = (border / 2) + thickness;
                canvas.drawRect(0, 0, startWidth, getCellHeight(), mPaint);
            } else {

                startWidth = border + thickness;
                canvas.drawRect(0, 0, startWidth, getCellHeight(), mPaint);
            }


            if ((marginRight > 0 && marginRight != frameWidth) || (part.getEnd().x > 0 && part.getEnd().x != frame.getWidth()) || (frame.getWidth() < 100 && border > 6)) {
                endWidth = (border / 2) + thickness;
                // The inner-edge right band is thickness wide and stops border / 2 short of the
                // right edge.
                canvas.drawRect((getCellWidth() - thickness) - (border / 2), 0, getCellWidth() - (border / 2), getCellHeight(), mPaint);
            } else {

                endWidth = border + thickness;
                // The outer-edge right band runs from width - thickness - border to the right
                // edge.
                canvas.drawRect(getCellWidth() - thickness - border, 0, getCellWidth(), getCellHeight(), mPaint);
            }
            LogService.log("BORDER_XY_TOTAL", "----------------------------");


            view.setBackground(new BitmapDrawable(getResources(), bitmap));

            // The rotate layer is rebuilt at the bitmap's size and padded by the four edge sizes,
            // so the icon sits inside the drawn outline.
            addRotateImageView(bitmap.getWidth(), bitmap.getHeight(), topHeight, bottomHeight, startWidth, endWidth);

            this.rotatePictureImageView.setVisibility(VISIBLE);


        } else {
            String text = getResources().getString(R.string.this_is_where_you_select_content_text);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            view.setBackgroundResource(0);
            // Collapsing the background hides the outline views it holds without removing them.
            background.setLayoutParams(new LayoutParams(0, 0));
            background.setBackgroundResource(0);
            tappedText.setBackgroundResource(0);
            if (rotatePictureImageView != null) {
                rotatePictureImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws a green outline on a frameWidth × frameHeight bitmap around the rectangle from
     * (startXCurrent, startYCurrent) to (endXCurrent, endYCurrent), widened by startMargin on each
     * side. The contentView parameter shadows the field and is only logged. Unlike
     * setSelectedBackground, this method leaves the rotate button alone.
     */
    public void setSelectedBackground1(FramePart part, boolean selected, int border, int frameWidth, int frameHeight, int marginTop, int marginLeft, View contentView, int startXCurrent, int endXCurrent, int startYCurrent, int endYCurrent, int startMargin, float widthDiff, float heightDiff) {

        Rect bounds = new Rect();

        Paint textPaint = tappedText.getPaint();

        View view = new View(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        view.setLayoutParams(layoutParams);
        background.setLayoutParams(layoutParams);


        if (selected) {
            String text = getResources().getString(R.string.tapped_text);

            textPaint.getTextBounds(text, 0, text.length(), bounds);
            background.setBackgroundResource(R.drawable.selected_frame_background);
            background.addView(view);
            tappedText.setText("");

            Paint mPaint = new Paint();
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.selected_frame_contur_green));
            Bitmap bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int borderWidth;
            int borderHeight;

            LogService.log("SELECTION_FRAME", "Border: " + border);
            // For a part narrower than 100, borderWidth is 10 from 50 to 99, 15 from 25 to 49, and
            // 20 below 25. A wider part gets 5. borderHeight follows the same steps on the part's
            // height.
            if ((part.getEnd().x - part.getStart().x) < 100) {

                if ((part.getEnd().x - part.getStart().x) < 50) {
                    borderWidth = 15;
                } else {
                    borderWidth = 10;
                }

                if ((part.getEnd().x - part.getStart().x) < 25) {
                    borderWidth = borderWidth + 5;
                }

            } else {
                borderWidth = 5;
            }

            if ((part.getEnd().y - part.getStart().y) < 100) {

                if ((part.getEnd().y - part.getStart().y) < 50) {
                    borderHeight = 15;
                } else {
                    borderHeight = 10;
                }

                if ((part.getEnd().y - part.getStart().y) < 25) {
                    borderHeight = borderHeight + 5;
                }

            } else {
                borderHeight = 5;
            }

            // Adds 5 to borderWidth when marginTop is below frameWidth, and 5 to borderHeight when
            // marginLeft is below frameHeight.
            if (marginTop < frameWidth) {
                borderWidth += 5;
            }

            if (marginLeft < frameHeight) {
                borderHeight += 5;
            }

            LogService.log("SELECTION_FRAME_POINT", borderWidth + " - " + borderHeight);
            LogService.log("SELECTION_FRAME_POINT", frameWidth + " - " + frameHeight + "  " + marginTop + " - " + marginLeft);

            LogService.log("SELECTION_FRAME_POINT", part.getStart().toString() + " - " + part.getEnd().toString());

            int maxWidth = frameWidth - 10;
            int maxHeight = frameHeight - 10;

            LogService.log("SELECTION_FRAME_POINT_XY", "10 10 " + maxWidth + " " + maxHeight + " -> " + marginTop + " -> " + marginLeft);

            LogService.log("SELECTION_FRAME_POINT", "---------------------------------");


            LogService.log("SELECTION_FRAME_POINT_xxxxx", "---------------------------------");
            LogService.log("SELECTION_FRAME_POINT_xxxxx", frameWidth + " - " + frameHeight + " :" + contentView.getLeft() + "-" + contentView.getTop() + "-" + contentView.getRight() + "-" + contentView.getBottom());
            LogService.log("SELECTION_FRAME_POINT_xxxxx", 10 + " - " + 10 + " :" + 10 + "-" + 10);
            LogService.log("SELECTION_FRAME_POINT_xxxxx", 10 + " - " + 10 + " :" + maxWidth + "-" + maxHeight);

            // Widens the rectangle by startMargin. A start of 0 with a margin of 6 becomes -6,
            // which triggers the inside-edge cases below.
            int startXCurrentNew = startXCurrent - startMargin;
            int startYCurrentNew = startYCurrent - startMargin;
            float endXCurrentNew = endXCurrent + startMargin;
            float endYCurrentNew = endYCurrent + startMargin;

            // top
            canvas.drawRect(startXCurrentNew, startYCurrentNew < 0 ? startYCurrent : startYCurrentNew, endXCurrentNew, startYCurrentNew < 0 ? startYCurrent + border : startYCurrent + startMargin, mPaint);

            // left
            canvas.drawRect(startXCurrentNew < 0 ? startXCurrent : startXCurrentNew, startYCurrentNew < 0 ? startYCurrent + startMargin : startYCurrentNew, startXCurrentNew < 0 ? startXCurrent + border : startXCurrent + startMargin, endYCurrentNew, mPaint);

            // right, drawn inside the frame when it touches the outer edge
            boolean rightEdge = endXCurrent == (marginTop + (2 * widthDiff));
            // With marginTop 400 and widthDiff 10, the edge sits at 420. If endXCurrent is 420,
            // the band covers x from 420 - border to 420.
            canvas.drawRect(rightEdge ? endXCurrent - border : endXCurrent - startMargin, startYCurrentNew < 0 ? startYCurrent + startMargin : startYCurrentNew, rightEdge ? endXCurrent : endXCurrentNew, endYCurrentNew, mPaint);

            // bottom, drawn inside the frame when it touches the outer edge
            boolean bottomEdge = endYCurrent == (marginLeft + (2 * heightDiff));
            // The same rule applies to the bottom, using marginLeft and heightDiff.
            canvas.drawRect(startXCurrentNew, bottomEdge ? endYCurrent - border : endYCurrent - startMargin, endXCurrentNew, bottomEdge ? endYCurrent : endYCurrentNew, mPaint);

            view.setBackground(new BitmapDrawable(getResources(), bitmap));

        } else {
            String text = getResources().getString(R.string.this_is_where_you_select_content_text);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            view.setBackgroundResource(0);
            background.setLayoutParams(new LayoutParams(0, 0));
            background.setBackgroundResource(0);
            tappedText.setBackgroundResource(0);
        }
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public String getVideoUri() {
        return videoUri;
    }

    /**
     * Also refreshes the duration from the new uri.
     */
    public void setVideoUri(String uri) {
        videoUri = uri;
        setVideoDuration(BitmapUtil.getDuration(videoUri));
    }

    public int getCellWidth() {
        return width;
    }

    /**
     * Changes only the field. The background size stays the same until its params are set again,
     * and zoom limits use the new value from the next step.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getCellHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Called from checkImage's posted failure path on the UI thread, and from runFfmpegCommand
     * whenever an output line has an error keyword.
     */
    public interface CorruptVideoError {
        void corruptVideo();
    }

    /**
     * The manager calls this with the lower margin bounds and the largest zoom size for the loaded
     * image.
     */
    public interface SetBounds {
        void setBounds(int maxMarginLeft, int maxMarginTop, int width, int height);
    }


    public int getCellLeft() {
        return cellLeft;
    }

    public void setCellLeft(int cellLeft) {
        this.cellLeft = cellLeft;
    }

    public int getCellTop() {
        return cellTop;
    }

    public void setCellTop(int cellTop) {
        this.cellTop = cellTop;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public float getAudioVolume() {
        return audioVolume;
    }

    public void setAudioVolume(float audioVolume) {
        LogService.log("VIDEO_LENGTH_COMMAND_AUDIO_SET", "" + audioVolume);
        this.audioVolume = audioVolume;
    }

    /**
     * Overrides View rotation to report the image rotation in degrees, from 0 to 270, not a view
     * transform.
     */
    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(float rotation) {
        LogService.log("ROTATION", "" + rotation);
        this.rotation = (int) rotation;
    }

    public boolean isVideoHasAudio() {
        return videoHasAudio;
    }

    public void setVideoHasAudio(boolean videoHasAudio) {
        this.videoHasAudio = videoHasAudio;
    }

    public String getExtensionParam() {
        return extensionParam;
    }

    public void setExtensionParam(String extensionParam) {
        this.extensionParam = extensionParam;
    }

}
