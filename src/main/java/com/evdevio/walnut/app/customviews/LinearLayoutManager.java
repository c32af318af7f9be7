/*
 * Subclasses RecyclerView's LinearLayoutManager with final measure and orientation overrides that
 * pass their arguments unchanged to the parent. onMeasure reads the width and height modes, but
 * both of its paths end in the same super.onMeasure call, so measured sizes match the parent
 * class.
 */
package com.evdevio.walnut.app.customviews;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        View.MeasureSpec.getSize(widthSpec);
        View.MeasureSpec.getSize(heightSpec);

        final boolean widthIsExact = widthMode == View.MeasureSpec.EXACTLY;
        final boolean heightIsExact = heightMode == View.MeasureSpec.EXACTLY;

        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // Non-exact width or height specs use the default measurement
        if (!widthIsExact || !heightIsExact) {
            // AT_MOST or UNSPECIFIED specs fall back to the default size during measure.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        // When both specs are EXACTLY, for example 1080 by 600 pixels, this call gets the same
        // arguments as the branch above.
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    @Override
    public final void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }
}
