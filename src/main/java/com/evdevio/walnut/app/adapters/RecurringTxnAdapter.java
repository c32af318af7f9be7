/*
 * Lets an AndroidX RecyclerView show rows built by one of two older support-library adapters. The
 * constructor used picks the inner adapter, and every create, bind, view-type and count call is
 * forwarded to it unchanged. Each AndroidX holder wraps the inner adapter's own holder and shares
 * its item view, so binding the inner holder updates exactly what the AndroidX list lays out.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.components.ShortSms;

import java.util.ArrayList;

/**
 * The recurring-spend rows for an AndroidX list: each row is made and bound by
 * {@link TxnRecursionAdapterRecycler}, the rows the main program shows, with the same recurring and
 * not-recurring buttons. Bills and events (the reminders) are {@link ReminderAdapterRecycler}'s
 * rows, tagged with its holders.
 */
public class RecurringTxnAdapter extends RecyclerView.Adapter<RecurringTxnAdapter.RowHolder> {

    /**
     * Typed by the support-library base so either inner adapter fits. setItemListener casts it
     * back to ReminderAdapterRecycler, so call that method only on wrappers built with the
     * reminders constructor.
     */
    private final android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> rows;

    public RecurringTxnAdapter(Activity context, ArrayList<ShortSms> items,
                               View.OnClickListener recurringClickListener,
                               View.OnClickListener notRecurringClickListener) {
        rows = new TxnRecursionAdapterRecycler(context, items, recurringClickListener, notRecurringClickListener);
    }

    /**
     * Reminders: a tap on a bill goes to statementClickListener (on an event to itemClickListener
     * when there is no statement listener), a long press to longClickListener.
     */
    public RecurringTxnAdapter(Activity context, ArrayList<ShortSms> items, View.OnClickListener itemClickListener,
                               View.OnLongClickListener longClickListener, View.OnClickListener statementClickListener) {
        // With both listeners non-null, only statementClickListener reaches the inner adapter and
        // itemClickListener never fires. With statementClickListener null, itemClickListener is
        // used instead.
        ReminderAdapterRecycler reminders = new ReminderAdapterRecycler(context, items,
                statementClickListener != null ? statementClickListener : itemClickListener);
        reminders.setOnLongClickListener(longClickListener);
        rows = reminders;
    }

    /**
     * A bill's mark-as-paid button.
     */
    public void setItemListener(View.OnClickListener listener) {
        ((ReminderAdapterRecycler) rows).setMarkAsPaidClickListener(listener);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final android.support.v7.widget.RecyclerView.ViewHolder row;

        RowHolder(android.support.v7.widget.RecyclerView.ViewHolder row) {
            // The inner holder's itemView becomes this holder's itemView, so the AndroidX list
            // attaches the very view the inner adapter fills in.
            super(row.itemView);
            this.row = row;
        }
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowHolder(rows.onCreateViewHolder(parent, viewType));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        // Binding goes to the inner holder, because it holds the row's child view references.
        rows.onBindViewHolder(holder.row, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The inner adapter's view type is passed through, so its onCreateViewHolder later
        // receives the type it chose for that position and keeps its row kinds apart.
        return rows.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return rows.getItemCount();
    }
}
