/*
 * The range, selection and preview are kept as doubles in T's units, and valueToX and xToValue map
 * them linearly onto a track inset by one thumb radius inside the padding. onTouchEvent picks a
 * thumb on down and hands move and up positions to moveThumb, which rounds, clamps against the
 * other thumb, redraws and reports. onDraw reads only these fields, so each setter just stores a
 * value and invalidates. Until setNewRanges runs the range is 0 to 0, so values set before it are
 * clamped to 0.
 */
package com.calvavik.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between a minimum and a maximum of type T. Dragging a
 * thumb moves it within the range (the minimum thumb never passes the maximum one) and reports both
 * values to the listener, as the same Number subclass as the range minimum (a Long range gives
 * whole Long values). Values set from code are not reported. While preview is on, a marker shows
 * the preview value. A disabled bar ignores touches.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * pressedThumb holds one of these; THUMB_NONE means no drag is active, and moveThumb then does
     * nothing.
     */
    private static final int THUMB_NONE = 0, THUMB_MIN = 1, THUMB_MAX = 2;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float thumbRadius;
    private final float density;

    private double rangeMin, rangeMax;
    private double selectedMin, selectedMax;
    /**
     * Clamped to the range when set; setNewRanges does not touch it.
     */
    private double previewValue;
    private boolean preview = false;
    private int pressedThumb = THUMB_NONE;

    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // 12 dp in pixels, 36 px at density 3; the track is inset by it at both ends so a thumb at
        // either end is drawn whole.
        thumbRadius = 12 * density;

        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        selectedPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        selectedPaint.setStrokeWidth(4 * density);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.FILL);
        previewPaint.setColor(Color.RED);
        previewPaint.setStrokeWidth(3 * density);
    }

    /**
     * Sets the range and selects all of it.
     */
    public void setNewRanges(T min, T max) {
        rangeMin = min.doubleValue();
        rangeMax = max.doubleValue();
        selectedMin = rangeMin;
        selectedMax = rangeMax;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        selectedMin = clamp(value.doubleValue(), rangeMin, rangeMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = clamp(value.doubleValue(), rangeMin, rangeMax);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
        invalidate();
    }

    public void setPreviewValue(T value) {
        previewValue = clamp(value.doubleValue(), rangeMin, rangeMax);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar asks for 200 dp; under EXACTLY or AT_MOST it takes the
        // whole offered width.
        int width = (int) (200 * density);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Two thumb radii plus vertical padding, so the thumbs fit; resolveSize then honours the
        // parent's height spec.
        int height = resolveSize((int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the padded content area, shared by the lines, marker and thumbs.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);

        // Drawn bottom to top: full track, selected part over it, preview marker, then both thumbs
        // so they cover the line ends.
        canvas.drawLine(valueToX(rangeMin), centerY, valueToX(rangeMax), centerY, linePaint);
        canvas.drawLine(minX, centerY, maxX, centerY, selectedPaint);
        if (preview) {
            float previewX = valueToX(previewValue);
            canvas.drawLine(previewX, centerY - thumbRadius, previewX, centerY + thumbRadius, previewPaint);
        }
        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so it can go to the parent.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on a tie, the side of the touch decides.
                float minDistance = Math.abs(x - valueToX(selectedMin));
                float maxDistance = Math.abs(x - valueToX(selectedMax));
                // When both thumbs sit at the same x, a touch left of them takes the minimum and
                // any other touch the maximum, so the pair can be pulled apart either way; e.g.
                // both at 100 px, a touch at 90 drags the minimum left.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < valueToX(selectedMin))) {
                    pressedThumb = THUMB_MIN;
                } else {
                    pressedThumb = THUMB_MAX;
                }
                // Consuming the down event is what makes the view receive the following move and
                // up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                // The lift position is applied too, so an up without a last move still lands
                // there.
                moveThumb(x);
                pressedThumb = THUMB_NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag without applying the last position.
                pressedThumb = THUMB_NONE;
                return true;
        }
        return super.onTouchEvent(event);
    }

    // Moves the pressed thumb to x, rounded to T's type, and reports the values if they changed
    private void moveThumb(float x) {
        if (pressedThumb == THUMB_NONE) {
            return;
        }
        double oldMin = selectedMin, oldMax = selectedMax;
        if (pressedThumb == THUMB_MIN) {
            // Rounding comes before clamping, and each thumb is bounded by the other, so they can
            // meet but not cross; e.g. range 0 to 10, touch at 37 % of the track gives 3.7, stored
            // as 4.
            selectedMin = clamp(toNumber(xToValue(x)).doubleValue(), rangeMin, selectedMax);
        } else {
            selectedMax = clamp(toNumber(xToValue(x)).doubleValue(), selectedMin, rangeMax);
        }
        invalidate();
        // The stored doubles are compared, so a move that rounds to the same values sends nothing.
        if (listener != null && (oldMin != selectedMin || oldMax != selectedMax)) {
            listener.onRangeSeekBarValuesChanged(this, toNumber(selectedMin), toNumber(selectedMax));
        }
    }

    private float valueToX(double value) {
        float left = getPaddingLeft() + thumbRadius;
        // Track length; a thumb centre runs from left to left + width.
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // An empty or inverted range would divide by zero, so every value is placed at the left
        // end.
        if (rangeMax <= rangeMin) {
            return left;
        }
        // E.g. left 36, width 600, range 0 to 60000: value 15000 gives 36 + 0.25 × 600 = 186.
        return (float) (left + (value - rangeMin) / (rangeMax - rangeMin) * width);
    }

    private double xToValue(float x) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        // Before layout, or when the padding leaves no track, every touch maps to the range
        // minimum.
        if (width <= 0) {
            return rangeMin;
        }
        // Touches past either end of the track give the range ends.
        double fraction = clamp((x - left) / width, 0, 1);
        return rangeMin + fraction * (rangeMax - rangeMin);
    }

    // Both callers use Long ranges, so values come back as Long
    @SuppressWarnings("unchecked")
    private T toNumber(double value) {
        // Math.round gives the nearest long, halves going up: 3.5 becomes 4 and −2.5 becomes −2.
        return (T) Long.valueOf(Math.round(value));
    }

    private static double clamp(double value, double min, double max) {
        // Expects min ≤ max; if min is larger, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Called from moveThumb during a drag, on the UI thread, only when a value changed.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
