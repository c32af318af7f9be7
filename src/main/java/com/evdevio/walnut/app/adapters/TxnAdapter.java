/*
 * Feeds a sticky-header ListView with transactions, one row per ShortSms cast to Transaction, and
 * groups the rows under period headers that show a total read from the database. The constructor
 * copies the caller's list into localData. getView, getItem, getCount and getHeaderId all read
 * that copy, so changes to the caller's list appear only after notifyDataSetChanged copies it
 * again. getView builds or reuses a TxnHolder and shows or hides each optional row view according
 * to the transaction's flags. getHeaderView turns the period start from getHeaderId into a label
 * and asks DBHelper for that period's total, using the filter fields to choose the query. Tag
 * chips open a list of the transactions for that tag.
 */
package com.evdevio.walnut.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.UPIUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TxnAdapter extends ArrayAdapter<ShortSms> implements StickyListHeadersAdapter {
    Activity mActivity;
    ArrayList<ShortSms> data;
    private int[] accIds;                // holds ids of accounts whose transactions are fetched
    Context context;
    /**
     * Working copy read by every list callback. It is refreshed from data only in
     * notifyDataSetChanged.
     */
    ArrayList<ShortSms> localData;
    /**
     * nf is the currency format used for headers and for rows that have a category image. nf2 is
     * the absolute currency format, used for rows without a category image.
     */
    NumberFormat nf;
    NumberFormat nf2;
    private long todayMillis;
    private int textColor;
    /**
     * Both public constructors leave the filters null and typeFilter 0, so by default headers take
     * the unfiltered getTotalSpends path.
     */
    String categoryFilter = null;
    String merchantFilter = null;
    String tagFilter = null;
    int typeFilter = 0;
    private LayoutInflater inflater;
    /**
     * Day of the month on which each header period starts. The constructor sets it to 1, so
     * periods are calendar months. A value above 1 makes getHeaderView print a day range instead
     * of a month name.
     */
    private int headerDayOfMonth;
    private int thisYear;
    /**
     * One day in milliseconds. getView passes this value and twice this value to the relative date
     * formatter.
     */
    private long dayMillis = 24 * 60 * 60 * 1000L;
    int layoutResId;
    /**
     * Lets rows of types 3 and 15, the types that get the ATM drawable, show a short account name.
     */
    private boolean showAtmAccName = true;
    /**
     * Read from UPIUtil at construction and again on each notifyDataSetChanged, so the payment
     * icon follows the setting as of the last refresh.
     */
    private boolean paymentEnabled = false;
    private boolean mShowDivider = false;
    private static final String TAG = TxnAdapter.class.getSimpleName();
    private View.OnClickListener mAddCategoryClickListener;

    public TxnAdapter(Activity context, ArrayList<ShortSms> data, int[] accIds) {
        this(context, data, R.layout.txn_list_row, accIds, null, null, null, 0);
    }

    public TxnAdapter(Activity context, int layoutResId, ArrayList<ShortSms> data, int[] accIds) {
        this(context, data, layoutResId, accIds, null, null, null, 0);
    }

    /**
     * Indexed by list position. getView stores each row's category image here, padding the list
     * with nulls until it is at least position + 1 long.
     */
    public ArrayList<View> views = new ArrayList<>();

    /**
     * data is passed to ArrayAdapter, but this class overrides getCount and getItem so that they
     * read localData instead.
     */
    private TxnAdapter(Activity context, ArrayList<ShortSms> data, int layoutResId, int[] accIds,
                       String categoryFilter, String merchantFilter, String tagFilter, int typeFilter) {
        super(context, layoutResId, data);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.mActivity = context;
        this.data = data;
        this.accIds = accIds;
        this.categoryFilter = categoryFilter;
        this.merchantFilter = merchantFilter;
        this.tagFilter = tagFilter;
        this.typeFilter = typeFilter;
        this.layoutResId = layoutResId;
        headerDayOfMonth = 1;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        thisYear = cal.get(Calendar.YEAR);
        // A null list gives an empty copy. notifyDataSetChanged later calls addAll(data), so data
        // must be non-null by then.
        if(data != null){
            localData = new ArrayList<ShortSms>(data);
        }else{
            localData = new ArrayList<ShortSms>();
        }
        Log.d(TAG, "Initialised of length: " + localData.size());

        nf = WalnutApp.getInstance().getCurrencyNumberFormat();
        nf2 = WalnutApp.getInstance().getAbsoluteCurrencyNumberFormat();
        // Midnight at the start of the current day, taken once when the adapter is built.
        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();
        todayMillis = today.getTime();
        textColor = context.getResources().getColor(R.color.txn_row_text);
        paymentEnabled = UPIUtil.isUPIPaymentEnabled(context);
    }


    public void setCategoryClickListener(View.OnClickListener categoryClickListener){
        this.mAddCategoryClickListener = categoryClickListener;
    }

    public void showDivider(boolean showDivider){
        mShowDivider = showDivider;
    }

    /**
     * Copies the caller's list again so that additions and removals made to data become visible.
     * It also rereads the UPI payment setting before the base class redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        localData.clear();
        localData.addAll(data);
        paymentEnabled = UPIUtil.isUPIPaymentEnabled(mActivity);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TxnAdapter.TxnHolder holder;
        View row;

        // A new row looks up all of its optional views once. Any id that is missing from the
        // chosen layout gives null, and the null checks below skip that view.
        if (null == convertView) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);
            holder = new TxnAdapter.TxnHolder();
            holder.catImg = (ImageView) row.findViewById(R.id.txn_row_cat_img);
            holder.posText = (TextView) row.findViewById(R.id.txn_row_pos);
            holder.accNameText = (TextView) row.findViewById(R.id.txn_row_acc_name);
            holder.amountText = (TextView) row.findViewById(R.id.txn_row_amt);
            holder.photoImg = (ImageView) row.findViewById(R.id.txn_row_photo);
            holder.splitImg = (ImageView) row.findViewById(R.id.txn_row_split);
            holder.notAnExpenseImg = (ImageView) row.findViewById(R.id.txn_row_not_an_expense);
            holder.paymentTxnImg = (ImageView) row.findViewById(R.id.txn_row_payment);
            holder.foreignTxnImg = (ImageView) row.findViewById(R.id.txn_row_foreign_train);
            holder.dateCombined = (TextView) row.findViewById(R.id.txn_row_date);
            holder.tagsContainer = (LinearLayout) row.findViewById(R.id.txn_row_tags_cont);
            holder.noteContainer = (TextView) row.findViewById(R.id.txn_row_note);
            holder.tagNoteContainer = row.findViewById(R.id.txn_row_tag_note_layout);
            holder.mCategoryScrollView = (HorizontalScrollView) row.findViewById(R.id.category_img_container_root_scroll_view);
            holder.mCategoryRootFrameLayout = (FrameLayout) row.findViewById(R.id.category_img_container_root_frame_layout);
            holder.mCategoryLL = (LinearLayout) row.findViewById(R.id.category_img_container_root_linear_layout);
            holder.mParentLL = (LinearLayout) row.findViewById(R.id.txn_row_root_linear_layout);
            holder.divider = row.findViewById(R.id.txn_row_category_tag_note_bottom_divider);
            // A listener set through setCategoryClickListener takes priority, but only for rows
            // inflated after it is set. Recycled rows keep the listener they were built with.
            if(mAddCategoryClickListener != null ){
                holder.catImg.setOnClickListener(mAddCategoryClickListener);
            }else{
                holder.catImg.setOnClickListener(mCategoryClickListener);
            }
            row.setTag(holder);
            // Putting the holder on the image as well lets a click on the image reach the row's
            // transaction.
            holder.catImg.setTag(holder);
        }else {
            holder = (TxnHolder)convertView.getTag();
            row = convertView;
        }

        if( holder.mCategoryLL != null ){
            holder.mCategoryLL.setTag(holder);
        }

        // The category scroll view is hidden on every bind, so a recycled row never shows it left
        // open.
        if( holder.mCategoryScrollView !=null ){
            holder.mCategoryScrollView.setVisibility(View.GONE);
        }

        // Every item must be a Transaction, because the cast below fails otherwise.
        holder.sms = localData.get(position);
        holder.transaction = (Transaction) holder.sms;
        Transaction txn = holder.transaction;

        // The place name is preferred, and the raw pos text is used only when no place name is
        // set.
        if( txn.getPlaceName() == null ){
            holder.posText.setText(Util.toCamelCase( txn.getPos() ) );
        }else{
            holder.posText.setText(Util.toCamelCase( txn.getPlaceName() ) );
        }

        // A transaction marked not an expense, or one on a non-expense account, greys both the
        // merchant text and the amount text.
        int color = context.getResources().getColor((txn.isNotAnExpense() || !txn.isExpenseAccount() ) ? R.color.not_an_expense_grey : R.color.txn_text_dark);
        int amountColor = context.getResources().getColor((txn.isNotAnExpense() || !txn.isExpenseAccount() ) ? R.color.not_an_expense_grey : R.color.amount_expense);
        holder.posText.setTextColor(color);
        holder.amountText.setTextColor(amountColor);

        // Layouts that have a category image format the amount with nf, and layouts without one
        // use the absolute format nf2.
        if( holder.catImg != null ) {
            holder.amountText.setText(nf.format(txn.getAmount()));
        }else{
            holder.amountText.setText(nf2.format(txn.getAmount()));
        }

        if( holder.accNameText != null ) {
            // Only types 3 and 15 show the account name, cut to its first space-separated word, so
            // "Savings Account 1234" shows "Savings". Every other case clears the text so a
            // recycled row keeps no old name.
            if (showAtmAccName && (txn.getTxnType() == 3 || txn.getTxnType() == 15)) {
                if (!TextUtils.isEmpty(txn.getAccountName())) {
                    String[] tokens = txn.getAccountName().split(" ");
                    holder.accNameText.setText(tokens[0]);
                } else {
                    holder.accNameText.setText("");
                }
            } else {
                holder.accNameText.setText("");
            }
        }

        if( holder.dateCombined != null ){
            String dateString;
            if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 && DateUtils.isToday(txn.getTxnDate().getTime())){
                // On older releases today's transactions show "Today, " and the time
                dateString = "Today, " + DateUtils.formatDateTime(context, txn.getTxnDate().getTime(), DateUtils.FORMAT_SHOW_TIME);
            }else{
                dateString = Util.DateTimeUtil.getRelativeDateTimeString(context, txn.getTxnDate().getTime(), dayMillis, dayMillis*2, 0);
            }

            holder.dateCombined.setText(dateString);
        }

        String categoriesTags = null;
        String delim = ",";
        String [] split;

        if(holder.catImg != null) {
            // The image is cleared first so that a recycled row shows no image when no category
            // matches.
            holder.catImg.setImageDrawable(null);
            if (txn.getTxnType() == 1 || txn.getTxnType() == 2 ||
                    txn.getTxnType() == 7 || txn.getTxnType() == 4 ||
                    txn.getTxnType() == 5 || txn.getTxnType() == 9 ||
                    txn.getTxnType() == 6 || txn.getTxnType() == 10 ||
                    txn.getTxnType() == 13 || txn.getTxnType() == 14 ||
                    txn.getTxnType() == 16 || txn.getTxnType() == 18) {

                categoriesTags = txn.getTxnCategories();

                if (categoriesTags != null && !categoriesTags.isEmpty()) {
                    // Each category other than the category_other string overwrites the image, so
                    // the last such category in the comma list wins: "Food,Travel" shows the
                    // Travel drawable. A list made only of category_other leaves the image blank.
                    split = categoriesTags.split(delim, 0);
                    for (String baseCategory : split) {
                        if (!baseCategory.equals(context.getResources().getString(R.string.category_other))) {
                            holder.catImg.setImageDrawable(WalnutResourceFactory.getCategoryDrawableFilled(context, baseCategory));
                        }
                    }
                }
            } else if (txn.getTxnType() == 3 ||
                    txn.getTxnType() == 15) {
                // Types 3 and 15 always get the ATM drawable, whatever categories they carry.
                holder.catImg.setImageDrawable(WalnutResourceFactory.getFilledATMDrawable(context));
            }
        }


        // Tag chips are built only on JELLY_BEAN and later.
        if( holder.tagsContainer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            categoriesTags = txn.getTxnTags();
            addToTagContainer(holder.tagsContainer, categoriesTags);
        }

        if( holder.noteContainer != null ){
            // The note is hidden only when it is null, so an empty note still makes the view
            // visible.
            if( txn.getTxnNote() != null ){
                holder.noteContainer.setVisibility(View.VISIBLE);
                holder.noteContainer.setText(txn.getTxnNote());
            }else{
                holder.noteContainer.setVisibility(View.GONE);
            }
        }

        if( holder.tagNoteContainer != null ){
            // The shared tag and note area stays visible if either one is non-null, even when the
            // tags string is empty.
            if( txn.getTxnNote() != null || txn.getTxnTags() != null ){
                holder.tagNoteContainer.setVisibility(View.VISIBLE);
            }else{
                holder.tagNoteContainer.setVisibility(View.GONE);
            }
        }

        if( holder.photoImg != null ) {
            if( txn.getTxnPhoto() != null ) {
                holder.photoImg.setVisibility(View.VISIBLE);
            }else{
                holder.photoImg.setVisibility(View.GONE);
            }
        }

        if( holder.splitImg != null ) {
            // The split icon needs both the split flag and a non-null Otp.getSelf().
            if( txn.isTxnSplit() && Otp.getSelf() != null ) {
                holder.splitImg.setVisibility(View.VISIBLE);
            }else{
                holder.splitImg.setVisibility(View.GONE);
            }
        }

        if( holder.notAnExpenseImg != null ){
            if( txn.isNotAnExpense() || !txn.isExpenseAccount() ){
                holder.notAnExpenseImg.setVisibility(View.VISIBLE);
            }else{
                holder.notAnExpenseImg.setVisibility(View.GONE);
            }
        }

        if ( holder.paymentTxnImg != null ){
            // The payment icon depends on the value of paymentEnabled cached at the last refresh,
            // not on a fresh lookup.
            if( txn.isTxnPayment() && paymentEnabled ){
                holder.paymentTxnImg.setVisibility(View.VISIBLE);
            }else{
                holder.paymentTxnImg.setVisibility(View.GONE);
            }
        }

        if( holder.foreignTxnImg != null ){
            if( txn.isForeignCurrencyTxn() ){
                holder.foreignTxnImg.setVisibility(View.VISIBLE);
            }else{
                holder.foreignTxnImg.setVisibility(View.GONE);
            }
        }

       // The divider shows under every row except the last one. When mShowDivider is false the
       // divider is left as it was inflated.
       if( mShowDivider && holder.divider != null){
            int size = localData.size() - 1;
            if( position != size ){
                holder.divider.setVisibility(View.VISIBLE);
            }else{
                holder.divider.setVisibility(View.GONE);
            }
        }

        while (views.size() <= position) {
            views.add(null);
        }
        views.set(position, holder.catImg);
        return row;
    }

    @Override
    public ShortSms getItem(int position) {
        return localData.get(position);
    }

    @Override
    public int getCount() {
        return localData.size();
    }

    /**
     * Holds a row's views along with the ShortSms and its Transaction view of the same object.
     * Fields stay null when the layout lacks the matching id.
     */
    public static class TxnHolder {
        public ShortSms sms;
        public Transaction transaction;
        TextView posText;
        TextView accNameText;
        TextView amountText;
        ImageView photoImg;
        ImageView splitImg;
        ImageView notAnExpenseImg;
        ImageView paymentTxnImg;
        ImageView foreignTxnImg;
        TextView dateCombined;
        LinearLayout tagsContainer;
        TextView noteContainer;
        View tagNoteContainer;
        public ImageView catImg;
        public LinearLayout mParentLL;
        public FrameLayout mCategoryRootFrameLayout;
        public HorizontalScrollView mCategoryScrollView;
        public LinearLayout mCategoryLL;
        View divider;

    }

    class HeaderViewHolder {
        TextView textMonth;
        TextView textTotal;
    }

    /**
     * Headers are inflated once and then reused through their tag. The label and total are
     * recomputed on every call, so each call runs a database query.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.txn_list_header, parent, false);
            holder.textMonth = (TextView) convertView.findViewById(R.id.text_month);
            holder.textTotal = (TextView) convertView.findViewById(R.id.text_total);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // getHeaderId supplies the period start, and cal2 is exactly one month later. The two
        // dates bound the total that is read from the database.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getHeaderId(position));

        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(cal.getTimeInMillis());
        cal2.add(Calendar.MONTH, 1);

        DBHelper dbh = ((WalnutApp) context.getApplicationContext()).getDbHelper();

        double totalSpends;
        // With no filter, the plain spends total is used. With a category filter, the type set
        // narrows to card-swipe types for the unspecified category and to spend types for any
        // other category; otherwise all types are used.
        int types[] = Transaction.getAllTypes();
        if (categoryFilter == null && merchantFilter == null && tagFilter == null && typeFilter == 0) {
            totalSpends = dbh.getTotalSpends(accIds, cal.getTime(), cal2.getTime());
        }else{
            if(categoryFilter != null) {
                if (TextUtils.equals(categoryFilter, context.getString(R.string.category_unspecified))) {
                    types = Transaction.getAllCardSwipeTypes();
                } else {
                    types = Transaction.getAllSpendsTypes();
                }
            }
            if(tagFilter != null){
                totalSpends = dbh.getTransactionsTotal(accIds, types, cal.getTime(), cal2.getTime(), categoryFilter, merchantFilter, tagFilter, typeFilter);
            }else{
                totalSpends = dbh.getTransactionsTotal(accIds, types, cal.getTime(), cal2.getTime(), categoryFilter, merchantFilter, tagFilter, typeFilter);
            }

        }

        StringBuilder text = new StringBuilder();
        // Periods that start mid-month are labelled as a range such as "05 Jan - 05 Feb", with the
        // start year added when the end year differs from thisYear. Month periods are labelled
        // with the short month name, plus the year when it is not thisYear.
        if( headerDayOfMonth > 1 ) {
            text.append(String.format("%02d ", cal.get(Calendar.DAY_OF_MONTH)));
            text.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            text.append(" - ");
            text.append(String.format("%02d ", cal2.get(Calendar.DAY_OF_MONTH)));
            text.append(cal2.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            if( cal2.get(Calendar.YEAR) != thisYear  ) {
                text.append(", ");
                text.append(String.format("%d",cal.get(Calendar.YEAR)));
            }
        }else{
            text.append(cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            if( cal.get(Calendar.YEAR) != thisYear  ) {
                text.append(", ");
                text.append( String.format("%d",cal.get(Calendar.YEAR)));
            }
        }
        holder.textMonth.setText(text);
        holder.textTotal.setText(nf.format(totalSpends));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rounds the transaction date down to the start of its period. The date goes to midnight,
        // moves back one month if its day is before headerDayOfMonth, and then takes that day.
        // With headerDayOfMonth 5, day 3 of a month maps to day 5 of the previous month, and day
        // 20 maps to day 5 of the same month. All rows in one period share the id.
        Transaction txn = (Transaction) localData.get(position);
        Calendar cal = Calendar.getInstance();
        cal.setTime(txn.getTxnDate());
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if( cal.get(Calendar.DAY_OF_MONTH) < headerDayOfMonth ){
            cal.add(Calendar.MONTH, -1);
        }
        cal.set(Calendar.DAY_OF_MONTH, headerDayOfMonth);
        return cal.getTimeInMillis();
    }

    private void addToTagContainer(LinearLayout container, String tags){
        // Old chips are removed first because the container is reused across rows. A null or empty
        // tag string hides the container.
        container.removeAllViewsInLayout();
        if(TextUtils.isEmpty(tags)){
            container.setVisibility(View.GONE);
            return;
        }
        String delimiter = ",";
        String[] tagsSplit = tags.split(delimiter);
        for( String aTagsSplit : tagsSplit ){
            // Blank tokens, as in "a,,b", are skipped. Each remaining tag becomes a "#tag" chip
            // whose view tag holds the raw text for the click listener.
            if( aTagsSplit != null && !aTagsSplit.trim().isEmpty()){
                int padding;
                int margin;
                // The chip is inflated without a parent, so its layout params, margin and padding
                // are set here by hand.
                TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.txn_tag_chip, null);
                margin = (int)context.getResources().getDimension(R.dimen.tag_chip_margin);
                padding = (int)context.getResources().getDimension(R.dimen.tag_chip_padding);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, 0, margin, 0);
                textView.setPadding(0, padding, 0, padding);
                textView.setLayoutParams(lp);
                textView.setText("#" + aTagsSplit);
                textView.setTag(aTagsSplit);
                // Chip text is fixed at 12sp, whatever size the chip layout sets.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setOnClickListener(mTagClickListener);
                container.addView(textView);
            }
        }
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the transaction list for the tapped tag, starting at the beginning of the current
     * month and titled "#tag". It is started for a result, so the activity reports back to
     * mActivity.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            Calendar cal = Calendar.getInstance();
            Util.DateTimeUtil.setTimeToBeginningOfMonth(cal);
            mActivity.startActivityForResult(TagTxnListActivity.launchIntent(mActivity,
                    tag, cal.getTimeInMillis(), -1L, "#" + tag, "All Spends"),
                    4532);
        }
    };

    /**
     * Default listener for the category image. It reads the holder stored on the image and returns
     * when none is set.
     */
    private View.OnClickListener mCategoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TxnHolder holder = (TxnHolder) v.getTag();

            if(holder == null ){
                return;
            }
        }
    };
}
