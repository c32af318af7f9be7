// Stand-in for MPAndroidChart's (v2.0.x) charts.BarChart: draws one plain bar per x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends BarLineChartBase<BarData> {

    protected final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty, like the setters below it: no values or bar shadows are drawn, where the library's
     * BarChart draws them as these flags say.
     */
    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValuesForWholeStack(boolean enabled) {
    }

    public void setRoundedBarEnabled(boolean enabled) {
    }

    public void setDrawValueOnlyForHighlight(boolean enabled) {
    }

    public void setLimitLineClipEnabled(boolean enabled) {
    }

    public void setDrawHighlightIndicatorDot(boolean enabled) {
    }

    /** Clears the highlighted bar. */
    public void resetHighlight() {
        highlightValues(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the bars are drawn: no axes, labels, legend or description, all of which the
        // library draws.
        super.onDraw(canvas);
        if (mData == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float count = getVisibleCount();
        float column = getWidth() / Math.max(1f, count);
        float max = getScaleMax();
        for (int d = 0; d < mData.getDataSetCount(); d++) {
            BarDataSet set = mData.getDataSetByIndex(d);
            for (BarEntry e : set.getYVals()) {
                float left = (e.getXIndex() - getLowestVisibleXIndex()) * column;
                if (left < 0 || left >= getWidth()) {
                    continue;
                }
                int color = set.getColor(e.getXIndex());
                mBarPaint.setColor(isHighlighted(d, e.getXIndex()) ? set.getHighLightColor() : color);
                float top = getHeight() * (1f - Math.max(0f, e.getVal()) / max);
                float gap = column * set.getBarSpacePercent() / 200f;
                canvas.drawRect(left + gap, top, left + column - gap, getHeight(), mBarPaint);
            }
        }
    }
}
