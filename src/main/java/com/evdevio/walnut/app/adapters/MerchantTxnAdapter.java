/*
 * Displays at most mMaxCount transactions from the caller's list, with each amount formatted by
 * the app's currency NumberFormat. Listeners are attached once per holder at creation, not at each
 * bind. Handlers reach the row's transaction through the holder stored as tag and its txn field,
 * which each bind refreshes.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Transactions of an AndroidX list, one row each: category icon, place, date and amount. Every row
 * and its category icon carry their TxnViewHolder as tag; a tap on the row goes to the click
 * listener, a long press to txnActionListener and a tap on the icon to categoryListener (the
 * click listener when there is none).
 */
public class MerchantTxnAdapter extends RecyclerView.Adapter<MerchantTxnAdapter.TxnViewHolder> {

    private final Context mContext;
    /**
     * Held by reference: changes the caller makes appear after a notify call, and the count
     * follows the list's current size.
     */
    private final ArrayList<Transaction> mTxns;
    private final int mMaxCount;
    private final View.OnClickListener mClickListener;
    private final NumberFormat mNf;

    /**
     * Read only when a holder is created, so it must be set before the list first lays out; a
     * later change reaches only holders created afterwards.
     */
    public View.OnLongClickListener txnActionListener;
    /**
     * Follows the same timing as txnActionListener; when it is null, the icon uses the row click
     * listener.
     */
    public View.OnClickListener categoryListener;

    /**
     * maxCount of 0 or less shows every transaction of the list.
     */
    public MerchantTxnAdapter(Context context, ArrayList<Transaction> txns, int maxCount, View.OnClickListener clickListener) {
        mContext = context;
        mTxns = txns;
        mMaxCount = maxCount;
        mClickListener = clickListener;
        mNf = WalnutApp.getInstance().getCurrencyNumberFormat();
    }

    public static class TxnViewHolder extends RecyclerView.ViewHolder {
        public Transaction txn;
        final ImageView categoryIcon;
        final TextView name;
        final TextView date;
        final TextView amount;

        TxnViewHolder(View itemView) {
            super(itemView);
            categoryIcon = itemView.findViewById(R.id.summary_txn_category_icon);
            name = itemView.findViewById(R.id.summary_txn_name);
            date = itemView.findViewById(R.id.summary_txn_date);
            amount = itemView.findViewById(R.id.summary_txn_amount);
        }
    }

    @NonNull
    @Override
    public TxnViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TxnViewHolder holder = new TxnViewHolder(LayoutInflater.from(mContext).inflate(R.layout.summary_txn_row, parent, false));
        // The tag lets a shared listener recover the holder from the clicked view, and through txn
        // the bound transaction.
        holder.itemView.setTag(holder);
        holder.itemView.setOnClickListener(mClickListener);
        holder.itemView.setOnLongClickListener(txnActionListener);
        // The icon's tag is the same holder, so either listener reads the same transaction
        // whichever view was tapped.
        holder.categoryIcon.setTag(holder);
        holder.categoryIcon.setOnClickListener(categoryListener != null ? categoryListener : mClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TxnViewHolder holder, int position) {
        Transaction txn = mTxns.get(position);
        holder.txn = txn;
        CategoryInfo categoryInfo = WalnutResourceFactory.getCategoryInfo(mContext, txn.getTxnCategories());
        holder.categoryIcon.setImageDrawable(categoryInfo.getDrawableFilled(mContext));
        holder.name.setText(Util.toCamelCase(txn.getPlaceNameOrPos()));
        holder.date.setText(Util.DateTimeUtil.getFullDisplayDate(txn.getTxnDate().getTime(), java.util.Calendar.SHORT, false));
        holder.amount.setText(mNf.format(txn.getAmount()));
    }

    @Override
    public int getItemCount() {
        // For example, maxCount 5 shows 5 of 12 transactions and all 3 of 3, and maxCount 0 shows
        // all 12.
        return mMaxCount > 0 ? Math.min(mMaxCount, mTxns.size()) : mTxns.size();
    }
}
