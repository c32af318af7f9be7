/*
 * Shows a list of transactions in a RecyclerView, with an optional header view first and an
 * optional footer view last. getItemCount and getItemViewType shift every list index by one when a
 * header is present. onBindViewHolder fills each row from its transaction and compares it with the
 * row above through isSeparatorRequired to decide whether the row opens a new month or billing
 * period. Display options are plain fields, read on the next bind, and header, footer and row
 * clicks all go to one TxnItemListener. Tags become clickable chips that open the tag's
 * transaction list for the current month.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.TagTxnListActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Txn Adapter for recycler view
 */
public class TxnAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "TxnAdapterRecycler";
    private long dayMillis = 86400000L;
    Activity mActivity;
    Context context;
    /**
     * Every element must really be a Transaction, since onBindViewHolder casts each one. Rows are
     * expected in descending date order, so the row above is newer.
     */
    public ArrayList<ShortSms> mItems;
    TxnItemListener txnItemListener;
    View.OnClickListener categoryClickListener;
    private boolean mTagEnabled = true;
    private View mHeaderView;
    private View mFooterView;
    private boolean showAtmAccName = true;
    /**
     * When false, no row shows its month or period label, whatever isSeparatorRequired returns.
     */
    private boolean headerVisible = true;
    /**
     * Defaults to 1, which gives plain month labels and calendar-month boundaries. Any other value
     * gives "day N to day N-1" period labels.
     */
    private int headerDayOfMonth;
    private int thisYear;
    private boolean showNotAnExpenseMarker = false;
    /**
     * nf is used when the row has a category image and nf2 when it does not.
     */
    NumberFormat nf;
    NumberFormat nf2;
    private long todayMillis;
    /**
     * Colors are read once here, so each bind does not have to look up resources.
     */
    private int primaryAppColor;
    private int notAnExpenseColor;
    private int expenseColor;
    private int amountExpenseColor;
    /**
     * Read once in the constructor, so the payment icon does not follow a later change to this
     * setting until a new adapter is built.
     */
    private boolean mPaymentEnabled = false;
    /**
     * Cached after the first measurement, so later rows skip measuring.
     */
    private int mTagNoteContainerHeight = 0;
    private boolean mShowDivider = false;

    /**
     * Same as the full constructor, but with no external category click listener, so each row's
     * category image falls back to its own default listener.
     */
    public TxnAdapterRecycler(Activity activity, ArrayList<ShortSms> items, View headerView, View footerView, TxnItemListener listener) {
        this(activity, items, headerView, footerView, listener, null);
    }

    /**
     * items must be non-null because its size is logged below. The activity serves both as context
     * and as the launcher for tag screens.
     */
    public TxnAdapterRecycler(Activity activity, ArrayList<ShortSms> items, View headerView, View footerView, TxnItemListener listener, View.OnClickListener categoryClickListener) {
        this.mActivity = activity;
        context = mActivity;
        mItems = items;
        txnItemListener = listener;
        this.categoryClickListener = categoryClickListener;
        this.mHeaderView = headerView;
        this.mFooterView = footerView;
        headerDayOfMonth = 1;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        thisYear = cal.get(Calendar.YEAR);
        Log.d(TAG,"Initialised of length: " + items.size());
        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        // Midnight at the start of today, taken when the adapter is built.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        todayMillis = today.getTime().getTime();

        primaryAppColor = context.getResources().getColor(R.color.primary_app);
        notAnExpenseColor = context.getResources().getColor(R.color.not_an_expense_grey);
        expenseColor = context.getResources().getColor(R.color.txn_text_dark);
        amountExpenseColor = context.getResources().getColor(R.color.amount_expense);
        mPaymentEnabled = UPIUtil.isUPIPaymentEnabled(mActivity);
    }

    @Override
    public int getItemCount() {
        // One slot for each transaction, plus one each for the header and footer views when they
        // are given.
        int itemCount = mItems.size();
        if (mHeaderView != null) {
            itemCount++;
        }

        if (mFooterView != null) {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && mHeaderView != null) {
            return 0;
        }

        // With a header and 3 items, positions 1 to 3 are rows and position 4 is the footer,
        // because 4 >= 3 + 1. Type 0 is the header and type 1 is a transaction row.
        if ((position >= mItems.size() + (mHeaderView != null ? 1 : 0)) && mFooterView != null) {
            return 2;
        }

        return 1;
    }

    /**
     * This and the setters below only change a field; rows already bound keep their look until
     * they are bound again.
     */
    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
    }

    /**
     * Controls whether tag chips created afterwards get a click listener.
     */
    public void setTagEnabled(boolean tagEnabled) {
        this.mTagEnabled = tagEnabled;
    }

    /**
     * Marks rows of accounts that are not counted as expenses, not only rows marked themselves.
     */
    public void setShowNotAnExpenseMarker(boolean show) {
        this.showNotAnExpenseMarker = show;
    }

    /**
     * When true, the ATM-type rows (types 3 and 15) show the first word of their account name.
     */
    public void setShowAtmAccountName(boolean show) {
        this.showAtmAccName = show;
    }

    /**
     * The day a period starts on, for the period labels: a card's bill cycle day, else 1.
     */
    public void setHeaderDayOfMonth(int dayOfMonth) {
        this.headerDayOfMonth = dayOfMonth;
    }

    /**
     * Full height of a row's tag and note container, measured on the first row bound with one; 0
     * until then.
     */
    public int getTagNoteContainerHeight() {
        return mTagNoteContainerHeight;
    }

    /**
     * Only transaction rows are filled here; the header and footer views are shown as they were
     * given.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TxnHolder) {
            TxnHolder tH = (TxnHolder) holder;
            // Converts the adapter position to a list index by removing the header's slot.
            Transaction sms = (Transaction) (mHeaderView != null ? mItems.get(position - 1) : mItems.get(position));
            tH.sms = sms;
            Calendar cal  = Calendar.getInstance();
            cal.setTime(sms.getTxnDate());
            boolean showSeparator;

            // The first transaction in the list always starts a new period
            if((mHeaderView != null ? position - 1 : position) == 0)
                showSeparator = true;
            else {
                // Gets the row above, which sits one list index earlier. With a header, that is
                // position - 2.
                Transaction nextSms =  (Transaction)(mHeaderView != null ? mItems.get(position-2) : mItems.get(position - 1));
                showSeparator = isSeparatorRequired(sms.getTxnDate(), nextSms.getTxnDate());
            }

            // Rows are recycled, so the category strip is reset to hidden on every bind.
            if (tH.mCategoryScrollView != null) {
                tH.mCategoryScrollView.setVisibility(View.GONE);
            }

            if(showSeparator && (headerVisible)) {
                // With a cycle day of 1, the label is the short month name, and the year is added
                // only when it is not the current year.
                if (headerDayOfMonth == 1) {
                    Calendar today = Calendar.getInstance();
                    if (cal.get(Calendar.YEAR) != today.get(Calendar.YEAR))
                        tH.monthText.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())
                                + " " + cal.get(Calendar.YEAR));
                    else
                        tH.monthText.setText(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                }
                else {
                    //Show Period
                    Calendar today = Calendar.getInstance();
                    Calendar periodCal = Calendar.getInstance();
                    String todayPeriod, yesterdayPeriod;
                    // A day before the cycle day belongs to the period that started last month.
                    // With cycle day 15, a row on 10 Mar is labelled "15 Feb - 14 Mar".
                    if(cal.get(Calendar.DAY_OF_MONTH) < headerDayOfMonth) {
                        todayPeriod = (headerDayOfMonth - 1) + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        periodCal.setTime(sms.getTxnDate());
                        periodCal.add(Calendar.MONTH, -1);
                        yesterdayPeriod = (headerDayOfMonth) + " " + periodCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        if (periodCal.get(Calendar.YEAR) != today.get(Calendar.YEAR))
                            tH.monthText.setText(yesterdayPeriod + " " + periodCal.get(Calendar.YEAR) + " - " + todayPeriod + " " + cal.get(Calendar.YEAR));
                        else
                            tH.monthText.setText(yesterdayPeriod + " - " + todayPeriod);
                    }
                    else {
                        // On or after the cycle day, the period runs into next month: a row on 20
                        // Mar gets "15 Mar - 14 Apr". Both ends carry their years when next
                        // month's year is not the current year.
                        todayPeriod = headerDayOfMonth + " " + cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        periodCal.setTime(sms.getTxnDate());
                        periodCal.add(Calendar.MONTH, 1);
                        yesterdayPeriod = (headerDayOfMonth - 1) + " " + periodCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                        if (periodCal.get(Calendar.YEAR) != today.get(Calendar.YEAR))
                            tH.monthText.setText(todayPeriod + " " + cal.get(Calendar.YEAR) + " - " + yesterdayPeriod  + " " + periodCal.get(Calendar.YEAR));
                        else
                            tH.monthText.setText(todayPeriod + " - " + yesterdayPeriod);
                    }
                }
                tH.monthText.setVisibility(View.VISIBLE);
            }
            else {
                tH.monthText.setVisibility(View.GONE);
            }

            // A resolved place name takes priority over the raw point-of-sale text.
            if (sms.getPlaceName() == null) {
                tH.posText.setText(Util.toCamelCase(sms.getPos()));
            } else {
                tH.posText.setText(Util.toCamelCase(sms.getPlaceName()));
            }

            if (tH.accNameText != null) {
                // Clears the text in every other case, so a recycled row does not keep an old
                // account name.
                if ((sms.getTxnType() == 3 || sms.getTxnType() == 15) && showAtmAccName) {
                    if (!TextUtils.isEmpty(sms.getAccountName())) {
                        String[] accNameSplit = sms.getAccountName().split(" ");
                        tH.accNameText.setText(accNameSplit[0]);
                    } else {
                        tH.accNameText.setText("");
                    }
                } else {
                    tH.accNameText.setText("");
                }
            }

            // The formatter depends on whether the row layout has a category image.
            if (tH.catImg != null) {
                tH.amountText.setText(nf.format(sms.getAmount()));
            } else {
                tH.amountText.setText(nf2.format(sms.getAmount()));
            }

            // A transaction is greyed out if it is marked not an expense or if its account is not
            // an expense account.
            tH.posText.setTextColor(sms.isNotAnExpense() || !sms.isExpenseAccount() ? notAnExpenseColor : expenseColor);
            tH.amountText.setTextColor(sms.isNotAnExpense() || !sms.isExpenseAccount() ? notAnExpenseColor : amountExpenseColor);
            tH.noteContainer.setTextColor(sms.isNotAnExpense() || !sms.isExpenseAccount() ? notAnExpenseColor : expenseColor);

            if (tH.dateCombined != null) {
                String relDate;
                // On API 17 and below, transactions from today get the text "Today, " followed by
                // the relative time span. Every other case uses the app's relative date-time
                // helper.
                if ((Build.VERSION.SDK_INT <=Build.VERSION_CODES.JELLY_BEAN_MR1) &&
                        DateUtils.isToday(sms.getTxnDate().getTime())) {
                    String timeStr = DateUtils.getRelativeTimeSpanString(sms.getTxnDate().getTime()).toString();
                    relDate = "Today, " + timeStr;
                } else {
                    relDate = Util.DateTimeUtil.getRelativeDateTimeString(context, sms.getTxnDate().getTime(),
                            DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, 0).toString();
                }
                tH.dateCombined.setText(relDate);
            }

            if (tH.catImg != null) {
                // Cleared first, so a recycled row keeps no old icon when no category matches.
                tH.catImg.setImageDrawable(null);
                if (sms.getTxnType() == 1 || sms.getTxnType() == 2 ||
                        sms.getTxnType() == 7 || sms.getTxnType() == 4 ||
                        sms.getTxnType() == 5 || sms.getTxnType() == 9 || sms.getTxnType() == 6 ||
                        sms.getTxnType() == 10 || sms.getTxnType() == 13 || sms.getTxnType() == 14 || sms.getTxnType() == 16 || sms.getTxnType() == 18) {
                    String txnCats = sms.getTxnCategories();
                    if (txnCats != null && !txnCats.isEmpty()) {
                        String[] txnCatArr = txnCats.split(",", 0);
                        for (String aTxnCatArr : txnCatArr) {
                            // Goes through every comma-separated category, skipping the "other"
                            // one; each match replaces the drawable, so the last non-other
                            // category is the one shown.
                            if (!aTxnCatArr.equals(context.getResources().getString(R.string.category_other))) {
                                tH.catImg.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(context, aTxnCatArr));
                            }
                        }
                    }
                } else if (sms.getTxnType() == 3 || sms.getTxnType() == 15) {
                    // Types 3 and 15 get the ATM icon instead of a category icon.
                    tH.catImg.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(context));
                }
            }


            // Null or empty tags hide the chip row.
            if (tH.tagsContainer != null) {
                String tags = sms.getTxnTags();
                addToTagContainer(tH.tagsContainer, tags);
            }

            if (tH.noteContainer != null) {
                // A note string that is empty but non-null still makes the note view visible.
                if (sms.getTxnNote() != null) {
                    tH.noteContainer.setVisibility(View.VISIBLE);
                    tH.noteContainer.setText(sms.getTxnNote());
                } else {
                    tH.noteContainer.setVisibility(View.GONE);
                }
            }

            if (tH.photoImg != null) {
                if (sms.getTxnPhoto() != null) {
                    tH.photoImg.setVisibility(View.VISIBLE);
                } else {
                    tH.photoImg.setVisibility(View.GONE);
                }
            }

            if (tH.splitImg != null) {
                // The split icon also requires Otp.getSelf() to return non-null.
                if (sms.isTxnSplit() && Otp.getSelf() != null) {
                    tH.splitImg.setVisibility(View.VISIBLE);
                } else {
                    tH.splitImg.setVisibility(View.GONE);
                }
            }

            if (tH.notAnExpenseImg != null) {
                // A row marked itself always shows the marker. A row whose account is not an
                // expense account shows it only when setShowNotAnExpenseMarker(true) was called.
                if (sms.isNotAnExpense() || (!sms.isExpenseAccount() && showNotAnExpenseMarker)) {
                    tH.notAnExpenseImg.setVisibility(View.VISIBLE);
                } else {
                    tH.notAnExpenseImg.setVisibility(View.GONE);
                }
            }

            if (tH.paymentTxnImg != null) {
                // Shown only when the transaction is a payment and payments were enabled when the
                // adapter was built.
                if (sms.isTxnPayment() && mPaymentEnabled) {
                    tH.paymentTxnImg.setVisibility(View.VISIBLE);
                } else {
                    tH.paymentTxnImg.setVisibility(View.GONE);
                }
            }

            if (tH.foreignTxnImg != null) {
                if (sms.isForeignCurrencyTxn()) {
                    tH.foreignTxnImg.setVisibility(View.VISIBLE);
                } else {
                    tH.foreignTxnImg.setVisibility(View.GONE);
                }
            }

            if (tH.tagNoteContainer != null) {
                // The combined container is hidden only when both note and tags are null.
                if (sms.getTxnNote() == null && sms.getTxnTags() == null) {
                    tH.tagNoteContainer.setVisibility(View.GONE);
                } else {
                    tH.tagNoteContainer.setVisibility(View.VISIBLE);
                    // The container is measured with unspecified width and height, so the cached
                    // height is its full natural height, taken from the first row that shows it.
                    if (mTagNoteContainerHeight == 0) {
                        //measure
                        int noSpecs = View.MeasureSpec.makeMeasureSpec(0 /* any */, View.MeasureSpec.UNSPECIFIED);
                        tH.tagNoteContainer.measure(noSpecs, noSpecs);
                        mTagNoteContainerHeight = tH.tagNoteContainer.getMeasuredHeight();
                    }
                }
            }

            if (mShowDivider && tH.divider != null) {
                // With a header, a footer and 5 transactions, the count is 7, minus 1 for the
                // header gives 6, and the footer then gives 5, which is the last transaction's
                // position, so that row has no divider.
                int totalItems = getItemCount();
                if (mHeaderView != null) {
                    totalItems--;
                }
                if (position == (mFooterView != null ? totalItems - 1 : totalItems)) {
                    tH.divider.setVisibility(View.GONE);
                } else {
                    tH.divider.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * The header and footer holders wrap the single views given to the constructor. Only
     * transaction rows are inflated, once per holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(mHeaderView, txnItemListener);
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.txn_recycler_row, parent, false);
                return new TxnHolder(view, txnItemListener, categoryClickListener);
            // View type 2, the footer, takes this branch.
            default:
                return new FooterViewHolder(mFooterView, txnItemListener);
        }
    }

    /**
     * onItemClickListener gets null for header and footer clicks and the bound transaction for a
     * row click, so implementations must handle null.
     */
    public interface TxnItemListener {
        void onItemClickListener(ShortSms item);
        void onCategoryClicked(ShortSms sms);
    }


    /**
     * A listener is attached only when one is given, so a header without a listener is not
     * clickable.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TxnItemListener txnItemListener;
        public HeaderViewHolder(View itemView, TxnItemListener listener) {
            super(itemView);
            if(listener != null) {
                this.txnItemListener = listener;
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if (txnItemListener != null) {
                txnItemListener.onItemClickListener(null);
            }
        }
    }

    /**
     * Behaves like the header holder: a footer click reports a null item.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TxnItemListener itemClickListener;
        public FooterViewHolder(View itemView, TxnItemListener listener) {
            super(itemView);
            if(listener != null) {
                this.itemClickListener = listener;
                itemView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            if(itemClickListener != null)
                itemClickListener.onItemClickListener(null);
        }
    }

    /**
     * Looks up every sub-view once. Lookups that may be missing are null-checked at bind time, but
     * mCategoryLL and catImg are used without a check, so the row layout must contain them.
     */
    public static class TxnHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout mParentLL;
        public TextView monthText;
        public ImageView catImg;
        public TextView posText;
        public TextView accNameText;
        public TextView amountText;
        ImageView photoImg;
        ImageView splitImg;
        ImageView notAnExpenseImg;
        ImageView paymentTxnImg;
        ImageView foreignTxnImg;
        public TextView dateCombined;
        LinearLayout tagsContainer;
        public TextView noteContainer;
        public View tagNoteContainer;
        public HorizontalScrollView mCategoryScrollView;
        public LinearLayout mCategoryLL;
        public View divider;
        public FrameLayout mCategoryRootFrameLayout;
        TxnItemListener txnItemListener;
        /**
         * Set on each bind; clicks report whatever transaction was bound last, and it is null
         * before the first bind.
         */
        public ShortSms sms;

        public TxnHolder(View itemView, TxnItemListener listener, View.OnClickListener categoryClickListener) {
            super(itemView);
            this.mParentLL = (LinearLayout) itemView.findViewById(R.id.txn_item_parent_ll);
            monthText = (TextView) itemView.findViewById(R.id.txn_items_listheader);
            catImg = (ImageView) itemView.findViewById(R.id.txn_category);
            posText = (TextView) itemView.findViewById(R.id.txn_place_name);
            accNameText = (TextView) itemView.findViewById(R.id.txn_account_name);
            amountText = (TextView) itemView.findViewById(R.id.txn_amount);
            photoImg = (ImageView) itemView.findViewById(R.id.txn_photo);
            splitImg = (ImageView) itemView.findViewById(R.id.txn_split);
            notAnExpenseImg = (ImageView) itemView.findViewById(R.id.txn_not_an_expense);
            paymentTxnImg = (ImageView) itemView.findViewById(R.id.txn_payment);
            foreignTxnImg = (ImageView) itemView.findViewById(R.id.txn_foreign_currency);
            dateCombined = (TextView) itemView.findViewById(R.id.txn_date_combined);
            tagsContainer = (LinearLayout) itemView.findViewById(R.id.txn_tags_container);
            noteContainer = (TextView) itemView.findViewById(R.id.txn_note_container);
            tagNoteContainer = itemView.findViewById(R.id.txn_tags_note_container);
            mCategoryScrollView = (HorizontalScrollView) itemView.findViewById(R.id.txn_category_horizontal_scrollview);
            mCategoryLL = (LinearLayout) itemView.findViewById(R.id.txn_category_ll);
            // The holder is stored as a view tag, so a shared external listener can get back to
            // the row and its transaction from the clicked view.
            mCategoryLL.setTag(this);
            divider = itemView.findViewById(R.id.divider);

            mCategoryRootFrameLayout = (FrameLayout) itemView.findViewById(R.id.category_root_framelayout);
            this.txnItemListener = listener;

            // Field initialisers run before this body, so the default listener already exists here
            // and is replaced only when an external one is given.
            if (categoryClickListener != null) {
                mCategoryClickListener = categoryClickListener;
            }

            catImg.setTag(this);
            catImg.setOnClickListener(mCategoryClickListener);
            itemView.setTag(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (txnItemListener != null) {
                txnItemListener.onItemClickListener(sms);
            }
        }

        /**
         * The default category handler reports this row's transaction to onCategoryClicked.
         */
        private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txnItemListener != null) {
                    txnItemListener.onCategoryClicked(sms);
                }
            }
        };

    }



    /**
     * Returns true when currDate falls before the start of the period after its own and prevDate
     * falls after that start, so the row above belongs to a later period.
     */
    public boolean isSeparatorRequired(Date currDate, Date prevDate) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(currDate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(currDate);
        // Moves to the cycle day of currDate's month at midnight, which is the start of a period.
        cal2.set(Calendar.DAY_OF_MONTH, headerDayOfMonth);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        // With cycle day 1, the boundary is the first of next month. For a row on 20 Mar with the
        // row above on 2 Apr, the boundary is 1 Apr and the result is true.
        if (headerDayOfMonth == 1) {
            cal2.add(Calendar.MONTH, 1);
        }
        else {
            // Before the cycle day, the boundary is this month's cycle day. With day 15, a row on
            // 10 Mar gets boundary 15 Mar. On or after day 15, a row on 20 Mar gets boundary 15
            // Apr, so a row above on 2 Apr gives false.
            if (cal1.get(Calendar.DAY_OF_MONTH) < headerDayOfMonth) {
                //Day of the month before header
            } else {
                cal2.add(Calendar.MONTH, 1);
            }
        }

        Calendar cal3 = Calendar.getInstance();
        cal3.setTime(prevDate);

        // Both comparisons are strict, so a previous row timestamped exactly at the boundary
        // instant does not count as being after it.
        return cal1.before(cal2) && cal3.after(cal2);
    }

    /**
     * Builds one chip for each non-blank comma-separated tag.
     */
    private void addToTagContainer(LinearLayout tagsContainer, final String tags) {
        // Old chips are removed first because row views are recycled.
        tagsContainer.removeAllViewsInLayout();
        if (TextUtils.isEmpty(tags)) {
            tagsContainer.setVisibility(View.GONE);
        } else {
            String[] tagsList = tags.split(",");
            for (String tag : tagsList) {
                // Skips pieces made only of spaces, as in a string like "a,,b".
                if (!(tag == null || tag.trim().isEmpty())) {
                    TextView tagTextView = (TextView) LayoutInflater.from(context)
                            .inflate(R.layout.txn_tag_chip, null);
                    int margin = (int)context.getResources().getDimension(R.dimen.tag_chip_margin);
                    int padding = (int)context.getResources().getDimension(R.dimen.tag_chip_padding);
                    LinearLayout.LayoutParams tagTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    tagTextViewLayoutParams.setMargins(0, 0, margin, 0);
                    tagTextView.setPadding(0, padding, 0, padding);
                    tagTextView.setLayoutParams(tagTextViewLayoutParams);
                    tagTextView.setText("#" + tag);
                    // The chip's tag holds the tag text without the "#" prefix, and the tag click
                    // handler reads it back.
                    tagTextView.setTag(tag);
                    tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    // With tags disabled, chips are still shown but do nothing when tapped.
                    if (mTagEnabled) {
                        tagTextView.setOnClickListener(mTagClickListener);
                    }
                    tagsContainer.addView(tagTextView);
                }
            }
            tagsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the transaction list for the clicked tag, limited to the current calendar month.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            // Despite their names, calTillDate holds the beginning of this month and calFromDate
            // the end, and they are passed in that order.
            Calendar calTillDate = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(calTillDate);
            Calendar calFromDate = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToEndOfMonth(calFromDate);
            // The month's short name and "#tag" go along with the tag and range, and the screen is
            // started for a result with request code 4532.
            mActivity.startActivityForResult(TagTxnListActivity.launchIntent(mActivity, tag, calTillDate.getTimeInMillis(),
                    calFromDate.getTimeInMillis(), "#" + tag, calTillDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())), 4532);
        }
    };

    /**
     * Only when this is true does binding change a row's divider; otherwise the divider keeps its
     * layout default.
     */
    public void showDivider(boolean show) {
        mShowDivider = show;
    }
}
