/*
 * Paints one divider drawable across the list's padded width, just below each visible child's
 * bottom margin, after the rows have been drawn.
 */
package com.selravik.Utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selravik.R;

/**
 * Draws a thin line under every row of a RecyclerView.
 */
public class SimpleDividerItem extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public SimpleDividerItem(Resources resources) {
        // Loaded once; the same drawable gets new bounds and is drawn again for every row on each
        // pass.
        mDivider = resources.getDrawable(R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // For example, a child bottom of 120 with a bottom margin of 8 puts the divider's top
            // at 128, and the divider extends down by its intrinsic height.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }
}
