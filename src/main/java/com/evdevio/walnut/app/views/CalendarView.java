package com.evdevio.walnut.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Month calendar for picking one day, within a minimum and maximum date. It holds the platform
 * calendar and reports a picked day with this view as the source.
 */
public class CalendarView extends FrameLayout {

    public interface OnDateChangeListener {
        void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
    }

    private android.widget.CalendarView mCalendar;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCalendar = new android.widget.CalendarView(context);
        addView(mCalendar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnDateChangeListener(final OnDateChangeListener listener) {
        if (listener == null) {
            mCalendar.setOnDateChangeListener(null);
            return;
        }
        mCalendar.setOnDateChangeListener((view, year, month, dayOfMonth) ->
                listener.onSelectedDayChange(CalendarView.this, year, month, dayOfMonth));
    }

    public void setDate(long date) {
        mCalendar.setDate(date);
    }

    public void setDate(long date, boolean animate, boolean center) {
        mCalendar.setDate(date, animate, center);
    }

    public long getDate() {
        return mCalendar.getDate();
    }

    public void setMinDate(long minDate) {
        mCalendar.setMinDate(minDate);
    }

    public long getMinDate() {
        return mCalendar.getMinDate();
    }

    public void setMaxDate(long maxDate) {
        mCalendar.setMaxDate(maxDate);
    }

    public long getMaxDate() {
        return mCalendar.getMaxDate();
    }
}
