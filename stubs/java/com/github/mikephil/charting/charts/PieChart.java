// Stand-in for MPAndroidChart's (v2.0.x) charts.PieChart: draws plain slices, one per entry, and
// maps a tap to the slice under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();
    private float mRotationAngle = 270f;
    private float mHoleRadiusPercent = 50f;
    private CharSequence mCenterText = "";

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Does nothing here; in MPAndroidChart it shows slice values as percentages of the total.
     */
    public void setUsePercentValues(boolean enabled) {
    }

    /**
     * Ignored here, because the stub never draws a hole; MPAndroidChart draws one when enabled.
     */
    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setHoleColorTransparent(boolean enabled) {
    }

    public void setDrawSliceText(boolean enabled) {
    }

    /** The hole in the middle, in percent of the radius; taps in it select nothing. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setDrawCenterText(boolean enabled) {
    }

    /**
     * The text is stored but never drawn in this stub; MPAndroidChart draws it in the centre of
     * the pie.
     */
    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    public void setCenterTextSize(float size) {
    }

    public void setCenterTextWordWrapEnabled(boolean enabled) {
    }

    public void setCenterTextColor(int color) {
    }

    /** Where the first slice starts, in degrees clockwise from three o'clock. */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    /**
     * Does nothing here; in MPAndroidChart it lets the user turn the pie by dragging.
     */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setDrawTextOutsideEnabled(boolean enabled) {
    }

    public void setDrawBorderEnabled(boolean enabled) {
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    private float getTotal(List<Entry> entries) {
        float total = 0f;
        for (Entry e : entries) {
            total += Math.max(0f, e.getVal());
        }
        return total;
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        float radius = getRadius();
        float total = set == null ? 0f : getTotal(set.getYVals());
        if (total <= 0f || distance > radius || distance < radius * mHoleRadiusPercent / 100f) {
            return null;
        }
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float start = 0f;
        for (Entry e : set.getYVals()) {
            start += Math.max(0f, e.getVal()) / total * 360f;
            if (angle < start) {
                return new Highlight(e.getXIndex(), 0);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet set = mData == null ? null : mData.getDataSet();
        float total = set == null ? 0f : getTotal(set.getYVals());
        if (total <= 0f || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float radius = getRadius();
        mCircleBox.set(getWidth() / 2f - radius, getHeight() / 2f - radius,
                getWidth() / 2f + radius, getHeight() / 2f + radius);
        float start = mRotationAngle;
        int i = 0;
        for (Entry e : set.getYVals()) {
            float sweep = Math.max(0f, e.getVal()) / total * 360f;
            int color = set.getColor(i++);
            mSlicePaint.setColor(isHighlighted(0, e.getXIndex()) ? set.getHighLightColor() : color);
            canvas.drawArc(mCircleBox, start, sweep, true, mSlicePaint);
            start += sweep;
        }
    }
}
