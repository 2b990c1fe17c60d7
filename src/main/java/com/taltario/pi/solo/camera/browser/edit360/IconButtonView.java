package com.taltario.pi.solo.camera.browser.edit360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * There is no (Context, AttributeSet) constructor, so this view can only be created in code, not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class IconButtonView extends View {
    /**
     * touchSlop image view touch slop
     */
    private final int touchSlop;

    /**
     * pressed image view press status
     */
    private boolean pressed;

    /**
     * icon image view's drawable
     */
    private Drawable icon;

    /**
     * size image view's width
     */
    private int size;

    /**
     * position icon position
     */
    private int position;

    /**
     * IconButtonView constructor
     *
     * @param context Context
     * @param size    width
     * @param icon    Drawable
     */
    public IconButtonView(Context context, int size, Drawable icon) {
        super(context);
        this.size = size;
        this.icon = icon;
        // 15 dp converted to pixels. At density 2.0 that is 30 px, added on every side of the hit
        // rect.
        touchSlop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
        setBackgroundDrawable(this.icon);
    }

    /**
     * get icon position
     *
     * @return position
     */
    public int getPosition() {
        return position;
    }

    /**
     * set icon size
     *
     * @param size width
     */
    public void setSize(int size) {
        // Takes effect on the next measure pass.
        this.size = size;
    }

    /**
     * setIcon icon
     *
     * @param icon Drawable
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
        setBackgroundDrawable(this.icon);
    }

    /**
     * hitTest
     *
     * @param x point x
     * @param y point y
     * @return whether the point lies within the hit rect enlarged by the touch slop
     */
    public boolean hitTest(int x, int y) {
        // getHitRect is in the parent's coordinates, so x and y must be too. A 48 px view with a
        // 30 px slop accepts a 108 px square.
        Rect rect = new Rect();
        getHitRect(rect);
        rect.left -= touchSlop;
        rect.right += touchSlop;
        rect.top -= touchSlop;
        rect.bottom += touchSlop;
        return rect.contains(x, y);
    }

    /**
     * set position
     *
     * @param position icon position
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public boolean isPressed() {
        return pressed;
    }

    /**
     * Does not call super, so the View's own pressed and drawable state are left untouched.
     */
    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is forced to size. Height is the parent's offered size taken as exact, whatever
        // the spec mode, and the icon is stretched to the result.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
        icon.setBounds(0, 0, size, getMeasuredHeight());
    }
}
