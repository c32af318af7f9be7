/*
 * Shows each Tag as a list row with its name, its amount, and its transaction count followed by a
 * singular or plural label. The amount is formatted by the app's absolute-currency NumberFormat,
 * fetched once in the constructor. Rows are reused: when a row is first inflated, a TxnHolder with
 * its three TextViews is stored as the row's tag, and a recycled convertView gives back that
 * holder.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Tag;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TagAdapter extends ArrayAdapter<Tag> {

    private static final String TAG = TagAdapter.class.getSimpleName();
    private Context context;
    private int layoutResourceId;
    private ArrayList<Tag> data;
    private NumberFormat nf;

    public TagAdapter(Context context, int layoutResourceId, ArrayList<Tag> data) {

        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        nf = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();

        Log.d(TAG, "Initialised of length: "  + data.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TxnHolder holder;

        if(row == null)
        {
            // The context passed to the constructor must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TxnHolder();
            holder.textName = (TextView)row.findViewById(R.id.tag_name);
            holder.textAmount = (TextView)row.findViewById(R.id.tag_amount);
            holder.textCount = (TextView)row.findViewById(R.id.tag_count);

            row.setTag(holder);
        }
        else
        {
            holder = (TxnHolder)row.getTag();
        }

        // Reads the same list that was given to the superclass, so changes made to it show here
        // after notifyDataSetChanged.
        Tag tag = data.get(position);
        holder.tag = tag;
        holder.textName.setText(tag.getTag());
        holder.textAmount.setText("" + nf.format(tag.getAmount()) );
        // Only counts above 1 use the plural string. Counts of 1 and 0 both get the singular
        // label, so 0 is shown as 0 plus the singular label.
        if(tag.getCount() > 1)
            holder.textCount.setText(tag.getCount() + " " + context.getResources().getString(R.string.tag_txns).toLowerCase());
        else
            holder.textCount.setText(tag.getCount() + " " + context.getResources().getString(R.string.tag_txn).toLowerCase());

        return row;
    }

    public static class TxnHolder
    {
        /**
         * Holds the Tag most recently bound to this row, and it is replaced on every getView call.
         */
        public Tag tag;
        TextView textName, textAmount, textCount;
    }

}
