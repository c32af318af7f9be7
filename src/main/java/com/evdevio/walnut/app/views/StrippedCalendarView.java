/*
 * A grid of 31 day cells, seven per row, where tapping a cell reports its 1-based day of month to
 * a listener and moves the selected highlight there. The constructor builds the grid and its
 * adapter. setSelectedDayOfMonth stores a zero-based position. Binding then records the holders
 * for the initially selected cell and the currently selected cell. Clicks use those recorded
 * holders to clear the old highlight and recolor the initial cell, so the selection should be set
 * before the grid binds.
 */
package com.evdevio.walnut.app.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevio.walnut.app.R;

public class StrippedCalendarView extends RecyclerView {

    CalendarRecyclerViewAdapter adapter;

    public StrippedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Seven columns, so positions 0 to 6 form the first row and position 7 starts the second.
        setLayoutManager(new GridLayoutManager(context, 7));
        adapter = new CalendarRecyclerViewAdapter(context);
        setAdapter(adapter);
    }

    public StrippedCalendarView setOnItemClickListener(ItemClickListener listener) {
        adapter.setClickListener(listener);
        return this;
    }

    public StrippedCalendarView setSelectedDayOfMonth(int dayOfMonth) {
        adapter.setSelectedDayOfMonth(dayOfMonth);
        return this;
    }

    private class CalendarRecyclerViewAdapter extends RecyclerView.Adapter<CalendarRecyclerViewAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private ItemClickListener mClickListener;
        /**
         * Holders recorded during binding for the current and the initial selection, and updated
         * by clicks.
         */
        private ViewHolder selectedHolder = null;
        private ViewHolder initialSelectedHolder = null;
        /**
         * Zero-based positions. Both default to 0, so day 1 counts as selected until
         * setSelectedDayOfMonth is called.
         */
        private int initialSelected;
        private int selected;
        private Context context;

        CalendarRecyclerViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.stripped_calendar_view_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Position 0 shows "1" and position 30 shows "31".
            holder.textView.setText(String.valueOf(position + 1));
            // Only records the holder here; its text color is set later, in onClick.
            if (initialSelected == position)
                initialSelectedHolder = holder;
            if (selected == position){
                selectedHolder = holder;
                holder.textView.setSelected(true);
            }
        }

        void setSelectedDayOfMonth(int dayOfMonth) {
            // For example, day 15 stores position 14 as both the initial and the current
            // selection.
            initialSelected = selected = dayOfMonth - 1;
        }

        @Override
        public int getItemCount() {
            // Always 31 cells, whatever the month.
            return 31;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView textView;

            ViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.date);
                itemView.setOnClickListener(this);
                // The tag lets onClick recover this holder from the clicked view.
                itemView.setTag(this);
            }

            @Override
            public void onClick(View view) {
                // Without a listener, a tap does nothing, not even moving the highlight.
                if (mClickListener != null) {
                    // The adapter position is zero-based, so adding 1 gives the day of month:
                    // position 4 reports 5.
                    mClickListener.onItemClick(getAdapterPosition() + 1);
                    if (selectedHolder != null)
                        selectedHolder.textView.setSelected(false);
                    view.setSelected(true);
                    selected = getAdapterPosition();
                    selectedHolder = (ViewHolder) view.getTag();
                    // The initially selected cell turns midnight blue when another cell is picked,
                    // and white when it is picked again.
                    if (!initialSelectedHolder.equals(selectedHolder))
                        initialSelectedHolder.textView.setTextColor(ContextCompat.getColor(context, R.color.midNightBlue));
                    else
                        initialSelectedHolder.textView.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            }
        }

        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }
    }

    public interface ItemClickListener {
        void onItemClick(int dateOfMonth);
    }

}
