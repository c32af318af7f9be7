/*
 * Binds a list of ShortSms items to a RecyclerView. Transaction items with special type codes
 * stand for a header, an empty-state card, a footer or a month-navigation footer, and every other
 * item becomes a transaction row. getItemViewType maps each item to a view type,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder either fills a row from its
 * Transaction or asks the registered creator to refresh its own view. Header and footer views come
 * from the creator interfaces set through the setters. Click listeners are held in adapter fields
 * that holders and tag chips read. The item list is the caller's own, so the caller must notify
 * the adapter after changing it.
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
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.views.WalnutEmptyState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NewTxnAdapterRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Holds the list passed to the constructor itself, not a copy, so the caller and the adapter
     * share one list; its size is the item count.
     */
    public ArrayList<ShortSms> mItems;
    private Account account;
    private FooterViewCreator mFooterViewCreator,mMonthNavFooterViewCreator;
    private HeaderViewCreator mHeaderViewCreator;

    private static final String TAG = "NewTxnAdapterRecycler";

    public NumberFormat nf;
    public NumberFormat nf2;
    public Activity mActivity;
    public Context context;
    /**
     * Read once from resources in the constructor: grey for rows that do not count as spending,
     * and the dark text and amount colours for rows that do.
     */
    private int notAnExpenseColor,expenseColor,amountExpenseColor;

    /**
     * Passed to TxnHolder when a holder is created, so a listener set after rows exist reaches
     * only holders created later.
     */
    public View.OnClickListener mCategoryClickListener;
    public View.OnClickListener mTxnClickListener;
    /**
     * Read each time a row binds and its tag chips are rebuilt, so a change takes effect the next
     * time a row is bound.
     */
    public View.OnClickListener mTagClickListener;

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Maps special transaction type codes to view types: 99 is the header (0), 98 the empty state
     * (2), 97 the month-navigation footer (3) and 100 the footer (4). Any other Transaction gets
     * the row type 1. These numbers must match the cases in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if(mItems.get(position) instanceof Transaction){
            Transaction transaction = (Transaction) mItems.get(position);
            if(transaction.getTxnType() == 98){
                return 2;
            }else if(transaction.getTxnType() == 99){
                return 0;
            }else if(transaction.getTxnType() ==100){
                return 4;
            }else if(transaction.getTxnType() ==97){
                return 3;
            }else {
                return 1;
            }
        }else{
                // A non-Transaction item gets a row holder, but onBindViewHolder fills nothing in
                // for it, because its row branch also needs the item to be a Transaction.
                return 1;
        }
    }

    /**
     * @param activity          Activity to which the adapter is to be attached.
     * @param items             Data
     * @param account           Account the list is shown for, or null
     * @param txnClickListener  OnClickListener for the card (usually the box, not the note, image etc).
     */
    public NewTxnAdapterRecycler(Activity activity, ArrayList<ShortSms> items, Account account, View.OnClickListener txnClickListener){
        mActivity = activity;
        context = activity;
        mItems = items;
        mTxnClickListener = txnClickListener;
        this.account = account;

        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();


        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        notAnExpenseColor = context.getResources().getColor(R.color.not_an_expense_grey);
        expenseColor = context.getResources().getColor(R.color.txn_text_dark);
        amountExpenseColor = context.getResources().getColor(R.color.amount_expense);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are filled only when the holder is a TxnHolder and the item is a Transaction. Each
        // optional view below is set both ways, shown or hidden and text set or cleared, so a
        // recycled holder carries nothing over from its last item.
        if(holder instanceof NewTxnAdapterRecycler.TxnHolder && mItems.get(position) instanceof Transaction) {
            final NewTxnAdapterRecycler.TxnHolder mHolder;
            Transaction transaction;
            mHolder = (NewTxnAdapterRecycler.TxnHolder) holder;
            transaction = (Transaction) mItems.get(position);
            // Stored on the holder so click listeners, which reach the holder through the view
            // tag, can get the bound transaction.
            mHolder.transaction = transaction;
            Calendar cal = Calendar.getInstance();
            cal.setTime(transaction.getTxnDate());

            if(mHolder.mCategoryScrollView != null)
                mHolder.mCategoryScrollView.setVisibility(View.GONE);

            // A place name, when present, takes precedence over the raw point-of-sale text.
            if(transaction.getPlaceName() == null)
                mHolder.posText.setText(Util.toCamelCase(transaction.getPos()));
            else
                mHolder.posText.setText(Util.toCamelCase(transaction.getPlaceName()));


            // Only types 3 and 15 show an account label, and only the first space-separated word
            // of the account name: "Salary Account" shows "Salary". Every other case clears the
            // text so a recycled row keeps no old label.
            if(mHolder.accNameText!=null) {
                if ((transaction.getTxnType() == 3)
                        || (transaction.getTxnType() == 15)) {
                    if (!TextUtils.isEmpty(transaction.getAccountName())) {
                        String[] parts = transaction.getAccountName().split(" ");
                        mHolder.accNameText.setText(parts[0]);
                    }
                    else
                        mHolder.accNameText.setText("");
                }
                else
                    mHolder.accNameText.setText("");
            }

            mHolder.amountText.setText(nf2.format(transaction.getAmount()));
            // A row is greyed when it is marked not an expense or its account is not an expense
            // account; the same test drives all three colours.
            mHolder.posText.setTextColor(transaction.isNotAnExpense() || !transaction.isExpenseAccount() ? notAnExpenseColor:expenseColor);
            mHolder.amountText.setTextColor(transaction.isNotAnExpense() || !transaction.isExpenseAccount() ? notAnExpenseColor:amountExpenseColor);
            mHolder.noteContainer.setTextColor(transaction.isNotAnExpense() || !transaction.isExpenseAccount() ? notAnExpenseColor:expenseColor);

            if(mHolder.dateCombined != null) {
                String relativedate;
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(transaction.getTxnDate().getTime()))
                {   // Today's transactions are formatted separately on API 17 and lower
                    relativedate = "Today, " + DateUtils.getRelativeTimeSpanString(transaction.getTxnDate().getTime());
                }
                else
                    relativedate = Util.DateTimeUtil.getRelativeDateTimeString(context, transaction.getTxnDate().getTime(), DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS*2, 0);
                mHolder.dateCombined.setText(relativedate);
            }

            if(mHolder.catImg != null){
                // Cleared first so a recycled row shows no stale icon when no category icon
                // applies.
                mHolder.catImg.setImageDrawable(null);
                // For these types the icon is set per category. Every category that differs from
                // the excluded resource string overwrites the image, so the last one in the list
                // wins: "a,b" shows b's icon. If all categories are excluded, or the list is null
                // or empty, the image stays empty.
                if((transaction.getTxnType() == 1) ||
                        (transaction.getTxnType() == 2) ||
                        (transaction.getTxnType() == 7) ||
                        (transaction.getTxnType() == 4) ||
                        (transaction.getTxnType() == 5) ||
                        (transaction.getTxnType() == 9) ||
                        (transaction.getTxnType() == 6) ||
                        (transaction.getTxnType() == 10) ||
                        (transaction.getTxnType() == 13)  ||
                        (transaction.getTxnType() == 14)  ||
                        (transaction.getTxnType() == 16)  ||
                        (transaction.getTxnType() == 18) ) {
                    String catName = transaction.getTxnCategories();
                    if (catName != null && !catName.isEmpty()) {
                        String categories[] = catName.split(",", 0);
                        for (String category : categories) {
                            if(!category.equals(context.getResources().getString(R.string.category_other))) {
                                mHolder.catImg.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(context, category));
                            }
                        }
                    }
                }else if ((transaction.getTxnType() == 3) || (transaction.getTxnType() == 15)){
                    // Types 3 and 15, the same ones that get an account label, show the ATM icon
                    // instead of a category icon.
                    mHolder.catImg.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(context));
                }
            }

            if(mHolder.tagsContainer!=null){
                String tags = transaction.getTxnTags();
                // The container is rebuilt on every bind, so chips from a recycled row's previous
                // transaction are removed.
                addToTagContainer(mHolder.tagsContainer,tags);
            }

            if(mHolder.noteContainer != null){
                // Only a null note hides the view; an empty note keeps it visible with no text.
                if(transaction.getTxnNote() != null){
                    mHolder.noteContainer.setVisibility(View.VISIBLE);
                    mHolder.noteContainer.setText(transaction.getTxnNote());
                }else{
                    mHolder.noteContainer.setVisibility(View.GONE);
                }
            }

            if(mHolder.photoImg != null){
                if(transaction.getTxnPhoto() != null){
                    mHolder.photoImg.setVisibility(View.VISIBLE);
                }else{
                    mHolder.photoImg.setVisibility(View.GONE);
                }
            }

            if(mHolder.splitImg != null){
                if(transaction.isTxnSplit() && Otp.getSelf() != null){
                    mHolder.splitImg.setVisibility(View.VISIBLE);
                }else{
                    mHolder.splitImg.setVisibility(View.GONE);
                }
            }

            if(mHolder.notAnExpenseImg != null) {
                // With no account given, the badge shows for rows marked not an expense or in a
                // non-expense account. With an account given, only the not-an-expense flag counts.
                if ((account == null && (transaction.isNotAnExpense() || !transaction.isExpenseAccount())) ||
                        (account != null && transaction.isNotAnExpense()))
                {
                    mHolder.notAnExpenseImg.setVisibility(View.VISIBLE);
                }
                else {
                    mHolder.notAnExpenseImg.setVisibility(View.GONE);
                }
            }

            if(mHolder.paymentTxnImg != null){
                if(transaction.isTxnPayment())
                    mHolder.paymentTxnImg.setVisibility(View.VISIBLE);
                else
                    mHolder.paymentTxnImg.setVisibility(View.GONE);
            }

            if(mHolder.foreignTxnImg != null){
                if(transaction.isForeignCurrencyTxn())
                    mHolder.foreignTxnImg.setVisibility(View.VISIBLE);
                else
                    mHolder.foreignTxnImg.setVisibility(View.GONE);
            }

            if(mHolder.divider!=null){
                // Only the item at the final list position hides its divider. When a footer item
                // comes last, the last transaction row keeps its divider.
                if(position == mItems.size()-1)
                    mHolder.divider.setVisibility(View.GONE);
                else
                    mHolder.divider.setVisibility(View.VISIBLE);
            }

        }else if(holder instanceof NewTxnAdapterRecycler.HeaderViewHolder){
            // Header and footer holders carry no data of their own; binding just asks the matching
            // creator to refresh the view it made.
            if(mHeaderViewCreator != null)
                mHeaderViewCreator.refreshView();
        }else if(holder instanceof NewTxnAdapterRecycler.FooterViewHolder){
            if(mFooterViewCreator != null)
                mFooterViewCreator.refreshView();
        }else if(holder instanceof NewTxnAdapterRecycler.MonthNavigationFooterViewHolder){
            if(mMonthNavFooterViewCreator != null)
                mMonthNavFooterViewCreator.refreshView();
        }else if(holder instanceof NewTxnAdapterRecycler.EmptyStateViewHolder){
            EmptyStateViewHolder h = (EmptyStateViewHolder) holder;
            // The empty-state card is reset on every bind with zero padding, the
            // empty-transactions image and a fixed message.
            h.mEmptyStateLL.setPadding(0, 0, 0, 0);
            h.mEmptyStateLL.setVisibility(View.VISIBLE);
            h.mEmptyStateLL.setImage(R.drawable.ic_empty_transactions);
            h.mEmptyStateLL.setMessage("No Spends!", false);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case builds the holder for one value returned by getItemViewType.
        switch (viewType){
            case 0:
                if(mHeaderViewCreator!=null) {
                    return new HeaderViewHolder(mHeaderViewCreator.getView(parent));
                }
                // Without a header creator the header slot becomes a blank View, so type 99 items
                // still get a holder.
                return new VoidHolder(new View(mActivity));
            case 1:
                // Both listeners are handed over now, so they must be set on the adapter before
                // rows are created if these rows are to use them.
                return new TxnHolder(LayoutInflater.from(mActivity).inflate(
                                R.layout.new_txn_row, parent, false),
                        mTxnClickListener, mCategoryClickListener);
            case 2:
                return new EmptyStateViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.txn_list_empty_state, parent, false));
            case 3:
                // Calls the month-navigation creator directly, so it must be set before any type
                // 97 item is laid out; the same holds for the footer creator and type 100 items.
                return new MonthNavigationFooterViewHolder(mMonthNavFooterViewCreator.getView(parent));
            case 4:
                return new FooterViewHolder(mFooterViewCreator.getView(parent));
            default:
                return new VoidHolder(new View(mActivity));
        }
    }

    /**
     * Looks up every row view once, when the holder is created, so binding does no lookups.
     * onBindViewHolder checks most of these views for null before using them.
     */
    public static class TxnHolder extends RecyclerView.ViewHolder{

        public Transaction transaction;

        public LinearLayout mParentLL;
        private View divider;
        public FrameLayout mCategoryRootFrameLayout;
        public HorizontalScrollView mCategoryScrollView;
        public LinearLayout mCategoryLL;


        private TextView posText,accNameText;
        private TextView amountText;
        private TextView dateCombined;
        public ImageView catImg;
        private ImageView photoImg;
        private ImageView splitImg;
        private ImageView notAnExpenseImg;
        private ImageView paymentTxnImg;
        private ImageView foreignTxnImg;
        private LinearLayout tagsContainer;
        private TextView noteContainer;

        public TxnHolder(View rootView,View.OnClickListener txnClickListener, View.OnClickListener categoryClickListener) {
            super(rootView);
            catImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_cat_img);
            posText =(TextView) rootView.findViewById(R.id.row_txn_recycle_pos_text);
            accNameText = (TextView) rootView.findViewById(R.id.row_txn_recycle_accname_text);
            amountText = (TextView) rootView.findViewById(R.id.row_txn_recycle_amount_text);
            photoImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_attachment_img);
            splitImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_split_txn_img);
            notAnExpenseImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_not_an_expenselbl);
            paymentTxnImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_payment_txnlbl);
            foreignTxnImg = (ImageView) rootView.findViewById(R.id.row_txn_recycle_foreign_txnlbl);
            dateCombined = (TextView) rootView.findViewById(R.id.row_txn_recycle_date_month_text);
            tagsContainer = (LinearLayout) rootView.findViewById(R.id.row_txn_recycle_tags_txt_container);
            noteContainer = (TextView) rootView.findViewById(R.id.row_txn_recycle_note_txt_container) ;
            mCategoryRootFrameLayout = (FrameLayout)rootView.findViewById(R.id.txn_category_dropdown_framelayout);
            mParentLL = (LinearLayout)rootView.findViewById(R.id.txn_recycle_card_parentLL);
            divider = rootView.findViewById(R.id.row_txn_recycle_divider);



            if(categoryClickListener!=null){
                // The holder is stored as the icon's tag, so the category listener can get the
                // holder and its bound transaction from the clicked view.
                catImg.setTag(this);
                catImg.setOnClickListener(categoryClickListener);
            }

            if(txnClickListener!=null){
                rootView.setOnClickListener(txnClickListener);
            }

            // Set as the root's tag in every case, so the card listener can make the same lookup.
            rootView.setTag(this);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }

    public static class MonthNavigationFooterViewHolder extends RecyclerView.ViewHolder{
        public MonthNavigationFooterViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
        }
    }


    public static class EmptyStateViewHolder extends RecyclerView.ViewHolder{
        private WalnutEmptyState mEmptyStateLL;

        public EmptyStateViewHolder(View itemView) {
            super(itemView);
            mEmptyStateLL = (WalnutEmptyState) itemView.findViewById(R.id.walnut_empty_state_ViewGroup);
            itemView.setTag(this);
        }

    }

    /**
     * Holder for a plain blank View, used when no header creator is set and for any unknown view
     * type.
     */
    public static class VoidHolder extends RecyclerView.ViewHolder{
        public VoidHolder(View itemView){
            super(itemView);
            itemView.setTag(this);
        }
    }

    public void setCategoryClickListener(View.OnClickListener onClickListener){
        mCategoryClickListener = onClickListener;
    }

    public void setTagClickListener(View.OnClickListener onClickListener){
        mTagClickListener = onClickListener;
    }

    /**
     * Rebuilds the chips from a comma-separated tag string, removing the old chips first and
     * skipping blank entries: "food,,travel" gives two chips, "#food" and "#travel". A null or
     * empty string hides the container. If every entry is blank, the container is shown with no
     * chips.
     */
    private void addToTagContainer(LinearLayout tagsContainer, String tags) {
        tagsContainer.removeAllViewsInLayout();
        if (TextUtils.isEmpty(tags)) {
            tagsContainer.setVisibility(View.GONE);
            return;
        }
        String[] tagArray = tags.split(",");
        for (String tag : tagArray) {
            if (tag == null || tag.trim().isEmpty())
                continue;

            // Inflated without a parent, so the layout params are set by hand below. Each chip
            // keeps its raw tag as its view tag, so the tag click listener can tell which tag was
            // tapped.
            TextView txt = (TextView) LayoutInflater.from(context).inflate(R.layout.txn_tag_chip, null);
            int rightMargin = (int)context.getResources().getDimension(R.dimen.tag_chip_margin);
            int bottomMargin = (int)context.getResources().getDimension(R.dimen.tag_chip_padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, 0, rightMargin, 0);
            txt.setLayoutParams(params);
            txt.setText("#" + tag);
            txt.setTag(tag);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setOnClickListener(mTagClickListener);
            tagsContainer.addView(txt);
        }
        tagsContainer.setVisibility(View.VISIBLE);
    }



    /**
     * Supplies the header view: getView is called when the holder is created, and refreshView on
     * each bind.
     */
    public static interface HeaderViewCreator{
        public View getView(ViewGroup root);
        public void refreshView();
        public void setForceRefresh();
    }

    /**
     * Supplies a footer view the same way as the header creator; the adapter keeps one for the
     * plain footer and one for month navigation.
     */
    public static interface FooterViewCreator{
        public View getView(ViewGroup root);
        public void refreshView();
    }

    public void setHeaderViewCreator(HeaderViewCreator headerViewCreator){
        mHeaderViewCreator = headerViewCreator;
    }

    public void setFooterViewCreator(FooterViewCreator footerViewCreator){
        mFooterViewCreator = footerViewCreator;
    }

    public void setMonthNavFooterViewCreator(FooterViewCreator footerViewCreator){
        mMonthNavFooterViewCreator = footerViewCreator;
    }
}
