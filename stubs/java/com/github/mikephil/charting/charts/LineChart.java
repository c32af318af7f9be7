// Stand-in for MPAndroidChart's (v2.0.x) charts.LineChart: draws each data set as a plain polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends BarLineChartBase<LineData> {

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LineData getLineData() {
        return mData;
    }

    /**
     * Does nothing here; in MPAndroidChart it turns the highlight indicator lines on or off.
     */
    public void setHighlightIndicatorEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float column = getWidth() / Math.max(1f, getVisibleCount());
        float max = getScaleMax();
                for (int d = 0; d < mData.getDataSetCount(); d++) {
            LineDataSet set = mData.getDataSetByIndex(d);
            mLinePaint.setColor(set.getColor(0));
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(set.getLineWidth()));
            float lastX = Float.NaN, lastY = Float.NaN;
            for (Entry e : set.getYVals()) {
                float x = (e.getXIndex() - getLowestVisibleXIndex() + 0.5f) * column;
                float y = getHeight() * (1f - Math.max(0f, e.getVal()) / max);
                if (!Float.isNaN(lastX)) {
                    // Always a straight segment; the data set's cubic and filled settings are not
                    // used here, unlike MPAndroidChart.
                    canvas.drawLine(lastX, lastY, x, y, mLinePaint);
                }
                if (isHighlighted(d, e.getXIndex()) || set.isCircleShown(e.getXIndex())) {
                    canvas.drawCircle(x, y, 8f, mLinePaint);
                }
                lastX = x;
                lastY = y;
            }
        }
    }
}
