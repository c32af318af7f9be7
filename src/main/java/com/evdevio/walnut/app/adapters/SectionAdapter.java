/*
 * Wraps a base RecyclerView adapter and inserts extra section rows between its items. setSections
 * turns each section's base-adapter position into a position in the combined list, and stores the
 * sections in a SparseArray keyed by that position. Every other row is passed to the base adapter,
 * with its position translated back and its view type shifted up by one. A section row is either a
 * three-text header or a card that embeds a whole list of statements, payment transactions or
 * transactions. The statement card lets the user toggle a bill's paid flag, which is saved through
 * DBHelper and then broadcast.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LOCUtil;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.linearlistview.LinearListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Row count and positions depend on both the base adapter's current count and the last array given
 * to setSections.
 */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Passed to LOCUtil.triggerPrime from the statement card's prime click handler.
     */
    private static final String TAG = SectionAdapter.class.getSimpleName();

    /**
     * Supplies every non-section row; its data-change callback also drives mValid and refreshes
     * this adapter.
     */
    private RecyclerView.Adapter mBaseAdapter;
    /**
     * Layout inflated for plain HeaderSection rows only; the other section kinds use fixed
     * layouts.
     */
    private int mSectionResourceId;
    private LayoutInflater mLayoutInflater;
    private final Context mContext;
    private final Activity mActivity;
    /**
     * Read once in the constructor and handed to each statement card's reminder adapter when that
     * holder is built.
     */
    private LoanApplication mLoanApplication;

    /**
     * Section view types are negative, while base adapter types are reported shifted up by one, so
     * base type 0 comes back as 1.
     */
    private static final int TYPE_SECTION_HEADER = -1;
    private static final int TYPE_STMT_SECTION_HEADER = -2;
    private static final int TYPE_PAYMENT_SECTION_TRANSACTION = -3;
    private static final int TYPE_TXN_SECTION_TRANSACTION = -4;

    /**
     * Set to false when the base adapter reports zero items on a full data change, which makes
     * getItemCount hide the section rows too; only onChanged updates it, so item-range
     * notifications leave it unchanged.
     */
    private boolean mValid = true;
    /**
     * Keys are sectionedPosition values, so a lookup by combined-list position tells whether that
     * row is a section, and valueAt walks the sections in ascending position order.
     */
    private SparseArray<Section> mSections = new SparseArray<Section>();

    public static class Section {
        /**
         * Index in the base adapter before which this section row appears.
         */
        int firstPosition;
        /**
         * Filled in by setSections as firstPosition plus the count of sections sorted ahead of it.
         */
        int sectionedPosition;

        public Section(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }

    /**
     * Bound to SectionViewHolder, whose three TextViews take title, header1 and header2 in that
     * order.
     */
    public static class HeaderSection extends Section {
        CharSequence title;
        CharSequence header1;
        CharSequence header2;

        public HeaderSection(int firstPosition, CharSequence title, CharSequence header1,
                             CharSequence header2) {
            super(firstPosition);
            this.title = title;
            this.header1 = header1;
            this.header2 = header2;
        }
    }

    public static class PaymentSection extends Section {
        ArrayList<PaymentTransaction> paymentList;
        /**
         * Static and set through the constructor, so every PaymentSection shares the map and
         * listener of the most recently built one; onCreateViewHolder reads the map from here.
         */
        static HashMap<String, Instrument> cardsMap;
        /**
         * Read when a payment holder is created and again at click time, so later sections change
         * what existing rows call.
         */
        static View.OnClickListener itemClickListener;
        public PaymentSection(int firstPosition, ArrayList<PaymentTransaction> paymentList,
                              HashMap<String, Instrument> cardsMap, View.OnClickListener itemClickListener) {
            super(firstPosition);
            this.paymentList = paymentList;
            this.cardsMap = cardsMap;
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Unlike the other list sections, its listeners are per instance and are copied onto the
     * holder on every bind.
     */
    public static class StmtSection extends Section {
        ArrayList<ShortSms> stmtList;
        View.OnClickListener listener;
        View.OnClickListener payClickListener;
        public StmtSection(int firstPosition, ArrayList<ShortSms> stmtList,
                           View.OnClickListener listener, View.OnClickListener payClickListener) {
            super(firstPosition);
            this.stmtList = stmtList;
            this.listener = listener;
            this.payClickListener = payClickListener;
        }
    }

    public static class TxnSection extends Section {
        ArrayList<Transaction> txnList;
        /**
         * Static like PaymentSection's listener: the last TxnSection constructed sets it for all
         * transaction rows.
         */
        static View.OnClickListener itemClickListener;
        public TxnSection(int firstPosition, ArrayList<Transaction> txnList,
                          View.OnClickListener itemClickListener) {
            super(firstPosition);
            this.txnList = txnList;
            this.itemClickListener = itemClickListener;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView header1;
        public TextView header2;
        public SectionViewHolder(View view) {
            super(view);

            // Each ID must exist in mSectionResourceId's layout, or the TextViews are null and
            // binding fails.
            title = (TextView) view.findViewById(R.id.section_header_title);
            header1 = (TextView) view.findViewById(R.id.section_header_1);
            header2 = (TextView) view.findViewById(R.id.section_header_2);
        }
    }

    public class PaymentSectionViewHolder extends RecyclerView.ViewHolder {
        Context context;
        public LinearListView listView;
        ArrayList<PaymentTransaction> paymentList;
        PaymentTransactionAdapter.PaymentAdapter paymentTransactionAdapter;
        public PaymentSectionViewHolder(Context context, LinearListView listView,
                                        HashMap<String, Instrument> cardsMap) {
            super(listView);
            this.context = context;
            this.listView = listView;

            // Starts empty; onBindViewHolder refills this same list object, the one handed to the
            // inner adapter here.
            paymentList = new ArrayList<PaymentTransaction>();
            // cardsMap and the click listener are whatever the static PaymentSection fields hold
            // when this holder is created.
            paymentTransactionAdapter = PaymentTransactionAdapter.getArrayAdapter(context,
                    paymentList, cardsMap, PaymentSection.itemClickListener);
            listView.setAdapter(paymentTransactionAdapter);
            listView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                @Override
                public void onItemClick(LinearListView linearListView, View view, int position,
                                        long id) {
                    // Only the clicked view is forwarded; the position and id are dropped.
                    if(PaymentSection.itemClickListener != null)
                        PaymentSection.itemClickListener.onClick(view);
                }
            });
        }
    }

    /**
     * The item list is typed ShortSms while TxnSection holds Transaction objects; bind copies one
     * into the other.
     */
    public class TxnSectionViewHolder extends RecyclerView.ViewHolder {
        Context context;
        public LinearListView listView;
        ArrayList<ShortSms> txnList;
        TxnAdapter transactionAdapter;
        public TxnSectionViewHolder(Context context, LinearListView listView) {
            super(listView);
            this.context = context;
            this.listView = listView;

            txnList = new ArrayList<ShortSms>();
            // The cast relies on the context being the Activity that the outer constructor stored
            // as mContext.
            transactionAdapter = new TxnAdapter((Activity) context,
                    R.layout.txn_card_entry, txnList, null);
            transactionAdapter.showDivider(true);
            listView.setAdapter(transactionAdapter);
            listView.setOnItemClickListener(new LinearListView.OnItemClickListener() {
                @Override
                public void onItemClick(LinearListView linearListView, View view, int position,
                                        long id) {
                    if(TxnSection.itemClickListener != null)
                        TxnSection.itemClickListener.onClick(view);
                }
            });
        }
    }

    public class StmtSectionViewHolder extends RecyclerView.ViewHolder {
        Context context;
        Activity activity;
        public RecyclerView listView;
        ArrayList<ShortSms> reminderList;
        ReminderAdapterRecycler reminderAdapter;
        public View.OnClickListener listener;
        public View.OnClickListener payClickListener;
        private DBHelper dbHelper;

        /**
         * The clicked view's tag must be a Statement; the loan application is read fresh from the
         * database on each click, not taken from mLoanApplication.
         */
        private View.OnClickListener mPrimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Statement stmt = (Statement) view.getTag();
                LoanApplication loanApplication = WalnutApp.getInstance().getDbHelper()
                        .getMostRecentLoanApplication();

                // Starts the prime flow for this statement's UUID, then records a stats hit.
                LOCUtil.triggerPrime(activity, loanApplication, null, stmt.getUUID(), TAG);

                WalnutApp.getInstance().sendAppStatsHit("LOCGetEmiOptionClicked",
                        "BillDetails", 0);
            }
        };
        /**
         * Field initializers, including mBillMarkAsPaidClickListener declared below, run before
         * this body, so both listeners are already set when they are passed to the adapter.
         */
        public StmtSectionViewHolder(Activity activity, RecyclerView listView) {
            super(listView);
            this.context = activity;
            this.activity = activity;
            this.listView = listView;

            reminderList = new ArrayList<>();
            reminderAdapter = new ReminderAdapterRecycler(activity, reminderList, null);
            reminderAdapter.setCustomLayoutResId(R.layout.reminder_card_entry,
                    R.layout.reminder_card_primary_entry);
            reminderAdapter.setMarkAsPaidClickListener(mBillMarkAsPaidClickListener);
            // payClickListener is still null at this point; onBindViewHolder installs the
            // section's own listener before the card is shown.
            reminderAdapter.setPayClickListener(payClickListener);
            reminderAdapter.enablePrimeSection(true);
            // Reads the outer adapter's field, so the card uses the loan application loaded when
            // SectionAdapter was built.
            reminderAdapter.setLoanApplication(mLoanApplication);
            reminderAdapter.setPrimeContainerClickListener(mPrimeClickListener);

            dbHelper = WalnutApp.getInstance().getDbHelper();

            // Calls onBindViewHolder makes on the inner adapter take effect only after this
            // setAdapter.
            listView.setAdapter(reminderAdapter);
        }

        /**
         * Toggles a statement's paid state. Marking paid stamps the current time, refreshes the
         * card and saves the date and flags. Unmarking clears the link and date, saves them, and
         * may reset a type 7 amount. Either path then broadcasts the database change and restarts
         * alarm setup.
         */
        private View.OnClickListener mBillMarkAsPaidClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks whose tag is not a StmtHolder are ignored completely, with no broadcast.
                if (v != null && v.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                    ReminderAdapterRecycler.StmtHolder holder = (ReminderAdapterRecycler.StmtHolder) v.getTag();
                    Statement stmt = holder.stmt;
                    Date then = stmt.getDate();
                    Calendar calThen = Calendar.getInstance(); calThen.setTime(then);
                    Calendar currentMonthStart = Calendar.getInstance();
                    currentMonthStart.setTimeInMillis(System.currentTimeMillis());
                    currentMonthStart.set(Calendar.DAY_OF_MONTH, 1);
                    currentMonthStart.set(Calendar.HOUR_OF_DAY, 0);
                    currentMonthStart.set(Calendar.MINUTE, 0);
                    currentMonthStart.set(Calendar.SECOND, 0);
                    currentMonthStart.set(Calendar.MILLISECOND, 0);
                    if (!stmt.isPaid()) {
                        // Types 5 and 6 get an extra toast before the normal mark-paid handling
                        // below, so they see two toasts.
                        if (stmt.getStmtType() == 5
                                || stmt.getStmtType() == 6)
                            Toast.makeText(context,
                                    R.string.setting_bill_checked_toast,
                                    Toast.LENGTH_SHORT).show();

                        // A type 7 statement with amount 0 stays unpaid, yet the listener,
                        // broadcast and alarm setup below still run.
                        if (stmt.getStmtType() == 7
                                && stmt.getStmtType() == 7
                                && stmt.getAmount() == 0) {
                            // Only allow mark paid once amount is set for zero amount emi notification
                        } else {
                            // The in-memory statement is changed first, so the notify below shows
                            // the new state even before the database write finishes.
                            stmt.setPaid(true);
                            stmt.setPaymentDate(Calendar.getInstance().getTime());

                            Toast.makeText(context, R.string.setting_marked_as_paid_toast,
                                    Toast.LENGTH_SHORT).show();

                            ((ReminderAdapterRecycler) listView.getAdapter()).notifyDataSetChanged();
                            dbHelper.updateStatementPaymentDateAndFlags(stmt);
                        }

                        // The section's listener is called only on the mark-paid path, even when
                        // the statement stayed unpaid; unmarking does not call it.
                        if(listener != null)
                            listener.onClick(v);

                    } else {
                        // Clearing the txn UUID removes any link between this bill and a
                        // transaction; that link is saved on its own before the flags.
                        stmt.setPaid(false);
                        stmt.setTxnUUID(null);
                        stmt.setPaymentDate(null);
                        dbHelper.updateStatementLinkedTxnUUID(stmt);

                        ((ReminderAdapterRecycler) listView.getAdapter()).notifyDataSetChanged();
                        dbHelper.updateStatementFlags(stmt);

                        // For type 7, the stored amount is zeroed again when the account's PAN
                        // parses to zero.
                        if (stmt.getStmtType() == 7) {
                            // Emi Amount is zero.. If Amount is all zeroes, then treat it as not set
                            Account account = dbHelper.getAccountById(stmt.getAccountId(), false);
                            // Empty PAN counts as zero, and so do a string of zeroes such as
                            // "0000" and a PAN that is no number (as for the next statement, in
                            // Account); each resets the amount to 0.
                            Double pan;
                            try {
                                pan = Double.valueOf(TextUtils.isEmpty(account.getPan())?
                                        "0" : account.getPan());
                            } catch (NumberFormatException e) {
                                pan = 0.0;
                            }
                            // Example: a PAN of "0000" parses to 0.0, so the amount is saved as 0;
                            // a PAN of "1234" leaves the amount as it is.
                            if (pan == 0) {
                                stmt.setAmount(0);
                                dbHelper.updateStatementAmount(stmt);
                            }
                        }
                    }

                    // To signal updated data in the Database
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(context));
                    WalnutApp.startServiceToSetupAlarms();

                    // Checked after both branches, so the hit is sent only when this click left
                    // the statement paid.
                    if (stmt.isPaid()) {
                        WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded",
                                "BillReview", 0);
                    }
                }
            }
        };
    }

    /**
     * The activity serves both as the Context and as the Activity; the statement and transaction
     * holders need it as an Activity.
     */
    public SectionAdapter(Activity activity, int sectionResourceId, RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSectionResourceId = sectionResourceId;
        mBaseAdapter = baseAdapter;
        mContext = activity;
        mActivity = activity;

        // Only full data-set changes are forwarded; range notifications from the base adapter do
        // not reach this adapter.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Example: when the base list empties, mValid becomes false and getItemCount
                // returns 0, even if sections are still set.
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        // Loaded once here; a later loan application reaches new statement cards only if a new
        // SectionAdapter is created.
        mLoanApplication = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        // Each negative type creates its own holder kind, and any other type falls through to the
        // base adapter.
        if (typeView == TYPE_SECTION_HEADER) {
            View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view);

        } else if (typeView == TYPE_STMT_SECTION_HEADER) {
            RecyclerView rv = (RecyclerView) mLayoutInflater.inflate(R.layout.statement_card_layout,
                    parent, false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rv.setLayoutManager(linearLayoutManager);

            return new StmtSectionViewHolder(mActivity, rv);

        } else if (typeView == TYPE_PAYMENT_SECTION_TRANSACTION) {
            LinearListView listView = (LinearListView)mLayoutInflater.inflate(
                    R.layout.section_list_entry, parent, false);
            // The holder copies the static cardsMap as it stands now; a PaymentSection built later
            // with a different map does not change holders that already exist.
            return new PaymentSectionViewHolder(mContext, listView, PaymentSection.cardsMap);

        } else if (typeView == TYPE_TXN_SECTION_TRANSACTION) {
            LinearListView listView = (LinearListView)mLayoutInflater.inflate(
                    R.layout.section_list_entry, parent, false);
            return new TxnSectionViewHolder(mContext, listView);
        }

        // Undoes the +1 added in getItemViewType; for example, base type 0 arrives here as 1 and
        // is passed on as 0.
        return mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
    }

    /**
     * The holder class must match the section kind that getItemViewType reported for this
     * position, or the casts fail.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
        if (isSectionHeaderPosition(position)) {

            if(mSections.get(position) instanceof HeaderSection) {
                HeaderSection section = (HeaderSection)mSections.get(position);

                SectionViewHolder holder = (SectionViewHolder) sectionViewHolder;
                holder.title.setText(section.title);
                holder.header1.setText(section.header1);
                holder.header2.setText(section.header2);

            } else if(mSections.get(position) instanceof StmtSection) {
                StmtSection section = (StmtSection) mSections.get(position);
                StmtSectionViewHolder holder = (StmtSectionViewHolder) sectionViewHolder;
                // Holders are reused across sections, so listeners and list contents are reset on
                // every bind.
                holder.listener = section.listener;

                holder.reminderAdapter.setPayClickListener(section.payClickListener);
                // Refilled in place rather than replaced, since this is the list object handed to
                // the inner adapter.
                holder.reminderList.clear();
                holder.reminderList.addAll(section.stmtList);

                holder.reminderAdapter.notifyDataSetChanged();

            } else if(mSections.get(position) instanceof PaymentSection) {
                PaymentSection section = (PaymentSection) mSections.get(position);
                PaymentSectionViewHolder holder = (PaymentSectionViewHolder) sectionViewHolder;
                holder.paymentList.clear();
                holder.paymentList.addAll(section.paymentList);
                holder.paymentTransactionAdapter.notifyDataSetChanged();

            } else if(mSections.get(position) instanceof TxnSection) {
                TxnSection section = (TxnSection) mSections.get(position);
                TxnSectionViewHolder holder = (TxnSectionViewHolder) sectionViewHolder;
                holder.txnList.clear();
                holder.txnList.addAll(section.txnList);
                holder.transactionAdapter.notifyDataSetChanged();

            }
        } else {
            // A header position never reaches this branch, so the translated index is always a
            // real base position.
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(isSectionHeaderPosition(position)) {
            if(mSections.get(position) instanceof HeaderSection)
                return TYPE_SECTION_HEADER;
            else if(mSections.get(position) instanceof StmtSection)
                return TYPE_STMT_SECTION_HEADER;
            else if(mSections.get(position) instanceof PaymentSection)
                return TYPE_PAYMENT_SECTION_TRANSACTION;
            else if(mSections.get(position) instanceof TxnSection)
                return TYPE_TXN_SECTION_TRANSACTION;
            // A plain Section of no known subclass gets type 0, which onCreateViewHolder forwards
            // to the base adapter as -1.
            return 0;

        } else {
            // Example: a base item of type 0 is reported as 1, which keeps it apart from 0 and the
            // negative section types.
            return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position))+1;
        }
    }

    /**
     * Replaces every current section, computes their combined-list positions and refreshes the
     * whole list.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        // Sorts the caller's array in place by firstPosition; sections with equal firstPosition
        // keep no set order between them.
        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        // Counts the header rows already placed ahead of the current section.
        int offset = 0; // offset positions for the headers we're adding
        for (Section section : sections) {
            // Example: firstPositions 0, 3 and 3 become sectionedPositions 0, 4 and 5, so the base
            // item at index 3 moves to row 6.
            section.sectionedPosition = section.firstPosition + offset;
            // Positions grow with each section after the sort, so append always adds keys in
            // ascending order.
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the base-adapter index for a row, or RecyclerView.NO_POSITION for a section row.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        // Subtracts one for each section at or before the row, stopping at the first section past
        // it.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        // Example: with sections at rows 0 and 4, row 5 loses two and maps to base index 3, while
        // row 2 loses one and maps to 1.
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Section IDs count down from Integer.MAX_VALUE by their index in mSections, so the first
        // section gets MAX_VALUE and the third gets MAX_VALUE - 2.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Sections add one row each, but all rows disappear while mValid is false.
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }
}
