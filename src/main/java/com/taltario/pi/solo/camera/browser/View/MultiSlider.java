/*
 * Draws a grey track, a range drawable between the first and second thumb, and the thumb drawable
 * at each visible thumb. Touch picks one thumb on down, moves it on move and reports on up or
 * cancel. Values map to pixels linearly across the padded width through xOf and back through
 * valueAt, and Thumb.setValue keeps each value within 0..max. The two thumbs are not kept in
 * order, so either may pass the other.
 */
package com.taltario.pi.solo.camera.browser.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider with two thumbs over 0..max. A drag moves the nearest enabled, visible thumb
 * and reports start and stop of the drag to the OnTrackingChangeListener.
 */
public class MultiSlider extends View {

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        private int value;
        private boolean invisible;
        private boolean enabled = true;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            // Clamps before the redraw: with max 100, setValue(130) stores 100 and setValue(-5)
            // stores 0.
            this.value = Math.max(0, Math.min(max, value));
            invalidate();
        }

        public void setInvisibleThumb(boolean invisible) {
            this.invisible = invisible;
            invalidate();
        }

        public void setEnabled(boolean enabled) {
            // Only touch reads this, so a disabled thumb is still drawn but can't be grabbed.
            this.enabled = enabled;
        }
    }

    private final List<Thumb> thumbs = new ArrayList<>();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private Drawable thumbDrawable, rangeDrawable;
    private OnTrackingChangeListener listener;
    /**
     * The thumb of the gesture under way, or null between gestures.
     */
    private Thumb dragged;

    public MultiSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Exactly two thumbs, both at 0 at first, so getThumb(0) and getThumb(1) are the only
        // valid indexes.
        thumbs.add(new Thumb());
        thumbs.add(new Thumb());
        trackPaint.setColor(0xFF9E9E9E);
        trackPaint.setStrokeWidth(4);
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    /** The thumb, the range between the first two thumbs, and the ranges before and after them. */
    public void setDrawables(Drawable thumb, Drawable range, Drawable range1, Drawable range2) {
        thumbDrawable = thumb;
        rangeDrawable = range;
        invalidate();
    }

    public void setMax(int max) {
        // Kept at least 1 so the value/max and x*max maps never divide by zero.
        this.max = Math.max(1, max);
        invalidate();
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        this.listener = listener;
    }

    private float xOf(int value) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width 500, padding 25 on each side, max 100: w is 450, and value 40 lands at 25 + 450 ×
        // 0.4 = 205.
        return getPaddingLeft() + w * (value / (float) max);
    }

    private int valueAt(float x) {
        int w = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        // Inverse of xOf: x 205 gives round(180 / 450 × 100) = 40. An x outside the track gives a
        // value below 0 or above max, which setValue clamps. The floor of 1 guards a view that is
        // not yet laid out.
        return Math.round((x - getPaddingLeft()) / w * max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        canvas.drawLine(getPaddingLeft(), cy, getWidth() - getPaddingRight(), cy, trackPaint);
        if (rangeDrawable != null) {
            // Spans from thumb 0 to thumb 1, 4 px tall about the centre line.
            rangeDrawable.setBounds((int) xOf(thumbs.get(0).value), (int) cy - 2, (int) xOf(thumbs.get(1).value), (int) cy + 2);
            rangeDrawable.draw(canvas);
        }
        if (thumbDrawable != null) {
            // The radius is a quarter of the view height, so a thumb is half as tall as the view.
            int r = getHeight() / 4;
            for (Thumb t : thumbs) {
                if (t.invisible) continue;
                int x = (int) xOf(t.value);
                thumbDrawable.setBounds(x - r, (int) cy - r, x + r, (int) cy + r);
                thumbDrawable.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                float best = Float.MAX_VALUE;
                for (Thumb t : thumbs) {
                    float d = Math.abs(xOf(t.value) - event.getX());
                    // The strict less-than sends a tie, such as both thumbs at the same value, to
                    // thumb 0.
                    if (t.enabled && !t.invisible && d < best) {
                        best = d;
                        dragged = t;
                    }
                }
                // Returning false on down means the later events of this gesture don't reach the
                // view.
                if (dragged == null) return false;
                if (listener != null) listener.onStartTrackingTouch(this, dragged, dragged.value);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves give no callback; the listener hears only start and stop.
                if (dragged != null) dragged.setValue(valueAt(event.getX()));
                return dragged != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == null) return false;
                // Cancel is treated like up: the thumb takes the last x and stop is reported.
                dragged.setValue(valueAt(event.getX()));
                if (listener != null) listener.onStopTrackingTouch(this, dragged, dragged.value);
                dragged = null;
                return true;
            default:
                return false;
        }
    }
}
