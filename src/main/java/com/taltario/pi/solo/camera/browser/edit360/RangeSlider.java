/*
 * Horizontal range picker: a ViewGroup with two thumb children whose tick indices bound a
 * selection, drawn as lines between the thumbs with a mask outside them. A touch picks a thumb on
 * down, moves it by pixel deltas while dragging through moveLeftThumb or moveRightThumb, and snaps
 * it to the nearest tick in commitLeftThumb or commitRightThumb, which report to RangeListener.
 * Pixel positions come from measured width, thumbWidth and tickCount, so onSizeChanged re-places
 * both thumbs from their stored indices. maxSpan, set by setMaxSpanRatio, changes which drag
 * directions are accepted.
 */
package com.taltario.pi.solo.camera.browser.edit360;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.taltario.pi.solo.camera.R;

public class RangeSlider
        extends ViewGroup {
    private int minIndex = 0;
    private int maxIndex = 5;
    private int step = 1;
    /**
     * Derived from minIndex, maxIndex and step, and kept in sync by setTickCount; with the
     * defaults it is 5.
     */
    private int tickCount = (maxIndex - minIndex) / step;
    private RangeListener rangeListener;
    private final IconButtonView leftThumb;
    private final IconButtonView rightThumb;
    private int thumbWidth;
    private float lineSize;

    /**
     * Zero until setMaxSpanRatio is called; isSpanOverMax compares the index gap against it.
     */
    private int maxSpan;
    private final Paint maskPaint, linePaint;
    /**
     * downX anchors the touch-slop test and lastX gives per-event deltas; both are reset to 0 on
     * up or cancel.
     */
    private int downX;
    private int lastX;
    private int touchSlop;
    private boolean dragging;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by position in the styleable array, and missing thumb drawables fall
        // back to opaque black.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSlider, 0, 0);

        thumbWidth = a.getDimensionPixelOffset(7, 7);
        lineSize = a.getDimensionPixelOffset(3, 1);

        maskPaint = new Paint();
        maskPaint.setColor(a.getColor(4, 0xa0000000));
        linePaint = new Paint();
        linePaint.setColor(a.getColor(2, 0xff000000));

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();

        Drawable leftDrawable = a.getDrawable(0);
        Drawable rightDrawable = a.getDrawable(5);
        if (null == leftDrawable) {
            leftDrawable = new ColorDrawable(0xff000000);
        }
        if (null == rightDrawable) {
            rightDrawable = new ColorDrawable(0xff000000);
        }

        leftThumb = new IconButtonView(context, thumbWidth, leftDrawable);
        rightThumb = new IconButtonView(context, thumbWidth, rightDrawable);

        // Tick count is set before the range, so the bounds check and the default right index both
        // use the new count.
        setTickCount(a.getInteger(8, 5));
        setSelectedRange(a.getInteger(1, 0),
                a.getInteger(6, tickCount));

        a.recycle();

        addView(leftThumb);
        addView(rightThumb);
        // ViewGroups skip onDraw by default; this turns it back on for the lines and masks.
        setWillNotDraw(false);
    }

    private boolean isSpanOverMax() {
        int span = getRightIndex() - getLeftIndex();
        return span > maxSpan;
    }

    private boolean isValidTickCount(int tickCount) {
        return (tickCount > 1);
    }

    /**
     * Always re-places the thumb at index times the interval, but returns true only when the
     * stored index changed, so callers notify listeners only on real changes.
     */
    private boolean setThumbIndex(IconButtonView thumb, int index) {
        thumb.setX(index * getIntervalLength());

        boolean changed = false;
        if (thumb.getPosition() != index) {
            thumb.setPosition(index);
            changed = true;
        }
        return changed;
    }

    private void notifyRangeChanged() {
        if (null != rangeListener) {
            rangeListener.onRangeChanged(this, leftThumb.getPosition(), rightThumb.getPosition());
        }
    }

    /**
     * Moves by a raw pixel delta. If the new X is not strictly inside (minX, maxX), or would come
     * within a thumb width of the right thumb, the whole move is dropped rather than clamped.
     * Index changes during the drag call onRangeChanged at once.
     */
    private void moveLeftThumb(int movX) {
        float newX = leftThumb.getX() + movX;
        float intervalLen = getIntervalLength();
        // With minIndex 0 and step 1, minX is 0 and maxX is maxIndex intervals, the far end of the
        // range.
        float minX = (float) (minIndex / step) * intervalLen;
        float maxX = (float) (maxIndex / step) * intervalLen;
        if (newX > minX && newX < maxX && newX < rightThumb.getX() - thumbWidth) {
            leftThumb.setX(newX);
            int index = positionToIndex(newX);
            if (leftThumb.getPosition() != index) {
                leftThumb.setPosition(index);
                notifyRangeChanged();
            }
        }
    }

    private boolean isIndexOutOfRange(int indexA, int indexB) {
        return (indexA < 0 || indexA > tickCount || indexB < 0 || indexB > tickCount);
    }

    /**
     * Snaps to the nearest tick and keeps the left index at least one below the right; with the
     * right thumb at 3, a snap to 3 becomes 2.
     */
    private void commitLeftThumb() {
        int index = positionToIndex(leftThumb.getX());
        int brother = rightThumb.getPosition();
        if (index >= brother) {
            index = brother - 1;
        }
        if (setThumbIndex(leftThumb, index)) {
            notifyRangeChanged();
        }
        // Runs on every commit, even when the index did not change, and dereferences rangeListener
        // without a null check, so a listener must be set before any drag ends.
        rangeListener.onLeftIndexChanged(getLeftIndex());
    }

    private void moveRightThumb(int movX) {
        float newX = rightThumb.getX() + movX;
        float intervalLen = getIntervalLength();
        float minX = (float) (minIndex / step) * intervalLen;
        float maxX = (float) (maxIndex / step) * intervalLen;
        if (newX > minX && newX < maxX && newX > leftThumb.getX() + thumbWidth) {
            rightThumb.setX(newX);
            int index = positionToIndex(newX);
            if (rightThumb.getPosition() != index) {
                rightThumb.setPosition(index);
                notifyRangeChanged();
            }

        }
    }

    /**
     * Mirror of commitLeftThumb: the right index is kept at least one above the left.
     */
    private void commitRightThumb() {
        int index = positionToIndex(rightThumb.getX());
        int brother = leftThumb.getPosition();
        if (index <= brother) {
            index = brother + 1;
        }
        if (setThumbIndex(rightThumb, index)) {
            notifyRangeChanged();
        }
        rangeListener.onRightIndexChanged(getRightIndex());
    }

    /**
     * Pixel width of one tick; width 600, thumbWidth 60 and tickCount 5 give (600 − 60) / 5 = 108.
     */
    private float getIntervalLength() {
        return getRangeLength() / (float) tickCount;
    }

    /**
     * One thumb width is excluded so a thumb at the top index still fits inside the view; a width
     * below thumbWidth gives 0.
     */
    private float getRangeLength() {
        int measuredWidth = getMeasuredWidth();
        return ((float) (measuredWidth < thumbWidth ? 0 : measuredWidth - thumbWidth));
    }

    /**
     * Rounds to the nearest tick: with a 108 px interval, x = 250 gives round(2.31) = 2.
     */
    public int positionToIndex(float x) {
        return Math.round(x / getIntervalLength());
    }

    /**
     * For example, spanMs 5000 and totalMs 60000 give 60000 × 1000 / 5000 = 12000, which is capped
     * to 1000.
     */
    public void setMaxSpanRatio(float spanMs, float totalMs) {
        // Maximum span in ticks, capped at 1000
        maxSpan = (int) (totalMs * 1000f / spanMs);
        if (maxSpan > 1000) {
            maxSpan = 1000;
        }
    }

    /**
     * Each index is checked on its own against 0..tickCount. Only the stored indices change here;
     * X is set later by setThumbIndex, as in onSizeChanged or a commit.
     */
    public void setSelectedRange(int startIndex, int endIndex) {
        if (isIndexOutOfRange(startIndex, endIndex)) {
            throw new IllegalArgumentException("Thumb index left " + startIndex + ", or right "
                    + endIndex + " is out of bounds. Check that it is greater than the minimum ("
                    + minIndex + ") and less than the maximum value (" + maxIndex + ")");
        }

        if (leftThumb.getPosition() != startIndex) {
            leftThumb.setPosition(startIndex);
        }

        if (rightThumb.getPosition() != endIndex) {
            rightThumb.setPosition(endIndex);
        }
    }

    public int getLeftIndex() {
        return leftThumb.getPosition();
    }

    public int getRightIndex() {
        return rightThumb.getPosition();
    }

    public int getTickCount() {
        return tickCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Border lines run at top and bottom from the left thumb's right edge to the right thumb's
        // left edge. The local thumbWidth is the measured child width, while the mask uses the
        // configured field.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int thumbWidth = leftThumb.getMeasuredWidth();
        float leftThumbX = leftThumb.getX();
        float leftX = leftThumbX + thumbWidth;
        float rightX = rightThumb.getX();
        float top = lineSize;
        float bottom = (float) height - lineSize;
        canvas.drawRect(leftX, 0, rightX, top, linePaint);
        canvas.drawRect(leftX, bottom, rightX, height, linePaint);

        // Each mask is drawn only once its thumb has moved in from its end of the track.
        if (leftThumbX > this.thumbWidth) {
            canvas.drawRect(this.thumbWidth, 0, leftThumbX + this.thumbWidth, height, maskPaint);
        }
        if (rightX < width - this.thumbWidth) {
            canvas.drawRect(rightX, 0, width, height, maskPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both thumbs are laid out at the left edge, so horizontal placement comes only from setX,
        // which here equals the offset from 0.
        int childWidth = leftThumb.getMeasuredWidth();
        int childHeight = leftThumb.getMeasuredHeight();

        leftThumb.layout(0, 0, childWidth, childHeight);
        rightThumb.layout(0, 0, childWidth, childHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is forced to EXACTLY, so the measured width, and with it the interval length,
        // equals the size given by the parent.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);

        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);

        leftThumb.measure(newWidthMeasureSpec, heightMeasureSpec);
        rightThumb.measure(newWidthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Interval length depends on measured width, so X positions are rebuilt from the stored
        // indices after a resize.
        setThumbIndex(leftThumb, leftThumb.getPosition());
        setThumbIndex(rightThumb, rightThumb.getPosition());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        boolean handelled = false;
        boolean isPressed;

        switch (ev.getAction()) {
            // The left thumb wins when both are hit. The event counts as handled only when a thumb
            // is hit, and only then does the rest of the gesture arrive.
            case MotionEvent.ACTION_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                downX = x;
                lastX = x;
                dragging = false;

                isPressed = false;
                if (!leftThumb.isPressed() && leftThumb.hitTest(x, y)) {
                    leftThumb.setPressed(true);
                    isPressed = true;
                } else if (!rightThumb.isPressed() && rightThumb.hitTest(x, y)) {
                    rightThumb.setPressed(true);
                    isPressed = true;
                }
                handelled = isPressed;
                break;

            // Commits the pressed thumb to a tick, which notifies the listener, and then releases
            // it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                lastX = 0;
                downX = 0;
                if (leftThumb.isPressed()) {
                    commitLeftThumb();
                    leftThumb.setPressed(false);
                    invalidate();
                    handelled = true;
                } else if (rightThumb.isPressed()) {
                    commitRightThumb();
                    rightThumb.setPressed(false);
                    invalidate();
                    handelled = true;
                }

                break;

            case MotionEvent.ACTION_MOVE:
                int xmov = (int) ev.getX();
                // Dragging starts only after the total travel from downX passes the touch slop;
                // deltas before that are dropped, but lastX still follows.
                if (!dragging && Math.abs(xmov - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    int moveX = xmov - lastX;
                    Log.d("", "onTouchEvent: moveX = " + moveX);
                    isPressed = false;
                    // While the span is within maxSpan, only leftward, widening moves of the left
                    // thumb are applied. Once the span is over maxSpan, moves in either direction
                    // are allowed, in steps of at most 20 px.
                    if (leftThumb.isPressed()) {
                        if (isSpanOverMax()) {
                            // Step is clamped to 20px; half of it is undone if the span is still too wide
                            int tm = moveX > 20 ? 20 : (moveX < -20 ? -20 : moveX);
                            moveLeftThumb(tm);
                            if (isSpanOverMax()) {
                                // For example, tm = 20 that leaves the span still over the maximum
                                // is followed by a move of −10.
                                moveLeftThumb(-tm / 2);
                            }
                            commitLeftThumb();
                            invalidate();
                            isPressed = true;
                        } else if(moveX < 0) {
                            moveLeftThumb(moveX < -20 ? -20 : moveX);
                            commitLeftThumb();
                            invalidate();
                            isPressed = true;
                        }
                    } else if (rightThumb.isPressed()) {
                        // The right thumb mirrors the left, widening by moving right.
                        if (isSpanOverMax()) {
                            int tm = moveX > 20 ? 20 : (moveX < -20 ? -20 : moveX);
                            moveRightThumb(tm);
                            if (isSpanOverMax()) {
                                moveRightThumb(-tm / 2);
                            }
                            commitRightThumb();
                            invalidate();
                            isPressed = true;
                        } else if(moveX > 0) {
                            moveRightThumb(moveX > 20 ? 20 : moveX);
                            commitRightThumb();
                            invalidate();
                            isPressed = true;
                        }
                    }
                    handelled = isPressed;
                }
                lastX = xmov;
                break;
        }

        return handelled;
    }

    public void setLeftThumbDrawable(Drawable thumbDrawable) {
        leftThumb.setIcon(thumbDrawable);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setLineSize(float lineSize) {
        this.lineSize = lineSize;
    }

    public void setMaskColor(int color) {
        maskPaint.setColor(color);
    }

    public void setRangeChangeListener(RangeListener listener) {
        rangeListener = listener;
    }

    public void setRightThumbDrawable(Drawable thumbDrawable) {
        rightThumb.setIcon(thumbDrawable);
    }

    /**
     * Changes the width used for range length and drag limits; the thumbs are not re-placed here.
     */
    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
        leftThumb.setSize(thumbWidth);
        rightThumb.setSize(thumbWidth);
    }

    /**
     * The parameter becomes the new maxIndex, so 5 gives tickCount 5, while 1 or less throws
     * before any field changes. The right thumb is moved to the last index.
     */
    public void setTickCount(int maxIndex) {
        int tickCount = (maxIndex - minIndex) / step;
        if (!isValidTickCount(tickCount)) {
            throw new IllegalArgumentException("tickCount less than 2; invalid tickCount.");
        }
        this.maxIndex = maxIndex;
        this.tickCount = tickCount;
        rightThumb.setPosition(this.tickCount);
    }

    /**
     * The left and right callbacks fire on each commit; onRangeChanged fires whenever either index
     * changes during a drag or a commit.
     */
    public interface RangeListener {

        void onLeftIndexChanged(int leftTarget);

        void onRangeChanged(RangeSlider rangeSlider, int leftPinIndex, int rightPinIndex);

        void onRightIndexChanged(int rightTarget);
    }
}
