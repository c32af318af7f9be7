/*
 * Lists payment transactions grouped under month header rows, both in a RecyclerView and, through
 * the nested PaymentAdapter, in a LinearListView driven by an ArrayAdapter. reloadHeaders walks
 * the transaction list and records the adapter position of every header row. getItemCount,
 * getItemViewType, getItemId and onBindViewHolder all turn adapter positions back into transaction
 * indices through that header list, so it must be rebuilt after each data change, which the
 * registered observer does on notifyDataSetChanged. onBindViewHolder first resets the optional
 * views of a recycled TxnHolder, then picks its text, icon and status indicator from the
 * transaction's direction, payment type and status. Click listeners are copied into each TxnHolder
 * when it is created, so the setters must run before any row is built.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.ContactInfo;
import com.evdevio.walnut.app.components.PaymentUtil;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.UPIResponse;
import com.linearlistview.LinearListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Adapter positions mix header rows (view type 0) and transaction rows (view type 1). mHeaders
 * holds the header positions in ascending order, and every position lookup below stops at the
 * first header past the target, so it relies on that order.
 */
public class PaymentTransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "PaymentTransactionAdapter";

    /**
     * Held by reference, not copied; PaymentAdapter passes the same list it keeps as mData, so
     * changes the caller makes to it appear after notifyDataSetChanged.
     */
    private ArrayList<PaymentTransaction> mTxns;
    /**
     * Rebuilt by reloadHeaders from mTxns. Each entry marks one adapter position occupied by a
     * month header, so getItemCount is mTxns.size() plus this size.
     */
    private ArrayList<Header> mHeaders;
    /**
     * Maps a card UUID to its Instrument. Pull rows use it to label the sender card; a missing key
     * falls back to the transaction's own sender bank and digit fields.
     */
    private HashMap<String, Instrument> mCardUUIDMap;
    /**
     * These five listeners are read only inside the TxnHolder constructor, so changing one later
     * has no effect on holders that already exist.
     */
    private View.OnClickListener mItemClickListener;
    private View.OnClickListener mRetryClickListener;
    private View.OnClickListener mWPayClickListener;
    private View.OnClickListener mCollectPayClickListener;
    private View.OnClickListener mCollectRejectClickListener;
    private Context mContext;
    private NumberFormat nf;
    private LayoutInflater mInflater = null;
    /**
     * When false, header rows still count as items and keep their positions, but onBindViewHolder
     * collapses them to zero height and gives transaction rows a plain selectable background.
     */
    private boolean mShowHeader = true;
    /**
     * When false, the pay and forward buttons are hidden after all other binding, overriding any
     * branch that showed them.
     */
    private boolean mShowPayButtons = true;
    private int mYouOweColor;
    private int mYouGetColor;
    private int mCardPaymentColor;

    /**
     * Each forward button carries its TxnHolder as a tag, set in the TxnHolder constructor. The
     * click opens the details screen for the holder's bound transaction UUID; an unbound holder
     * has no transaction, so nothing happens.
     */
    private View.OnClickListener mForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TxnHolder txnHolder = (TxnHolder) view.getTag();
            PaymentTransaction paymentTxn = txnHolder.paymentTxn;
            if (paymentTxn != null) {
                mContext.startActivity(UPIPaymentDetailsActivity.launchIntent(mContext, paymentTxn.getUUID()));
            }
        }
    };

    /**
     * headerPosition is the adapter position the header occupies; headerValue is the calendar time
     * in milliseconds of the transaction that opened the header.
     */
    public class Header {
        public String headerString;
        public int headerPosition;
        public long headerValue;

        public Header(String headerString, int headerPosition, long headerValue) {
            this.headerString = headerString;
            this.headerPosition = headerPosition;
            this.headerValue = headerValue;
        }
    }

    /**
     * Binds the month label of a header row; view is kept so its height can be set to zero when
     * headers are hidden.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        View view;
        private TextView header;

        public HeaderViewHolder(View v) {
            super(v);
            view = v;
            header = (TextView) v.findViewById(R.id.respective_month_year);
        }
    }

    /**
     * Fallback holder for any view type other than 0 or 1, wrapping an empty View. The tag lets
     * code that reads getTag on the view find the holder.
     */
    public static class VoidHolder extends RecyclerView.ViewHolder {

        public VoidHolder(View v) {
            super(v);
            v.setTag(this);
        }
    }

    /**
     * Inner, not static, because its constructor and its onShow and onHide methods read the outer
     * adapter's listeners and context. paymentTxn is null until onBindViewHolder sets it.
     */
    public class TxnHolder extends RecyclerView.ViewHolder {
        View row;
        TextView mSenderReceiver, mDate, mAmount, mSenderCard, mReceiverCard, mReceiverLastDigits, mClickToAccept;
        LinearLayout mRequestContainer;
        TextView mUserMessage, mUserReplyMessage, mMsgSenderName, mMsgReceiverName;
        LinearLayout mUserMsgContainer, mUserReplyMsgContainer;
        LinearLayout mCollectRequestLL;
        FrameLayout mRejectRequest, mPayRequest;
        View mCardDetails;
        View mDivider;
        FloatingActionButton mWPayBtn, mWForward;
        ImageView mIcon, mGif, mStatusProgress, mRetry, mFastFunds;
        ProgressBar mProgress;

        public PaymentTransaction paymentTxn;

        public TxnHolder(View rowView) {
            super(rowView);

            row = rowView;
            mSenderReceiver = (TextView) rowView.findViewById(R.id.payment_txn_list_sender_receiver);
            mDate = (TextView) rowView.findViewById(R.id.date);
            mAmount = (TextView) rowView.findViewById(R.id.amount);
            mSenderCard = (TextView) rowView.findViewById(R.id.payment_txn_list_sender_card);
            mReceiverCard = (TextView) rowView.findViewById(R.id.payment_txn_list_receiver_card);
            mReceiverLastDigits = (TextView) rowView.findViewById(R.id.payment_txn_list_receiver_lastdigits);
            mClickToAccept = (TextView) rowView.findViewById(R.id.payment_txn_list_accept_request);
            mRequestContainer = (LinearLayout) rowView.findViewById(R.id.payment_txn_list_request);
            mUserMessage = (TextView) rowView.findViewById(R.id.payment_txn_list_user_msg);
            mUserReplyMessage = (TextView) rowView.findViewById(R.id.payment_txn_list_user_reply_msg);
            mMsgSenderName = (TextView) rowView.findViewById(R.id.payment_txn_list_msg_sender);
            mMsgReceiverName = (TextView) rowView.findViewById(R.id.payment_txn_list_msg_receiver);
            mUserMsgContainer = (LinearLayout) rowView.findViewById(R.id.payment_txn_list_user_msg_ll);
            mUserReplyMsgContainer = (LinearLayout) rowView.findViewById(R.id.payment_txn_list_user_reply_msg_ll);
            mCollectRequestLL = (LinearLayout) rowView.findViewById(R.id.collect_request_ll);
            mRejectRequest = (FrameLayout) rowView.findViewById(R.id.reject_request);
            mPayRequest = (FrameLayout) rowView.findViewById(R.id.pay_request);
            mWPayBtn = (FloatingActionButton) rowView.findViewById(R.id.payment_txn_list_user_action);
            mWForward = (FloatingActionButton) rowView.findViewById(R.id.payment_txn_list_user_forward);
            mCardDetails = rowView.findViewById(R.id.payment_txn_list_card_details);
            mDivider = rowView.findViewById(R.id.divider);
            mIcon = (ImageView) rowView.findViewById(R.id.image);
            mGif = (ImageView) rowView.findViewById(R.id.payment_txn_list_user_gif);
            mStatusProgress = (ImageView) rowView.findViewById(R.id.payment_txn_list_user_status);
            mRetry = (ImageView) rowView.findViewById(R.id.payment_txn_list_user_retry);
            // Every clickable view is tagged with this holder so a shared listener can recover the
            // holder, and through it the bound transaction, from view.getTag().
            mRetry.setTag(this);
            mWPayBtn.setTag(this);
            mWForward.setTag(this);
            mRejectRequest.setTag(this);
            mPayRequest.setTag(this);
            // The listener fields are read now; if a setter has not yet run, the field is still
            // null and that view gets no click listener.
            mRetry.setOnClickListener(mRetryClickListener);
            mWPayBtn.setOnClickListener(mWPayClickListener);
            mWForward.setOnClickListener(mForwardClickListener);
            mRejectRequest.setOnClickListener(mCollectRejectClickListener);
            mPayRequest.setOnClickListener(mCollectPayClickListener);
            mFastFunds = (ImageView) rowView.findViewById(R.id.payment_fast_funds);
            mProgress = (ProgressBar) rowView.findViewById(R.id.progress);
            // The row itself is tagged too, which lets PaymentAdapter.getView recognise a reusable
            // convertView by its TxnHolder tag.
            rowView.setTag(this);
            rowView.setOnClickListener(mItemClickListener);
        }

        /**
         * Loads the transaction's GIF URL as an animated GIF. It reads paymentTxn, so it must be
         * called only after the holder is bound, as PaymentAdapter.getView does.
         */
        public void onShow() {
            if(!TextUtils.isEmpty(paymentTxn.getGifUrl())) {
                Glide.with(mContext).load(paymentTxn.getGifUrl()).asGif().into(this.mGif);
            }
        }

        /**
         * Loads the same URL as a still bitmap, so a reused row stops animating before
         * PaymentAdapter.getView binds it to another transaction. Rows with no GIF URL are left
         * untouched.
         */
        public void onHide() {
            if(!TextUtils.isEmpty(paymentTxn.getGifUrl())) {
                Glide.with(mContext).load(paymentTxn.getGifUrl()).asBitmap().into(this.mGif);
            }
        }
    }

    /**
     * Builds a PaymentAdapter with pay buttons shown; the card map and click listener go straight
     * to its constructor.
     */
    public static PaymentAdapter getArrayAdapter(Context context, ArrayList<PaymentTransaction> data,
                                                 HashMap<String, Instrument> mCardMap,
                                                 View.OnClickListener mClickListener) {
        return new PaymentAdapter(context, data, mCardMap, mClickListener, true);
    }

    /**
     * Drives the RecyclerView adapter's holders from ArrayAdapter.getView, so list views use the
     * same row layout and binding. Each returned transaction row is tagged with its transaction UUID under
     * R.id.txn_uuid. notifyDataSetChanged(LinearListView) uses that tag to match rows to data.
     */
    public static class PaymentAdapter extends ArrayAdapter<PaymentTransaction> {
        /**
         * Same list object as mAdapter.mTxns, so scanning mData in notifyDataSetChanged sees
         * exactly the data the inner adapter binds.
         */
        private ArrayList<PaymentTransaction> mData;
        private View.OnClickListener mItemClickListener;
        /**
         * The inner RecyclerView adapter that does all view creation, position mapping and binding
         * for this ArrayAdapter.
         */
        public PaymentTransactionAdapter mAdapter = null;
        /**
         * The pending view-insertion task, kept so a newer notifyDataSetChanged can cancel an
         * insertion that has not yet run.
         */
        private AddViewRunnable mRunnable;

        /**
         * Sets the item click listener on the inner adapter before any holder is created, so
         * TxnHolder constructors pick it up. Headers are hidden, but they still take positions in
         * the inner adapter.
         */
        public PaymentAdapter(Context context, ArrayList<PaymentTransaction> data,
                              HashMap<String, Instrument> mCardMap, View.OnClickListener mClickListener,
                              boolean showPayButtons) {
            // The layout passed to ArrayAdapter is not used for inflation; getView always inflates
            // through mAdapter.onCreateViewHolder.
            super(context, R.layout.payment_txn_row, data);
            mData = data;
            mAdapter = new PaymentTransactionAdapter(context, mCardMap, data);
            mAdapter.setOnItemClickListener(mClickListener);
            mItemClickListener = mClickListener;
            mAdapter.setShowHeader(false);
            mAdapter.showPayButtons(showPayButtons);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RecyclerView.ViewHolder viewHolder = null;

            // position is an adapter position that counts header rows, because getCount returns
            // mAdapter.getItemCount().
            int itemViewType = mAdapter.getItemViewType(position);
            // A fresh holder is built when there is nothing to reuse, when the position is a
            // header (so header rows are never reused), or when convertView is not a transaction
            // row.
            if(convertView == null || itemViewType != 1 || !(convertView.getTag() instanceof TxnHolder)) {
                viewHolder = mAdapter.onCreateViewHolder(parent, itemViewType);
                if(viewHolder instanceof TxnHolder) {
                    ((TxnHolder)viewHolder).row.setTag(viewHolder);
                }
                // Overrides the listener the TxnHolder constructor attached, so the most recent
                // setOnItemClickListener on this adapter wins for new rows.
                viewHolder.itemView.setOnClickListener(mItemClickListener);
            } else {
                // The condition above guarantees the tag is a TxnHolder here. onHide switches the
                // old GIF to a still image before the row is rebound.
                viewHolder = (TxnHolder)convertView.getTag();
                if(viewHolder != null) {
                    ((TxnHolder)viewHolder).onHide();
                }
            }

            // Binding runs before onShow because onShow reads the transaction that binding assigns
            // to the holder.
            mAdapter.onBindViewHolder(viewHolder, position);
            if(viewHolder instanceof TxnHolder) {
                ((TxnHolder)viewHolder).onShow();
            }

            view = viewHolder.itemView;
            // This tag is the only link notifyDataSetChanged(LinearListView) uses to match a child
            // view to a transaction; header rows get null.
            view.setTag(R.id.txn_uuid, (viewHolder instanceof TxnHolder) ? ((TxnHolder)viewHolder).paymentTxn.getUUID() : null);

            return view;
        }

        @Override
        public int getCount() {
            // Includes header rows, so ArrayAdapter consumers iterate adapter positions, not mData
            // indices.
            return mAdapter.getItemCount();
        }

        /**
         * Inverse of getItemNewPositionWithHeaders: it turns a data index into an adapter position
         * by adding one for each header at or before it. With headers at 0 and 3, index 1 becomes
         * 2 (only header 0 counts) and index 2 becomes 4 (2 becomes 3 after header 0, and 3 meets
         * header 3).
         */
        private int getAdapterPosition(int dataIndex) {
            int position = dataIndex;
            for (Header header : mAdapter.mHeaders) {
                if (header.headerPosition <= position) {
                    position++;
                } else {
                    break;
                }
            }
            return position;
        }

        /**
         * Affects rows built by later getView calls; rows that already exist keep their listener.
         */
        public void setOnItemClickListener(View.OnClickListener mClickListener) {
            mItemClickListener = mClickListener;
        }

        /**
         * Adds views to the LinearListView after a delay. The indices are data indices listed in
         * ascending order, so adding in order puts each view at its final slot once the header
         * children are gone.
         */
        private class AddViewRunnable implements Runnable {
            LinearListView listView;
            ArrayList<View> newViews;
            ArrayList<Integer> newViewIndex;

            public AddViewRunnable(LinearListView listView, ArrayList<View> newViews, ArrayList<Integer> newViewIndex) {
                this.listView = listView;
                this.newViews = newViews;
                this.newViewIndex = newViewIndex;
            }

            @Override
            public void run() {
                int i = 0;
                for(View newView : newViews) {
                    listView.addView(newView, newViewIndex.get(i++).intValue());
                }
            }
        }

        /**
         * Syncs the children of a LinearListView with mData in place instead of rebuilding it:
         * matching children are rebound, unmatched children are removed, and views for new
         * transactions are added later on the UI thread. Header children carry a null UUID tag, so
         * they match no transaction with a UUID and are removed.
         */
        public void notifyDataSetChanged(LinearListView listView) {
            // Fires the observer registered in the inner adapter's constructor, which rebuilds
            // mHeaders before getAdapterPosition reads it below.
            mAdapter.notifyDataSetChanged();
            if(listView.getChildCount() > 0) {
                for(int listViewItemIndex = 0; listViewItemIndex < listView.getChildCount(); listViewItemIndex++) {
                    View listViewItem =  listView.getChildAt(listViewItemIndex);
                    boolean noTxnFound = true;
                    for(PaymentTransaction txn : mData) {
                        if(TextUtils.equals(txn.getUUID(), (String) listViewItem.getTag(R.id.txn_uuid))) {
                            // Rebinds the existing child in place by passing it as convertView;
                            // the child's position in the list is not changed.
                            getView(getAdapterPosition(mData.indexOf(txn)), listViewItem, null);
                            noTxnFound = false;
                            break;
                        }
                    }
                    // The index is decremented after removal because the following child has
                    // shifted into this slot and would otherwise be skipped.
                    if(noTxnFound) {
                        listView.removeView(listViewItem);
                        listViewItemIndex--;
                    }
                }
            }

            // Views and target indices are collected in parallel lists so AddViewRunnable can pair
            // them by position.
            ArrayList<View> newViews = new ArrayList<View>();
            ArrayList<Integer> newViewsIndex = new ArrayList<Integer>();
            int newViewIndex = 0;

            for(PaymentTransaction txn : mData) {
                boolean adapterTxnFound = true;
                for(int listViewItemIndex = 0; listViewItemIndex < listView.getChildCount(); listViewItemIndex++) {
                    View listViewItem =  listView.getChildAt(listViewItemIndex);
                    if(TextUtils.equals(txn.getUUID(), (String) listViewItem.getTag(R.id.txn_uuid))) {
                        adapterTxnFound = false;
                        break;
                    }
                }
                if(adapterTxnFound) {
                    // newViewIndex is the transaction's index in mData; it is mapped to an adapter
                    // position only for binding, while the raw index is used as the insertion
                    // slot.
                    View newView = getView(getAdapterPosition(newViewIndex),null, null);
                    newViews.add(newView);
                    newViewsIndex.add(newViewIndex);
                }
                newViewIndex++;
            }


            // Any insertion still pending from an earlier call is cancelled and its views are
            // discarded, so the new runnable carries only the views built in this pass.
            if(newViews.size() > 0) {
                if(mRunnable != null) listView.removeCallbacks(mRunnable);
                mRunnable = new AddViewRunnable(listView, newViews, newViewsIndex);
                listView.postDelayed(mRunnable, 300);
            }
        }
    }

    /**
     * Header positions are computed here, so the list must already hold its data or
     * notifyDataSetChanged must be called after it is filled.
     */
    public PaymentTransactionAdapter(Context context, HashMap<String, Instrument> cardUUIDMap, ArrayList<PaymentTransaction> txns) {
        mContext = context;
        mTxns = txns;
        mCardUUIDMap = cardUUIDMap;
        mInflater = LayoutInflater.from(mContext);
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        mHeaders = new ArrayList<Header>();
        reloadHeaders();
        // Stable IDs come from getItemId: transaction rows use the transaction _id, header rows
        // their negated position.
        setHasStableIds(true);

        // Only a full notifyDataSetChanged rebuilds the headers, because only onChanged is
        // overridden here; range-based notifications leave mHeaders stale.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mHeaders.clear();
                reloadHeaders();
            }
        });

        mYouOweColor = ContextCompat.getColor(mContext, R.color.indicator_3);
        mYouGetColor = ContextCompat.getColor(mContext, R.color.indicator_1);
        mCardPaymentColor = ContextCompat.getColor(mContext, R.color.card_payment_txn);
    }

    public void setOnItemClickListener(View.OnClickListener mClickListener) {
        mItemClickListener = mClickListener;
    }

    public void setOnRetryClickListener(View.OnClickListener mClickListener) {
        mRetryClickListener = mClickListener;
    }

    public void setOnCollectRequestClickListener(View.OnClickListener paymentListener, View.OnClickListener rejectListener) {
        mCollectPayClickListener = paymentListener;
        mCollectRejectClickListener = rejectListener;
    }

    /**
     * For a list ordered newest first this adds one header per month. Example with three
     * transactions, two in one month and one in the month before: header at 0, then i is 2; the
     * second transaction falls inside the window and i becomes 3; the third is earlier than the
     * window's bound, giving a header at 3. The result is header, txn, txn, header, txn, with 5
     * items.
     */
    private void reloadHeaders() {
        long curTxnTime = 0;
        if(mTxns.size() > 0) {
            Calendar cal = Calendar.getInstance();
            // The first transaction's time is its end time when non-zero, else its start time,
            // matching the rule used for every transaction in the loop.
            long prevTxnTime = curTxnTime = mTxns.get(0).getStartTime();
            curTxnTime = (mTxns.get(0).getEndTime() != 0) ? mTxns.get(0).getEndTime() : prevTxnTime;
            // Adding 1 ms makes the first transaction strictly earlier than cal, so the test in
            // the loop always opens a header for it.
            curTxnTime++; //To add a millisecond

            //Start just after the first txn time so that the first txn always gets a header
            cal.setTimeInMillis(curTxnTime);

            int i = 0;
            for (PaymentTransaction txn : mTxns) {
                // Same time rule as onBindViewHolder uses for display: the end time wins when
                // non-zero.
                prevTxnTime = txn.getStartTime();

                if(txn.getEndTime() != 0) prevTxnTime = txn.getEndTime();

                // cal holds the newest instant still inside the current header's month; a
                // transaction strictly older than it belongs to an earlier month and needs a new
                // header.
                if (prevTxnTime < cal.getTime().getTime()) {
                    //The transaction date is out of the header bounds, add the header & adjust the cal end date
                    cal.setTimeInMillis(prevTxnTime);
                    // The label is the English full month name, a comma and the year, taken from
                    // the transaction's own time before cal moves back.
                    mHeaders.add(new Header(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH) + ", " + cal.get(Calendar.YEAR), i, cal.getTimeInMillis()));
                    //The header takes a position of its own
                    i++;
                    //Move the date to the previous end of month from the current date
                    moveToPreviousEndOfMonth(cal);
                }
                // Advances past the transaction row, so i stays equal to the adapter position of
                // the next row to be placed.
                i++;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Every transaction and every header takes exactly one position.
        int itemsCount = mTxns.size() + mHeaders.size();
        return itemsCount;
    }

    /**
     * Header rows return the negated position, found by a linear scan of mHeaders; any other
     * position is mapped to its transaction, whose _id becomes the stable ID.
     */
    @Override
    public long getItemId(int position) {
        Iterator<Header> it = mHeaders.iterator();
        Header header = null;
        do {
            if(!it.hasNext()) break;
            header = it.next();
            if (header.headerPosition == position) {
                return -position;
            }
        } while(true);

        // Only reached for transaction positions, since header positions returned inside the loop.
        position = getItemNewPositionWithHeaders(position);
        return mTxns.get(position).get_id();
    }

    /* Maps an adapter position to its index in mTxns by skipping the headers before it.
     */
    private int getItemNewPositionWithHeaders(int position) {
        // Example with headers at 0 and 3: position 4 passes both headers and becomes 2; position
        // 1 passes only header 0 and becomes 0. Header positions are never passed here.
        int newPosition = position;
        for (Header header : mHeaders) {
            if (position >= header.headerPosition) {
                newPosition--;
            } else {
                break;
            }
        }
        return newPosition;
    }

    /**
     * Shows the message and reply bubbles and their name labels. Name text is set only when
     * contactInfo is non-null; every current caller in a pull or request branch passes null, so
     * those labels keep whatever text they already had.
     */
    private void setupUserMessage(TxnHolder holder, ContactInfo contactInfo) {
        boolean showMessage, showReply;

        //Setup Message string
        showMessage = !TextUtils.isEmpty(holder.paymentTxn.getMessage());
        if(showMessage) {
            holder.mUserMsgContainer.setVisibility(View.VISIBLE);
            holder.mMsgSenderName.setVisibility(View.VISIBLE);
            holder.mUserMessage.setVisibility(View.VISIBLE);
            holder.mUserMessage.setText(holder.paymentTxn.getMessage());
        } else {
            holder.mUserMsgContainer.setVisibility(View.GONE);
        }

        //Setup UserReply string
        showReply = !TextUtils.isEmpty(holder.paymentTxn.getUserReplyMessage());
        if(showReply) {
            holder.mUserReplyMsgContainer.setVisibility(View.VISIBLE);
            holder.mMsgReceiverName.setVisibility(View.VISIBLE);
            holder.mUserReplyMessage.setVisibility(View.VISIBLE);
            holder.mUserReplyMessage.setText(holder.paymentTxn.getUserReplyMessage());
        } else {
            // Without a reply the sender label starts hidden; the reference branch below can turn
            // it back on when a message exists.
            holder.mMsgSenderName.setVisibility(View.GONE);
            holder.mUserReplyMsgContainer.setVisibility(View.GONE);
        }

        //Setup Sender text
        if(contactInfo != null) {
            // The names flip with direction: on a pull the local user is the reply side, on a push
            // the local user is the message side.
            if(holder.paymentTxn.isPull()) {
                holder.mMsgReceiverName.setText("You");
                holder.mMsgSenderName.setText(contactInfo.displayName);
            }
            else if(holder.paymentTxn.isPush()) {
                holder.mMsgReceiverName.setText(contactInfo.displayName);
                holder.mMsgSenderName.setText("You");
            }
        }

        // With a request reference, the sender label follows the message alone. Without one, it
        // shows only when both message and reply exist. In both cases the receiver label hides
        // when there is a reply but no message.
        if(!TextUtils.isEmpty(holder.paymentTxn.getRequestRefUUID())) {
            //Request Payment has a reference also; hide sender text if message is also not valid
            holder.mMsgSenderName.setVisibility(showMessage ? View.VISIBLE : View.GONE);
            //Hide receiver text if only the reply is valid and the message is not
            if(showReply && !showMessage) {
                holder.mMsgReceiverName.setVisibility(View.GONE);
            }
        } else {
            //Request Payment without reference
            //Hiding Receiver text if sender text is not valid
            if(showReply && !showMessage) {
                holder.mMsgReceiverName.setVisibility(View.GONE);
            }
            else if(!showReply) {
                holder.mMsgSenderName.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Header holders get their label and, when headers are hidden, zero height. Transaction
     * holders are reset and then filled from the transaction mapped from position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder) {
            int newPosition = position;
            HeaderViewHolder headerHolder = (HeaderViewHolder)holder;
            for (Header header : mHeaders) {
                // Position is matched against header positions; if none matches, the holder keeps
                // its previous text.
                if (header.headerPosition == newPosition) {
                    headerHolder.header.setText(header.headerString);
                    break;
                }
            }

            if(mShowHeader == false) {
                // Headers stay in the item count even when hidden, so they are collapsed rather
                // than removed, which keeps position mapping identical in both modes.
                headerHolder.view.getLayoutParams().height = 0;
            }
            return;
        }
        if(holder instanceof TxnHolder) {
            TxnHolder txnHolder = (TxnHolder) holder;
            // Converts the adapter position into an mTxns index by skipping the header rows before
            // it.
            txnHolder.paymentTxn = mTxns.get(getItemNewPositionWithHeaders(position));

            if((mShowHeader == false) && (txnHolder.row != null)) {
                txnHolder.row.setBackgroundResource(R.drawable.selectable_background_default);
            }

            // Amount uses the app-wide currency NumberFormat fetched at bind time.
            txnHolder.mAmount.setText(WalnutApp.getInstance().getCurrencyNumberFormat().format(txnHolder.paymentTxn.getAmount()));

            // End time when set, else start time, else 0; this matches the time reloadHeaders uses
            // to place the row under its header.
            long timeToDisplay = 0;
            if (txnHolder.paymentTxn.getEndTime() != 0) {
                timeToDisplay = txnHolder.paymentTxn.getEndTime();
            } else if (txnHolder.paymentTxn.getStartTime() != 0) {
                timeToDisplay = txnHolder.paymentTxn.getStartTime();
            }

            String dateDisplay;
            // On API 17 and below, a time from today shows "Today, " followed by the relative
            // span; all other cases use the app's own relative date-time helper, called with
            // one-day and two-day spans.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(timeToDisplay)) {
                dateDisplay = "Today, " + DateUtils.getRelativeTimeSpanString(timeToDisplay);
            } else {
                dateDisplay = Util.DateTimeUtil.getRelativeDateTimeString(mContext, timeToDisplay, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, 0);
            }
            txnHolder.mDate.setText(dateDisplay);

            // Built with a leading space so the receiver label reads as the bank name, a space and
            // the last digits, or the bank name alone when the digits are empty.
            String receiverLastDigitsLabel = "";
            if (!TextUtils.isEmpty(txnHolder.paymentTxn.getReceiverLastDigits())) {
                receiverLastDigitsLabel = " " + txnHolder.paymentTxn.getReceiverLastDigits();
            }

            if (!TextUtils.isEmpty(txnHolder.paymentTxn.getReceiverBank())) {
                txnHolder.mReceiverCard.setText(txnHolder.paymentTxn.getReceiverBank() + receiverLastDigitsLabel);
                if (txnHolder.paymentTxn.getReceiverLastDigits() != null) {
                    txnHolder.mReceiverLastDigits.setText(txnHolder.paymentTxn.getReceiverLastDigits());
                }
            } else {
                txnHolder.mReceiverCard.setText("");
                txnHolder.mReceiverLastDigits.setText("");
            }

            // Reset to default values
            txnHolder.mRequestContainer.setVisibility(View.GONE);
            // Holders are recycled, so every optional view is first put back to a known state; the
            // branches below then turn on only what their case needs.
            txnHolder.mCardDetails.setVisibility(View.VISIBLE);
            txnHolder.mUserMsgContainer.setVisibility(View.GONE);
            txnHolder.mUserReplyMsgContainer.setVisibility(View.GONE);
            txnHolder.mMsgSenderName.setVisibility(View.GONE);
            txnHolder.mMsgReceiverName.setVisibility(View.GONE);
            txnHolder.mUserMessage.setVisibility(View.GONE);
            txnHolder.mUserReplyMessage.setVisibility(View.GONE);
            txnHolder.mWPayBtn.setVisibility(View.GONE);
            txnHolder.mWForward.setVisibility(View.GONE);

            //Collect Request
            if(txnHolder.paymentTxn.isUPICollectToMe()) {
                txnHolder.mCollectRequestLL.setVisibility(View.VISIBLE);
            } else {
                txnHolder.mCollectRequestLL.setVisibility(View.GONE);
            }

            // Pull rows pick their title and icon from the first case that applies: a receiver
            // card, a receiver phone, a bank-pay type, a bill-pay type, else "Unknown".
            if (txnHolder.paymentTxn.isPull()) {
                // A receiver card UUID marks a payment to a card or bank account. The message
                // bubbles are shown, but with no contact, so their name labels keep their old
                // text.
                if (txnHolder.paymentTxn.getReceiverCardUUID() != null) {
                    txnHolder.mRequestContainer.setVisibility(View.VISIBLE);

                    setupUserMessage(txnHolder, null);

                    if (txnHolder.paymentTxn.isPaymentTypeBankPay()) {

                        // Yields "To <receiver name> (Bank transfer)", or "To <bank> **<last
                        // digits> (Bank transfer)" when no name is set, or "To (Bank transfer)"
                        // when neither is set.
                        String txnString = "To ";
                        if (txnHolder.paymentTxn.getReceiverName() != null) {
                            txnString += txnHolder.paymentTxn.getReceiverName() + " ";
                        } else if (txnHolder.paymentTxn.getReceiverBank() != null) {
                            txnString += txnHolder.paymentTxn.getReceiverBank() + " **" + txnHolder.paymentTxn.getReceiverLastDigits() + " ";
                        }
                        txnString += "(Bank transfer)";
                        txnHolder.mSenderReceiver.setText(txnString);

                        // A colour index other than -1 picks the icon tint: the card colour when
                        // the receiver card UUID is non-empty, else the account colour. With -1
                        // the default send colour is used.
                        if (txnHolder.paymentTxn.accountColorIndex != -1 && !TextUtils.isEmpty(txnHolder.paymentTxn.getReceiverCardUUID())) {
                            txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                                    R.drawable.ic_payment_bank_transfer_24dp,
                                    ContextCompat.getColor(mContext, Instrument.getCardColor(txnHolder.paymentTxn.accountColorIndex))));
                        } else if (txnHolder.paymentTxn.accountColorIndex != -1) {
                            txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                                    R.drawable.ic_payment_bank_transfer_24dp,
                                    WalnutResourceFactory.getAccountColor(mContext, txnHolder.paymentTxn.accountColorIndex)));
                        } else {
                            txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                                    R.drawable.ic_payment_bank_transfer_24dp,
                                    ContextCompat.getColor(mContext, R.color.conversation_toggle_send)));
                        }
                    } else {

                        // Each part is added only when non-null, e.g. "<bank> ****<last digits>
                        // Card payment"; with neither part it reads "Card payment".
                        String txnString = "";
                        if (txnHolder.paymentTxn.getReceiverBank() != null)
                            txnString += txnHolder.paymentTxn.getReceiverBank() + " ";
                        if (txnHolder.paymentTxn.getReceiverLastDigits() != null)
                            txnString += "****" + txnHolder.paymentTxn.getReceiverLastDigits() + " ";
                        txnString += "Card payment";
                        txnHolder.mSenderReceiver.setText(txnString);

                        if (txnHolder.paymentTxn.accountColorIndex != -1) {
                            txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                                    R.drawable.ic_payment_card_24dp,
                                    WalnutResourceFactory.getAccountColor(mContext, txnHolder.paymentTxn.accountColorIndex)));
                        } else {
                            txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                                    R.drawable.ic_payment_card_24dp,
                                    ContextCompat.getColor(mContext, R.color.conversation_toggle_send)));
                        }
                    }
                } else if (txnHolder.paymentTxn.getReceiverPhoneNo() != null) {
                    // Contact lookup by receiver phone and name; the title falls back to the phone
                    // number when no display name is found.
                    ContactInfo contactInfo = ContactInfo.getInstance(mContext, txnHolder.paymentTxn.getReceiverPhoneNo(), txnHolder.paymentTxn.getReceiverName());
                    txnHolder.mIcon.setImageDrawable(contactInfo.thumbnail);

                    if (!TextUtils.isEmpty(contactInfo.displayName)) {
                        txnHolder.mSenderReceiver.setText("To " + contactInfo.displayName);
                    } else {
                        txnHolder.mSenderReceiver.setText("To " + contactInfo.phoneNo);
                    }

                    // The message area is shown only when there is a message or a reply;
                    // setupUserMessage then decides which bubbles and names appear.
                    if (!TextUtils.isEmpty(txnHolder.paymentTxn.getMessage()) || (!TextUtils.isEmpty(txnHolder.paymentTxn.getUserReplyMessage()))) {
                        txnHolder.mRequestContainer.setVisibility(View.VISIBLE);
                        setupUserMessage(txnHolder, contactInfo);
                    } else {
                        txnHolder.mRequestContainer.setVisibility(View.GONE);
                    }
                } else if (txnHolder.paymentTxn.isPaymentTypeBankPay()) {
                    txnHolder.mSenderReceiver.setText("Bank Transfer");
                    txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                            R.drawable.ic_payment_bank_transfer_24dp,
                            ContextCompat.getColor(mContext, R.color.conversation_toggle_send)));
                } else if (txnHolder.paymentTxn.getPaymentType() == PaymentTransaction.PAYMENT_TYPE_BILL_PAY) {
                    txnHolder.mSenderReceiver.setText("Card Payment");
                    txnHolder.mIcon.setImageDrawable(WalnutResourceFactory.getFilledDrawable(mContext,
                            R.drawable.ic_payment_card_24dp,
                            ContextCompat.getColor(mContext, R.color.conversation_toggle_send)));
                } else {
                    txnHolder.mSenderReceiver.setText("Unknown");
                }

                // Sender label priority: the matching Instrument's bank and digits, then the
                // transaction's sender bank and digits, then the sender bank alone.
                Instrument instrument = mCardUUIDMap.get(txnHolder.paymentTxn.getCardUUID());
                if (instrument != null) {
                    txnHolder.mSenderCard.setText(instrument.getCardBank() + " " + instrument.getCardLastDigits());
                }
                else if(! TextUtils.isEmpty(txnHolder.paymentTxn.getSenderLastDigits())) {
                    txnHolder.mSenderCard.setText(txnHolder.paymentTxn.getSenderBank() + " " + txnHolder.paymentTxn.getSenderLastDigits());
                }
                else {
                    txnHolder.mSenderCard.setText(txnHolder.paymentTxn.getSenderBank());
                }
                txnHolder.mClickToAccept.setVisibility(View.GONE);
            } else if (txnHolder.paymentTxn.isPush()) {
                // Pushes are incoming payments, so the contact comes from the sender phone and the
                // title reads "From" with the name or number.
                ContactInfo contactInfo = ContactInfo.getInstance(mContext, txnHolder.paymentTxn.getSenderPhoneNo(), txnHolder.paymentTxn.getSenderName());
                txnHolder.mIcon.setImageDrawable(contactInfo.thumbnail);

                if (!TextUtils.isEmpty(contactInfo.displayName)) {
                    txnHolder.mSenderReceiver.setText("From " + contactInfo.displayName);
                } else {
                    txnHolder.mSenderReceiver.setText("From " + contactInfo.phoneNo);
                }

                if (!TextUtils.isEmpty(txnHolder.paymentTxn.getMessage()) || (!TextUtils.isEmpty(txnHolder.paymentTxn.getUserReplyMessage()))) {
                    txnHolder.mRequestContainer.setVisibility(View.VISIBLE);
                    setupUserMessage(txnHolder, contactInfo);
                } else {
                    txnHolder.mRequestContainer.setVisibility(View.GONE);
                }

                // A still-processing incoming payment with no default receive account shows the
                // accept prompt in place of the card details.
                boolean showAcceptButton = ((txnHolder.paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING) && !PaymentUtil.hasReceiveDefault());
                if (showAcceptButton) {
                    txnHolder.mClickToAccept.setVisibility(View.VISIBLE);
                    txnHolder.mCardDetails.setVisibility(View.GONE);
                } else {
                    txnHolder.mClickToAccept.setVisibility(View.GONE);
                    if (txnHolder.paymentTxn.getSenderBank() != null) {
                        if (!TextUtils.isEmpty(txnHolder.paymentTxn.getSenderLastDigits())) {
                            txnHolder.mSenderCard.setText(txnHolder.paymentTxn.getSenderBank() + " " + txnHolder.paymentTxn.getSenderLastDigits());
                        } else {
                            txnHolder.mSenderCard.setText(txnHolder.paymentTxn.getSenderBank());
                        }
                    }
                }
            }
            else if(txnHolder.paymentTxn.isRequestFromMe()) {
                // Requests the local user sent hide card details and show the message area; the
                // contact comes from the sender phone through getRingContact.
                txnHolder.mCardDetails.setVisibility(View.GONE);
                txnHolder.mRequestContainer.setVisibility(View.VISIBLE);
                setupUserMessage(txnHolder, null);

                ContactInfo contactInfo = ContactInfo.getRingContact(mContext, txnHolder.paymentTxn.getSenderPhoneNo(), txnHolder.paymentTxn.getSenderName());
                txnHolder.mIcon.setImageDrawable(contactInfo.thumbnail);
                if (!TextUtils.isEmpty(contactInfo.displayName)) {
                    txnHolder.mSenderReceiver.setText("Request To " + contactInfo.displayName);
                } else {
                    txnHolder.mSenderReceiver.setText("Request To " + contactInfo.phoneNo);
                }
                txnHolder.mClickToAccept.setVisibility(View.GONE);
            }
            else if (txnHolder.paymentTxn.isRequestToMe()) {
                //Set WPay button
                txnHolder.mWPayBtn.setVisibility(View.VISIBLE);

                // Requests made to the local user show the pay button and hide the card details;
                // the button can still be hidden later when pay buttons are disabled.
                txnHolder.mCardDetails.setVisibility(View.GONE);

                txnHolder.mRequestContainer.setVisibility(View.VISIBLE);
                setupUserMessage(txnHolder, null);

                // The title uses the receiver phone and name, prefixed "Request From".
                ContactInfo contactInfo = ContactInfo.getRingContact(mContext, txnHolder.paymentTxn.getReceiverPhoneNo(), txnHolder.paymentTxn.getReceiverName());
                txnHolder.mIcon.setImageDrawable(contactInfo.thumbnail);
                if (!TextUtils.isEmpty(contactInfo.displayName)) {
                    txnHolder.mSenderReceiver.setText("Request From " + contactInfo.displayName);
                } else {
                    txnHolder.mSenderReceiver.setText("Request From " + contactInfo.phoneNo);
                }
                txnHolder.mClickToAccept.setVisibility(View.GONE);
            }
            else if (txnHolder.paymentTxn.isUPITxn()) {
                // The transaction itself supplies the contact, and its prefixed display name
                // becomes the title.
                ContactInfo contactInfo = txnHolder.paymentTxn.getUPIContactInfo(mContext);

                txnHolder.mIcon.setImageDrawable(contactInfo.thumbnail);
                txnHolder.mSenderReceiver.setText(contactInfo.getDisplayNameWithPrefix());
                txnHolder.mClickToAccept.setVisibility(View.GONE);
            }

            //Fast Funds icon
            if(txnHolder.paymentTxn.isFastFundsTxn()) {
                txnHolder.mFastFunds.setVisibility(View.VISIBLE);
            } else {
                txnHolder.mFastFunds.setVisibility(View.GONE);
            }

            //Status icons
            switch (txnHolder.paymentTxn.getTxnStatus()) {
                // This case and the cases below set the status icon, spinner and forward button;
                // the default case hides both indicators.
                case PaymentTransaction.TXN_PULL_SUCCEEDED: {
                    txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                    txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                    txnHolder.mStatusProgress.setVisibility(View.GONE);
                    txnHolder.mProgress.setVisibility(View.GONE);
                    txnHolder.mWForward.setVisibility(View.VISIBLE);
                    break;
                }
                case PaymentTransaction.TXN_PULL_FAILED: {
                    txnHolder.mStatusProgress.setBackgroundResource(R.drawable.status_circle_failed);
                    // Sub-status 12 or 13 picks the expired icon, any other value the failed icon,
                    // both on the failed circle background.
                    if ((txnHolder.paymentTxn.getTxnSubStatus() == 12) || (txnHolder.paymentTxn.getTxnSubStatus() == 13)) {
                        txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                    } else {
                        txnHolder.mStatusProgress.setImageResource(R.drawable.ic_payment_failed_24dp);
                    }
                    txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                    txnHolder.mProgress.setVisibility(View.GONE);
                    break;
                }
                // Status value 2 shows only the spinner.
                case 2: {
                    txnHolder.mProgress.setVisibility(View.VISIBLE);
                    txnHolder.mStatusProgress.setVisibility(View.GONE);
                    break;
                }
                // These four statuses share one block that first splits on direction: pull, push,
                // failed or rejected UPI, processing UPI collect, then everything else.
                case PaymentTransaction.TXN_PROCESSING:
                    //falls through
                case PaymentTransaction.TXN_PUSH_FAILED:
                    //falls through
                case PaymentTransaction.TXN_PUSH_REJECTED:
                    //falls through
                case PaymentTransaction.TXN_PUSH_PENDING_STATUS_ACCOUNT: {
                    // On a pull, sub-status 10 shows the red icon with the forward button; any
                    // other value shows the yellow wallet icon.
                    if (txnHolder.paymentTxn.isPull()) {
                        if(txnHolder.paymentTxn.getTxnSubStatus() == 10) {
                            txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                            txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                            txnHolder.mStatusProgress.setVisibility(View.GONE);
                            txnHolder.mWForward.setVisibility(View.VISIBLE);
                        } else {
                            txnHolder.mStatusProgress.setBackgroundResource(R.drawable.warning_yellow_24dp);
                            txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_wallet_24dp);
                        }
                        txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                        txnHolder.mProgress.setVisibility(View.GONE);
                    } else if (txnHolder.paymentTxn.isPush()) {
                        txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                        txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                        txnHolder.mWForward.setVisibility(View.VISIBLE);
                        txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                        txnHolder.mProgress.setVisibility(View.GONE);
                    } else if (txnHolder.paymentTxn.isUPITxn() && ((txnHolder.paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_FAILED)
                            || (txnHolder.paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PUSH_REJECTED))) {
                        // Failed or rejected UPI rows use the red wallet icon with no forward
                        // button.
                        txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_wallet_red_24dp);
                        txnHolder.mWForward.setVisibility(View.GONE);
                        txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                        txnHolder.mStatusProgress.setBackgroundResource(R.drawable.status_circle_failed);
                        txnHolder.mProgress.setVisibility(View.GONE);
                    }
                    else if( (txnHolder.paymentTxn.isUPICollectFromMe() || txnHolder.paymentTxn.isUPICollectToMe())
                            && (txnHolder.paymentTxn.getTxnStatus() == PaymentTransaction.TXN_PROCESSING) ) {
                        txnHolder.mWForward.setVisibility(View.GONE);
                        txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                        // An outgoing collect shows a yellow wallet icon for response code 91 or
                        // 92 and a red icon otherwise; an incoming collect shows the declined
                        // icon.
                        if(txnHolder.paymentTxn.isUPICollectFromMe()) {
                            if(TextUtils.equals(txnHolder.paymentTxn.getUPIResponseCode(), UPIResponse.RC_91)
                                    || TextUtils.equals(txnHolder.paymentTxn.getUPIResponseCode(), UPIResponse.RC_92)) {
                                txnHolder.mStatusProgress.setBackgroundResource(R.drawable.warning_yellow_24dp);
                                txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_wallet_24dp);
                            } else {
                                txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                                txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                            }
                        } else {
                            txnHolder.mStatusProgress.setImageResource(R.drawable.ic_payment_declined_24dp);
                            txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                        }
                        txnHolder.mProgress.setVisibility(View.GONE);
                    }
                    else {
                        txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_24dp);
                        txnHolder.mWForward.setVisibility(View.GONE);
                        txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                        txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                        txnHolder.mProgress.setVisibility(View.GONE);
                    }
                    break;
                }
                // Shows the yellow wallet icon on a warning background.
                case PaymentTransaction.TXN_SUCCEEDED: {
                    txnHolder.mStatusProgress.setBackgroundResource(R.drawable.warning_yellow_24dp);
                    txnHolder.mStatusProgress.setImageResource(R.drawable.ic_message_expired_wallet_24dp);
                    txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                    txnHolder.mProgress.setVisibility(View.GONE);
                    break;
                }
                case PaymentTransaction.TXN_REVERSED: {
                    txnHolder.mStatusProgress.setBackgroundResource(R.drawable.error_red_24dp);
                    txnHolder.mStatusProgress.setImageResource(R.drawable.ic_status_failed);
                    txnHolder.mStatusProgress.setVisibility(View.VISIBLE);
                    txnHolder.mProgress.setVisibility(View.GONE);
                    break;
                }
                // Unlisted statuses show neither the status icon nor the spinner.
                default:
                    txnHolder.mStatusProgress.setVisibility(View.GONE);
                    txnHolder.mProgress.setVisibility(View.GONE);
            }

            //Setting up Gif images
            if(!TextUtils.isEmpty(txnHolder.paymentTxn.getGifUrl())) {
                txnHolder.mGif.setVisibility(View.VISIBLE);
            } else {
                txnHolder.mGif.setVisibility(View.GONE);
            }

            //Hide the pay / forward buttons when they are disabled
            if (mShowPayButtons == false) {
                // Runs after the status switch because several cases there show the forward
                // button.
                txnHolder.mWPayBtn.setVisibility(View.GONE);
                txnHolder.mWForward.setVisibility(View.GONE);
            }

            // The divider is hidden above a header row (checked only when headers are visible) and
            // on the last row. On the last position nothing follows, so getItemViewType returns 1
            // there and only the second test applies.
            if (((mShowHeader == true) && (getItemViewType(position + 1) == 0))
                    || (position == (mTxns.size() + mHeaders.size() - 1))) {
                txnHolder.mDivider.setVisibility(View.INVISIBLE);
            } else {
                txnHolder.mDivider.setVisibility(View.VISIBLE);
            }
            return;
        }
    }

    /**
     * A linear scan of mHeaders: 0 for a header position, 1 for everything else, including
     * positions past the end.
     */
    @Override
    public int getItemViewType(int position) {
        for (Header header : mHeaders) {
            if (header.headerPosition == position) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * 0 inflates the header layout, 1 the transaction row; any other type gets an empty
     * VoidHolder. Inflation tolerates a null parent, which PaymentAdapter passes when it builds
     * new views.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View v = mInflater.inflate(R.layout.payment_txn_header, parent, false);
                return new HeaderViewHolder(v);
            case 1:
                v = mInflater.inflate(R.layout.payment_txn_row, parent, false);
                return new TxnHolder(v);
            default:
                return new VoidHolder(new View(mContext));
        }
    }

    /**
     * Moves cal to the last millisecond of the previous month: any instant in a month goes to the
     * 1st at midnight, then back 1 ms, to 23:59:59.999 on the prior month's last day. Used by
     * reloadHeaders as the new bound.
     */
    private void moveToPreviousEndOfMonth(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1); //1st of the current month
        cal.set(Calendar.HOUR_OF_DAY, 0); //Got the 00:00:00.000
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MILLISECOND, -1); //So now the time is 23:59:59.999 on the last day of the previous month
    }

    /**
     * Takes effect on the next bind; already-bound rows keep their height and background until
     * rebound.
     */
    public void setShowHeader(boolean showHeader){
        mShowHeader = showHeader;
    }

    /**
     * Read only at bind time, so rows already on screen change only once they are rebound.
     */
    public void showPayButtons(boolean showPayButtons) {
        mShowPayButtons = showPayButtons;
    }
}
