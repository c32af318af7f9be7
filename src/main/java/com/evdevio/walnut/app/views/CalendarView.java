/*
 * Builds the month header, the week day row and a fixed 6 by 7 grid of day cells once. refresh
 * redraws them all whenever the selection, the range or a header flag changes. Each in-month cell
 * holds its day's millis as a tag. A tap passes that tag to select, which notifies the listener
 * only when the day changes.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * One month of days for picking a date between a minimum and a maximum. The month shown is the
 * month of the selected date; setDate moves it. The month name and the row of week day names can
 * be hidden, which leaves a plain grid of day numbers. Any change of the selected day, by a tap or
 * by setDate, is reported to the listener.
 */
public class CalendarView extends LinearLayout {

    public interface OnDateChangeListener {
        void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
    }

    /**
     * Six weeks cover every month: the latest possible first day sits in the seventh column
     * (offset 6), and 6 + 31 = 37 cells fit in 42.
     */
    private static final int WEEKS = 6;

    /**
     * The selected day, which also decides the month shown; it starts at the current time.
     */
    private final Calendar mSelected = Calendar.getInstance();
    /**
     * Bounds in millis; 0 and Long.MAX_VALUE leave every day enabled until a bound is set.
     */
    private long mMinDate = 0;
    private long mMaxDate = Long.MAX_VALUE;
    private boolean mShowMonthName = true;
    private boolean mShowWeekHeader = true;
    private OnDateChangeListener mListener;

    private TextView mMonthName;
    private LinearLayout mWeekHeader;
    private final TextView[] mDays = new TextView[WEEKS * 7];

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mMonthName = new TextView(context);
        mMonthName.setGravity(Gravity.CENTER);
        mMonthName.setTypeface(Typeface.DEFAULT_BOLD);
        mMonthName.setPadding(0, 8, 0, 8);
        addView(mMonthName, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mWeekHeader = new LinearLayout(context);
        Calendar week = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            // Week day names start at the locale's first day of the week, matching the grid offset
            // in refresh.
            week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek() + i);
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setText(week.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            mWeekHeader.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(mWeekHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int w = 0; w < WEEKS; w++) {
            LinearLayout row = new LinearLayout(context);
            for (int d = 0; d < 7; d++) {
                final TextView day = new TextView(context);
                day.setGravity(Gravity.CENTER);
                day.setPadding(0, 12, 0, 12);
                // Only cells that show a day hold a Long tag, and cells outside the range are
                // disabled, so a tap reaches select only for an enabled day.
                day.setOnClickListener(v -> {
                    Object tag = v.getTag();
                    if (tag instanceof Long) {
                        select((Long) tag);
                    }
                });
                mDays[w * 7 + d] = day;
                row.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // Runs last, once every cell exists, so the current month shows before any setter is
        // called.
        refresh();
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mListener = listener;
    }

    public void setDate(long date) {
        select(date);
    }

    /**
     * animate and center are accepted for the platform calendar's signature; the month is redrawn
     * at once.
     */
    public void setDate(long date, boolean animate, boolean center) {
        select(date);
    }

    public long getDate() {
        return mSelected.getTimeInMillis();
    }

    /**
     * Changing a bound only enables or disables cells; the selected date stays where it is.
     */
    public void setMinDate(long minDate) {
        mMinDate = minDate;
        refresh();
    }

    public long getMinDate() {
        return mMinDate;
    }

    public void setMaxDate(long maxDate) {
        mMaxDate = maxDate;
        refresh();
    }

    public long getMaxDate() {
        return mMaxDate;
    }

    public void setShowMonthName(boolean show) {
        mShowMonthName = show;
        refresh();
    }

    public void setShowWeekHeader(boolean show) {
        mShowWeekHeader = show;
        refresh();
    }

    private void select(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // Only the calendar day is compared: a new time on the same day refreshes the grid but
        // does not notify.
        boolean changed = cal.get(Calendar.YEAR) != mSelected.get(Calendar.YEAR)
                || cal.get(Calendar.DAY_OF_YEAR) != mSelected.get(Calendar.DAY_OF_YEAR);
        mSelected.setTimeInMillis(date);
        refresh();
        // The listener is told after the refresh, with the month 0-based as Calendar gives it;
        // setDate therefore notifies just as a tap does.
        if (changed && mListener != null) {
            mListener.onSelectedDayChange(this, mSelected.get(Calendar.YEAR), mSelected.get(Calendar.MONTH),
                    mSelected.get(Calendar.DAY_OF_MONTH));
        }
    }

    private void refresh() {
        mMonthName.setVisibility(mShowMonthName ? VISIBLE : GONE);
        mMonthName.setText(mSelected.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                + " " + mSelected.get(Calendar.YEAR));
        mWeekHeader.setVisibility(mShowWeekHeader ? VISIBLE : GONE);

        // A clone, so walking the days leaves mSelected as it is. It keeps mSelected's time of
        // day, so each tag is that day at the selected time.
        Calendar day = (Calendar) mSelected.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // Counts the blank cells before day 1. A month starting on a Wednesday (4) with Sunday (1)
        // as first day gives (4 - 1 + 7) % 7 = 3; with Monday (2) first it gives 2.
        int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < mDays.length; i++) {
            TextView view = mDays[i];
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                view.setText("");
                view.setTag(null);
                view.setEnabled(false);
                view.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            long millis = day.getTimeInMillis();
            // The whole min day is enabled whatever its hour, since millis is compared with the
            // min's midnight; the max day is enabled when the max is at or after that day's
            // midnight.
            boolean inRange = millis >= startOfDay(mMinDate) && startOfDay(millis) <= mMaxDate;
            boolean selected = dayOfMonth == mSelected.get(Calendar.DAY_OF_MONTH);
            view.setText(String.valueOf(dayOfMonth));
            view.setTag(millis);
            view.setEnabled(inRange);
            view.setTextColor(selected ? Color.WHITE : (inRange ? Color.BLACK : Color.LTGRAY));
            view.setBackgroundColor(selected ? 0xFF1565C0 : Color.TRANSPARENT);
        }
    }

    /**
     * Midnight, in the default time zone, of the day holding the given instant.
     */
    private static long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
