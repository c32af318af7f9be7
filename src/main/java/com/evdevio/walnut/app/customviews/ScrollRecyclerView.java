/*
 * RecyclerView that keeps a running total of vertical scroll deltas and exposes it through
 * getVerticalScroll.
 */
package com.evdevio.walnut.app.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollRecyclerView extends RecyclerView {

    public int verticalScrollOffset = 0;

    public ScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds each dy. Scrolling down 120 pixels and then up 40 leaves 80.
     */
    @Override
    public final void onScrolled(int dx, int dy) {
        verticalScrollOffset += dy;
    }

    public int getVerticalScroll() {
        return verticalScrollOffset;
    }
}
