/*
 * A RecyclerView that keeps a running total of its scroll offsets by adding up every dx and dy
 * passed to onScrolled. getVerticalScroll reports the vertical total until resetScroll sets it
 * back to zero.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class ScrollRecyclerView extends RecyclerView
{
    private int offsetX = 0, offsetY = 0;

    public ScrollRecyclerView(Context context)
    {
        super(context);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Overriding onScrolled catches every scroll step, including programmatic ones. The sum gives
     * the net offset, for example +120 then -40 gives 80.
     */
    @Override
    public void onScrolled(int dx, int dy)
    {
        offsetX += dx;
        offsetY += dy;
    }

    public int getVerticalScroll()
    {
        return offsetY;
    }

    /**
     * Only the vertical total is cleared. offsetX keeps accumulating.
     */
    public void resetScroll()
    {
        offsetY = 0;
    }
}
