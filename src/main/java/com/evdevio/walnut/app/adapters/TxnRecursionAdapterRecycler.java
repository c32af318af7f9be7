/*
 * Fills a RecyclerView with transactions linked to a recurring-spend account, one row per item of
 * the supplied list. Each bind shows the place name and an icon chosen from the transaction type.
 * When the transaction carries a recursion account UUID, the bind also shows that account's amount
 * and cycle label, read through the shared DBHelper. The two row buttons tag the tapped view with
 * the row's ShortSms and pass it to the caller's recurring or not-recurring listener, which can
 * read the transaction back from the view tag.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TxnRecursionAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = TxnRecursionAdapterRecycler.class.getSimpleName();

    private Context mContext;
    /**
     * Held by reference, not copied; every item must be a Transaction, since onBindViewHolder
     * casts each one without checking.
     */
    private ArrayList<ShortSms> mItems;
    private View.OnClickListener mRecurringClickListener;
    private View.OnClickListener mNotRecurringClickListener;

    private DBHelper mDBHelper;
    /**
     * nf formats the amount when the row has a category icon view; nf2, from
     * getAbsoluteCurrencyNumberFormat, is used when it does not.
     */
    private NumberFormat nf;
    private NumberFormat nf2;

    public TxnRecursionAdapterRecycler(Activity context, ArrayList<ShortSms> items, View.OnClickListener recurringClickListener, View.OnClickListener notRecurringClickListener) {
        mContext = context;
        mItems = items;
        mRecurringClickListener = recurringClickListener;
        mNotRecurringClickListener = notRecurringClickListener;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        Log.d(TAG, "Initialised of length: " + mItems.size());

        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        mDBHelper = WalnutApp.getInstance().getDbHelper();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.txn_recursion_element, parent, false);
        return new TxnRecursionHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof  TxnRecursionHolder) {
            TxnRecursionHolder h = (TxnRecursionHolder) holder;
            final TxnRecursionHolder finalHolder = h;
            ShortSms ss = mItems.get(position);
            h.sms = ss;
            Transaction s = (Transaction) ss;

            // The resolved place name wins over the raw pos text when present; either is shown in
            // camel case.
            if(s.getPlaceName() != null) {
                h.posText.setText(Util.toCamelCase(s.getPlaceName()));
            } else {
                h.posText.setText(Util.toCamelCase(s.getPos()));
            }
            if(h.catImg != null) {
                // Cleared first because holders are recycled, so types matching neither branch
                // below, or category types with no categories, show no icon rather than the
                // previous row's.
                h.catImg.setImageDrawable(null);
                // Transaction types whose icon comes from their category
                if(s.getTxnType() == 1 ||
                        s.getTxnType() == 2 ||
                        s.getTxnType() == 7 ||
                        s.getTxnType() == 4 ||
                        s.getTxnType() == 5 ||
                        s.getTxnType() == 9 ||
                        s.getTxnType() == 6 ||
                        s.getTxnType() == 10 ||
                        s.getTxnType() == 13 ||
                        s.getTxnType() == 14 ||
                        s.getTxnType() == 16 ||
                        s.getTxnType() == 18) {
                    String categories = s.getTxnCategories();
                    if(categories != null && !categories.isEmpty()) {
                        // For a list such as "a,b" the loop sets the icon for each entry that is
                        // not the unspecified category, so the last such entry's drawable is the
                        // one that stays; a list of only unspecified entries leaves the icon
                        // empty.
                        String[] splitCategories= categories.split(",",0);
                        for (String category : splitCategories) {
                            if (!category.equals(mContext.getResources().getString(R.string.category_unspecified)))
                                h.catImg.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(mContext, category));
                        }
                    }
                } else if(s.getTxnType() == 3 || s.getTxnType() == 15) {
                    h.catImg.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(mContext));
                }
            }

            // Amount and cycle come from the linked account, not the transaction: the account's
            // pan field is parsed as a number, so a value like "1500" is shown through the chosen
            // currency format.
            if (!TextUtils.isEmpty(s.getRecursionAccountUUID())) {
                Account account = mDBHelper.getAccountByUUID(s.getRecursionAccountUUID(), false);
                try {
                    if(h.catImg != null) {
                        h.amountText.setText(nf.format(Double.parseDouble(account.getPan())));
                    } else {
                        h.amountText.setText(nf2.format(Double.parseDouble(account.getPan())));
                    }
                } catch (NumberFormatException e){
                    Crashlytics.logException(e);
                }
                // The label is the cycle name from Cluster.ClusterRecursion followed by "
                // recurring spend".
                String clusterCycle = Cluster.ClusterRecursion.getRecursionType(account.getClusterCycle());
                String recurringSpend = clusterCycle + " recurring spend";
                h.mRecursionType.setText(recurringSpend);
                h.mRecurringSpend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read from finalHolder at click time, so after the holder is
                        // rebound it carries the row now shown, not the one bound when this
                        // listener was created.
                        v.setTag(finalHolder.sms);
                        mRecurringClickListener.onClick(v);
                    }
                });

                h.mNotRecurringSpend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setTag(finalHolder.sms);
                        mNotRecurringClickListener.onClick(v);
                    }
                });
            } else {
                // Resets every field set in the other branch, so a recycled holder shows no stale
                // amount and its buttons no longer fire.
                h.amountText.setText("");
                h.mRecursionType.setText("");
                h.mRecurringSpend.setOnClickListener(null);
                h.mNotRecurringSpend.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the row's views and the bound ShortSms; catImg is null when the layout has no
     * txn_cat_icon view, which onBindViewHolder checks before using it.
     */
    public static class TxnRecursionHolder extends RecyclerView.ViewHolder {
        public ImageView catImg;
        public TextView posText;
        public TextView amountText;
        public TextView mRecursionType;
        public ShortSms sms;
        public View txnView;
        public LinearLayout mRecurringSpend;
        public ImageView mNotRecurringSpend;


        public TxnRecursionHolder(View itemView) {
            super(itemView);
            txnView = itemView.findViewById(R.id.txn_root_view);
            catImg = itemView.findViewById(R.id.txn_cat_icon);
            posText = itemView.findViewById(R.id.txn_place_name);
            amountText = itemView.findViewById(R.id.txn_amount);
            mRecursionType = itemView.findViewById(R.id.recursion_type);
            mRecurringSpend = itemView.findViewById(R.id.recurring_spend);
            mNotRecurringSpend = itemView.findViewById(R.id.not_recurring_spend);
        }
    }
}
