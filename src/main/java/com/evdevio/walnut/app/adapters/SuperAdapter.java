/*
 * Presents search results that mix plain messages, transactions, statements and events in one
 * sticky-header list. The list starts empty and only the Filter fills it. performFiltering queries
 * SmsTable for constraints of three or more characters and sorts the hits newest first.
 * publishResults then replaces the contents of the shared data list in place and notifies this
 * adapter and all four child adapters. getView maps each item to a view type and hands rendering
 * to the child adapter for that type, and every child is built over that same list, so positions
 * line up. Headers group items by month, using a type-specific date for each item.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.db.SmsTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SuperAdapter extends ArrayAdapter<ShortSms> implements Filterable, StickyListHeadersAdapter {
    private static final String TAG = SuperAdapter.class.getSimpleName();
    /**
     * One child adapter per view type, each given the same data list as this adapter.
     */
    private SmsAdapter mSmsAdapter = null;
    private TxnAdapter mTxnAdapter = null;
    private StmtAdapter mStmtAdapter = null;
    private ReminderAdapter mReminderAdapter = null;

    /**
     * Search scope, passed unchanged to SmsTable.searchMessagesForQuery on each filter run.
     */
    private int mSearchFlag = 0;
    private Account mSearchAccount = null;

    Context context;
    ArrayList<ShortSms> data;
    int smsLayoutResourceId;
    int txnLayoutResourceId;
    int stmtLayoutResourceId;
    int eventLayoutResourceId;
    private LayoutInflater inflater;

    /**
     * Set by showHeader and read only when a header view is bound.
     */
    private boolean mShowHeader = true;

    public SuperAdapter(Activity context, int smsLayoutResourceId, int txnLayoutResourceId, int stmtLayoutResourceId, int eventLayoutResourceId,
                        int searchFlag, Account searchAccount) {

        // ArrayAdapter is given no list, so getCount and getItem are overridden to read data
        // instead.
        super(context, smsLayoutResourceId);
        inflater = LayoutInflater.from(context);
        this.context = context;
        data = new ArrayList<>();
        this.smsLayoutResourceId = smsLayoutResourceId;
        this.txnLayoutResourceId = txnLayoutResourceId;
        this.stmtLayoutResourceId = stmtLayoutResourceId;
        this.eventLayoutResourceId = eventLayoutResourceId;
        this.mSearchFlag = searchFlag;
        this.mSearchAccount = searchAccount;

        // All four children receive this same data instance. StmtAdapter keeps the reference, so
        // its positions match this adapter's. ReminderAdapter is given both the statement and the
        // event layout ids.
        mSmsAdapter = new SmsAdapter(this.context, smsLayoutResourceId, data, false);
        mTxnAdapter = new TxnAdapter(context, txnLayoutResourceId, data, null);
        mStmtAdapter = new StmtAdapter(this.context, stmtLayoutResourceId, data);
        mReminderAdapter = new ReminderAdapter(this.context, stmtLayoutResourceId, eventLayoutResourceId, data);
    }

    // view types: 0 = plain sms, 1 = transaction, 2 = statement, 3 = event
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        // For a fresh view, the child for this type inflates its own row.
        if (convertView == null) {
            View row = null;
            switch(viewType) {
                case 0:
                    row = mSmsAdapter.getView(position, null, parent);
                    break;
                case 1:
                    row = mTxnAdapter.getView(position, null, parent);
                    break;
                case 2:
                    row = mStmtAdapter.getView(position, null, parent);
                    break;
                case 3:
                    row = mReminderAdapter.getView(position, null, parent);
                    break;
            }
            return row;
        }
        else {
            // A recycled view is reused only when its tag holder matches the child for this type;
            // a reminder row is recognised by an EventAdapter.EventHolder tag. Any other view is
            // ignored and a new row is built, so a child never receives another child's row.
            if(viewType == 1 && convertView.getTag() instanceof TxnAdapter.TxnHolder) {
                convertView = mTxnAdapter.getView(position, convertView, parent);
            }
            else if(viewType == 2 && convertView.getTag() instanceof StmtAdapter.StmtHolder) {
                convertView = mStmtAdapter.getView(position, convertView, parent);
            }
            else if(viewType == 3 && convertView.getTag() instanceof EventAdapter.EventHolder) {
                convertView = mReminderAdapter.getView(position, convertView, parent);
            }
            else if(viewType == 0 && convertView.getTag() instanceof SmsAdapter.SmsHolder) {
                convertView = mSmsAdapter.getView(position, convertView, parent);
            }
            else {
                switch(viewType) {
                    case 0:
                        convertView = mSmsAdapter.getView(position, null, parent);
                        break;
                    case 1:
                        convertView = mTxnAdapter.getView(position, null, parent);
                        break;
                    case 2:
                        convertView = mStmtAdapter.getView(position, null, parent);
                        break;
                    case 3:
                        convertView = mReminderAdapter.getView(position, null, parent);
                        break;
                }
            }
            return convertView;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, which is 0 to 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order and the first match wins. Anything that is not a Transaction,
        // Statement or Event is a plain message, type 0.
        if (data.get(position) instanceof Transaction) {
            return 1;
        } else if(data.get(position) instanceof Statement) {
            return 2;
        } else if(data.get(position) instanceof Event) {
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    public int getCount() {
        // Reads data, not ArrayAdapter's own storage, which stays empty.
        return data.size();
    }

    @Override
    public ShortSms getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.cl_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.cltxt_header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        final Calendar dateCal = Calendar.getInstance();
        final ShortSms msg = data.get(position);

        // Header date per type: the transaction date, the statement date, the event's due date, or
        // else the message date. getHeaderId and the search comparator pick dates the same way, so
        // labels, grouping and order agree.
        if(msg instanceof Transaction) {
            dateCal.setTime(((Transaction) msg).getTxnDate());
        }
        else if (msg instanceof Statement){
            dateCal.setTime(((Statement) msg).getDate());
        }
        else if (msg instanceof Event){
            dateCal.setTime(((Event) msg).getDueDate());
        }
        else {
            dateCal.setTime(msg.getDate());
        }
        Calendar cal = Calendar.getInstance();
        // The year is appended only for dates outside the current year; a month from the current
        // year shows the month name alone.
        if(dateCal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            holder.text.setText(dateCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + dateCal.get(Calendar.YEAR));
        }
        else {
            holder.text.setText(dateCal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        }
        // Hiding affects only the label; the header view itself is still returned.
        if(mShowHeader) {
            holder.text.setVisibility(View.VISIBLE);
        }
        else {
            holder.text.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        final Calendar dateCal = Calendar.getInstance();
        final ShortSms msg = data.get(position);

        if(msg instanceof Transaction) {
            dateCal.setTime(((Transaction) msg).getTxnDate());
        }
        else if (msg instanceof Statement){
            dateCal.setTime(((Statement) msg).getDate());
        }
        else if (msg instanceof Event){
            dateCal.setTime(((Event) msg).getDueDate());
        }
        else {
            dateCal.setTime(msg.getDate());
        }
        // Items whose dates reduce to the same instant here share one header id, and so one sticky
        // header. Because the id is an absolute time in millis, the year takes part in it.
        Util.DateTimeUtil.setTimeToBeginningOfMonth(dateCal);
        return dateCal.getTimeInMillis();
    }

    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread, so the database query here stays off the main
            // thread. The result is handed to publishResults on the main thread.
            FilterResults filterResults = new FilterResults();
            ArrayList<ShortSms> tempList=null;
            // A null constraint or one shorter than three characters skips the query and leaves
            // values null and count 0. For example, "ab" ends up clearing the list.
            if (constraint != null && constraint.length() >= 3) {
                DBHelper dbHelper = DBHelper.getInstance(context);
                SmsTable smsTable = SmsTable.getInstance(dbHelper);
                tempList = smsTable.searchMessagesForQuery(constraint.toString(), mSearchFlag, mSearchAccount);

                // newest first
                Collections.sort(tempList, new Comparator<ShortSms>() {
                    @Override
                    public int compare(ShortSms shortSms, ShortSms t1) {
                        Date dateFirst;
                        if(shortSms instanceof Transaction) {
                            dateFirst = ((Transaction) shortSms).getTxnDate();
                        }
                        else if (shortSms instanceof Statement){
                            dateFirst = ((Statement) shortSms).getDate();
                        }
                        else if (shortSms instanceof Event){
                            dateFirst = ((Event) shortSms).getDueDate();
                        }
                        else {
                            dateFirst = shortSms.getDate();
                        }

                        Date dateSecond;
                        if(t1 instanceof Transaction) {
                            dateSecond = ((Transaction) t1).getTxnDate();
                        }
                        else if (t1 instanceof Statement){
                            dateSecond = ((Statement) t1).getDate();
                        }
                        else if (t1 instanceof Event){
                            dateSecond = ((Event) t1).getDueDate();
                        }
                        else {
                            dateSecond = t1.getDate();
                        }
                        // Comparing the second date to the first gives descending order.
                        return dateSecond.compareTo(dateFirst);
                    }
                });
            }
            filterResults.values = tempList;
            filterResults.count = (tempList != null) ? tempList.size() : 0;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // The list is cleared and refilled in place, never replaced, because the child
            // adapters were built over this same instance.
            data.clear();
            // When there are hits, every adapter is told the data changed; when there are none,
            // each one is invalidated instead.
            if (results != null && results.count > 0) {
                // Unchecked cast; values is the ArrayList set in performFiltering.
                data.addAll((ArrayList<ShortSms>) results.values);
                SuperAdapter.this.notifyDataSetChanged();
                mSmsAdapter.notifyDataSetChanged();
                mTxnAdapter.notifyDataSetChanged();
                mStmtAdapter.notifyDataSetChanged();
                mReminderAdapter.notifyDataSetChanged();
            }
            else {
                SuperAdapter.this.notifyDataSetInvalidated();
                mSmsAdapter.notifyDataSetInvalidated();
                mTxnAdapter.notifyDataSetInvalidated();
                mStmtAdapter.notifyDataSetInvalidated();
                mReminderAdapter.notifyDataSetInvalidated();
            }
        }
    };

    @Override public android.widget.Filter getFilter() {
        return mFilter;
    }

    class HeaderViewHolder {
        TextView text;
    }

    /**
     * Takes effect the next time a header view is bound.
     */
    public void showHeader(boolean status) {
        mShowHeader = status;
    }

    /**
     * Forwards only to the plain-message child adapter.
     */
    public void setSMSCellTextClickListener(View.OnClickListener onClickLst) {
        mSmsAdapter.setTextBodyClickListener(onClickLst);
    }

}
