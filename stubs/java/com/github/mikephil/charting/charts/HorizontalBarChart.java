// Stand-in for MPAndroidChart's (v2.0.x) charts.HorizontalBarChart: one plain bar per x index,
// laid out from top to bottom and growing to the right.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;

public class HorizontalBarChart extends BarChart {

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        int xIndex = xIndexAt(y, getHeight());
        if (xIndex < 0 || getWidth() <= 0) {
            return null;
        }
        int dataSet = dataSetIndexNearest(xIndex, x / getWidth() * getScaleMax());
        return dataSet < 0 ? null : new Highlight(xIndex, dataSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float row = getHeight() / Math.max(1f, getVisibleCount());
        float max = getScaleMax();
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            BarDataSet set = mData.getDataSetByIndex(d);
            for (BarEntry e : set.getYVals()) {
                float top = (e.getXIndex() - getLowestVisibleXIndex()) * row;
                if (top < 0 || top >= getHeight()) {
                    continue;
                }
                int color = set.getColor(e.getXIndex());
                mBarPaint.setColor(isHighlighted(d, e.getXIndex()) ? set.getHighLightColor() : color);
                float gap = row * set.getBarSpacePercent() / 200f;
                // Negative values are clamped to zero here, so they draw no bar; MPAndroidChart
                // draws them extending left of the zero line.
                canvas.drawRect(0, top + gap, getWidth() * Math.max(0f, e.getVal()) / max, top + row - gap, mBarPaint);
            }
        }
    }
}
