/*
 * Shows a seven-column grid of day cells numbered 1 to 31 and reports the tapped day to a
 * listener. The constructor installs a GridLayoutManager and an inner CalendarAdapter, which
 * inflates one TextView per cell and binds its day number. The adapter tracks a selected and a
 * current position, along with the holders last bound for them. Binding marks the selected cell; a
 * click moves the selection and recolours the current cell depending on whether it is the one
 * selected.
 */
package com.evdevio.walnut.app.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c3.ContextColors;

import ga.ItemCalendarBinding;

public class StrippedCalendarView extends RecyclerView {

    public final CalendarAdapter adapter;

    public StrippedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        GridLayoutManager layout = new GridLayoutManager(context, 7);
        setLayoutManager(layout);
        adapter = new CalendarAdapter(context);
        setAdapter(adapter);
    }

    public final class CalendarAdapter extends Adapter {
        public final Context context;
        public final LayoutInflater inflater;
        /**
         * Zero-based positions. Both start at 0, so the cell for day 1 is the selected and current
         * one until they are changed.
         */
        public int selectedIndex, currentIndex;
        /**
         * Holders last bound at those positions. currentHolder is set only during binding;
         * selectedHolder is also set on click.
         */
        public DayViewHolder selectedHolder = null, currentHolder = null;
        /**
         * Clicks do nothing while this is null: selection and colours change only when a listener
         * is set.
         */
        public OnDaySelectedListener dayListener;

        public CalendarAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @NonNull
        @Override
        public final DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout's root must be a TextView, because the cast below uses it as both the
            // binding root and the text view.
            View view = inflater.inflate(R.layout.stripped_calendar_item, null, false);
            if (view == null) {
                throw new NullPointerException("rootView");
            }
            TextView textView = (TextView) view;
            ItemCalendarBinding viewHolderBinding = new ItemCalendarBinding(textView, textView);
            DayViewHolder viewHolder = new DayViewHolder(viewHolderBinding);
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            DayViewHolder holder = (DayViewHolder) viewHolder;
            // Position 0 shows day 1, and position 30 shows day 31.
            holder.dayText.setText(String.valueOf(position + 1));

            if (currentIndex == position)
                currentHolder = holder;

            // Only the selected position is marked here; cells at other positions are not touched.
            if (selectedIndex == position) { // selected marker logic
                selectedHolder = holder;
                holder.dayText.setSelected(true);
            }
        }

        @Override
        public final int getItemCount() {
            // Fixed at 31 cells for every month.
            return 31;
        }

        public final class DayViewHolder extends ViewHolder implements View.OnClickListener {
            public final TextView dayText;

            public DayViewHolder(@NonNull ItemCalendarBinding binding) {
                super(binding.root);
                this.dayText = binding.text;
                binding.root.setOnClickListener(this);
                // The tag lets onClick get this holder back from the clicked view.
                binding.root.setTag(this);
            }

            @Override
            public final void onClick(View v) { // selected marker logic
                if (dayListener != null) {
                    dayListener.onDaySelected(getAdapterPosition() + 1); // Positions start at zero, days at one

                    // The previous selection is unmarked before the clicked view is marked.
                    if (selectedHolder != null) {
                        selectedHolder.dayText.setSelected(false);
                    }

                    v.setSelected(true);
                    selectedIndex = getAdapterPosition(); // Selected index from zero
                    selectedHolder = (DayViewHolder) v.getTag();

                    // Example: with currentIndex 4, tapping day 5 gives position 4, so both
                    // holders match and the current cell turns white. Tapping any other day gives
                    // it the l_blue colour.
                    if (!currentHolder.equals(selectedHolder)) {
                        currentHolder.dayText.setTextColor(ContextColors.getColor(context, R.color.l_blue));
                    } else {
                        currentHolder.dayText.setTextColor(ContextColors.getColor(context, R.color.white));
                    }
                }
            }
        }
    }


    /**
     * day is one-based, from 1 to 31.
     */
    public interface OnDaySelectedListener {
        void onDaySelected(int day);
    }
}
