/*
 * getItemOffsets reserves a strip under each qualifying row, and onDraw paints the drawable into
 * that strip. Both ask hasDivider, so the reserved space and the drawing always agree row by row.
 * One drawable is shared by all rows, and its bounds are reset before each draw. A null drawable
 * reserves nothing and draws nothing.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable as the divider under each row of a vertical list. The first rows given as
 * headers get none, nor does the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    private int mHeaderCount;

    public DividerItemDecoration(Context context, int dividerResId) {
        this(context, dividerResId, 0);
    }

    public DividerItemDecoration(Context context, int dividerResId, int headerCount) {
        mDivider = ContextCompat.getDrawable(context, dividerResId);
        mHeaderCount = headerCount;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        // Uses the adapter position rather than the child index, so headers are still found while
        // scrolled. A row being removed reports -1 (NO_POSITION) and gets no divider when the
        // header count is zero or more.
        int position = parent.getChildAdapterPosition(child);
        int count = parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0;
        // Example: 2 headers and 5 items give dividers to rows 2 and 3 only. With no adapter the
        // count is 0 and no row gets one.
        return position >= mHeaderCount && position < count - 1;
    }

    private int dividerHeight() {
        // A drawable without its own height (a plain colour) is drawn one pixel high.
        return Math.max(1, mDivider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider != null && hasDivider(view, parent)) {
            outRect.set(0, 0, 0, dividerHeight());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the bottom margin, so the divider lands in the inset reserved by
            // getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + dividerHeight());
            mDivider.draw(c);
        }
    }
}
