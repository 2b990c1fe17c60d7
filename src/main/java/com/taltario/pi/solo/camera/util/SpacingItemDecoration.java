/*
 * Divider decoration for a vertical RecyclerView: getItemOffsets reserves the drawable's intrinsic
 * height above each row after the first, and onDraw paints the drawable into that gap across the
 * list's padded width.
 */
package com.taltario.pi.solo.camera.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a divider between the rows of a vertical list.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public SpacingItemDecoration(Context context, @DrawableRes int dividerRes) {
        divider = ContextCompat.getDrawable(context, dividerRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row but the first gets room for the divider above it.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Position 0 has no gap, and a negative position means the view is no longer bound to
            // an adapter item, so neither gets a divider.
            if (parent.getChildAdapterPosition(child) <= 0) {
                continue;
            }
            // The divider sits just above the child's margin box: with top 200, top margin 8 and a
            // 2px drawable it spans 190 to 192.
            int bottom = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
            divider.setBounds(left, bottom - divider.getIntrinsicHeight(), right, bottom);
            divider.draw(canvas);
        }
    }
}
