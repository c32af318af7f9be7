/*
 * Builds and refreshes the spending header at the top of the activity's transaction list. getView
 * inflates the layout, caches its child views, and makes taps on the set-budget text or the edit
 * icon open the budget dialog. refreshView fills those views from the activity's filters and a
 * total read from the database. It picks one of three layouts: budget progress for an unfiltered
 * month with a positive budget, a month view for one account or with no budget, or a plain large
 * total. refreshView does nothing before getView has run, and does nothing again until
 * setForceRefresh marks the header dirty.
 */
package com.evdevio.walnut.app;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.views.ArcProgressBar;
import com.evdevio.walnut.app.views.BudgetDialog;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.text.NumberFormat;
import java.util.Calendar;

import static com.evdevio.walnut.app.ChartListActivity.TAG;
import static com.evdevio.walnut.app.components.Util.DateTimeUtil.daysBetween;
import static com.evdevio.walnut.app.components.Util.DateTimeUtil.isMonthPeriod;
import static com.evdevio.walnut.app.components.Util.DateTimeUtil.isSameMonthYear;

class BudgetHeaderViewCreator implements NewTxnAdapterRecycler.HeaderViewCreator
{
    // amounts from this value on are shown with the currency prefix
    private static final double THOUSAND = 1000.0;

    /**
     * Owner whose preferences, database helper, calendars, filters, spend list and formatters
     * refreshView reads; BudgetSetCallback also reaches the activity through this field.
     */
    final ChartListActivity activity;

    private TextView mBudgetTitle, mSpentDailyAmount, mSpentTotalAmount, mSafeToSpendAmount;
    private ArcProgressBar mBudgetProgressBar;
    private ImageView mBudgetEdit;
    private TextView mSetBudget, mMessage;

    private View mSpentDailySeparator;
    private NumberFormat mPercentFormatter;
    private LinearLayout mSpentDailyContainer, mSafeToSpendContainer, mSafeToSpendInnerContainer, mTotalSpentContainer;

    private View mBudgetView;
    /**
     * Dirty flag: true after construction and after setForceRefresh, and cleared by refreshView
     * when it redraws, so repeated refresh calls skip the database query.
     */
    private boolean redraw;

    BudgetHeaderViewCreator(ChartListActivity activity)
    {
        this.activity = activity;
        mBudgetView = null;
        redraw = true;
    }

    /**
     * Only marks the header dirty; the drawing waits for the next refreshView call.
     */
    @Override
    public void setForceRefresh()
    {
        redraw = true;
    }

    /**
     * Each call inflates a new layout and overwrites every cached view field, so later refreshes
     * write into the most recent view. The redraw flag is left as it is.
     */
    @Override
    public View getView(ViewGroup viewGroup)
    {
        mBudgetView = LayoutInflater.from(activity).inflate(R.layout.spend_budget_recycler_header, viewGroup, false);

        mBudgetTitle = mBudgetView.findViewById(R.id.budget_title);
        mSpentDailyAmount = mBudgetView.findViewById(R.id.spent_daily_amount);
        mSpentTotalAmount = mBudgetView.findViewById(R.id.spent_total_amount);
        mSafeToSpendAmount = mBudgetView.findViewById(R.id.safe_to_spend_amount);
        mBudgetProgressBar = mBudgetView.findViewById(R.id.arc_progress);
        mBudgetEdit = mBudgetView.findViewById(R.id.budget_edit);
        mSetBudget = mBudgetView.findViewById(R.id.set_budget);
        mSpentDailySeparator = mBudgetView.findViewById(R.id.spent_daily_separator);
        mTotalSpentContainer = mBudgetView.findViewById(R.id.spent_total_container);
        mSpentDailyContainer = mBudgetView.findViewById(R.id.spent_daily_container);
        mSafeToSpendContainer = mBudgetView.findViewById(R.id.safe_to_spend_container);
        mSafeToSpendInnerContainer = mBudgetView.findViewById(R.id.safe_to_spend_inner_container);
        mMessage = mBudgetView.findViewById(R.id.tv_message);

        // Used only to turn the spent-to-budget ratio into the percentage in the current-month
        // message.
        mPercentFormatter = WalnutApp.getInstance().getPercentNumberFormat();

        // Kept in a local so the anonymous consumer can give this instance to the callback, which
        // refreshes it once a budget is saved.
        BudgetHeaderViewCreator header = this;
        // add event on edit icon and set budget
        Observable.merge(RxView.clicks(mSetBudget),RxView.clicks(mBudgetEdit)).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                BudgetDialog.showBudgetDialog(activity, new BudgetSetCallback(header));
            }
        });

        return mBudgetView;
    }

    /**
     * Reads the budget and the filtered spend total, then sets the visibility, text and colours of
     * each cached view for the chosen layout.
     */
    @Override
    public void refreshView()
    {
        // Skips the query and redraw unless the header was marked dirty.
        if(!redraw)
            return;

        if(mBudgetView == null)
            return;

        // Cleared before the work starts, so a refresh that stops part way is not repeated until
        // setForceRefresh is called again.
        redraw = false;

        // Stored budget, 0 when unset; a value of 0 or below never selects the budget layout.
        int budget = activity.mSp.getInt("Pref-Credit-Limit", 0);
        double totalSpends = 0;
        int[] accounts = null;
        boolean filterForNoAccount = false;
        // An account id of -1 means all accounts, so accounts stays null and the account filter is
        // off; otherwise the total covers only that one account.
        if(activity.mAccountId != -1) {
            accounts = new int[]{activity.mAccountId};
            filterForNoAccount = true;
        }
        totalSpends = activity.mDbHelper.getTransactionsTotal(accounts, activity.mTxnType, activity.mStartCal.getTime(), activity.mEndCal.getTime(), null, 0, activity.mCategoryString, activity.mTagString, filterForNoAccount);

        double dailySpend = 0;
        double remainingAmount = 0;

        // Negative totals are clamped to 0, so the progress and daily figures never go below zero.
        if(totalSpends < 0)
            totalSpends = 0;

        int redColor = ContextCompat.getColor(activity, R.color.budget_progress_red);
        // The stroke is reset on every refresh, because the branches below may change it.
        mBudgetProgressBar.setFinishedStrokeColor(redColor);
        // Budget layout: positive budget, all accounts, no date filter, start and end in one month
        // forming a month period, and no category, tag or type filter, where null and empty count
        // alike.
        if(budget > 0 && activity.mAccountId==-1 && activity.mIsDateFiltersOn==false && isSameMonthYear(activity.mStartCal, activity.mEndCal) && isMonthPeriod(activity.mStartCal, activity.mEndCal)
                && (activity.mCategoryString==null || (activity.mCategoryString!=null && activity.mCategoryString.isEmpty()))
                && (activity.mTagString==null || (activity.mTagString!=null && activity.mTagString.isEmpty()))
                && (activity.mTxnType==null || (activity.mTxnType!=null && activity.mTxnType.length==0)))
        {
            mSpentTotalAmount.setTextSize(20.0f);
            mSpentTotalAmount.setPadding(0, 0, 0, 0);
            mTotalSpentContainer.setVisibility(View.GONE);
            mSetBudget.setVisibility(View.GONE);
            mBudgetEdit.setVisibility(View.VISIBLE);
            mSpentDailyContainer.setVisibility(View.VISIBLE);
            mSpentDailySeparator.setVisibility(View.GONE);

            int daysInMonth=0;

            // Spreads the total over the days from the date of the second-to-last entry in mSpends
            // up to now, or over 1 day when there are no spends; 900 over 30 days gives 30 a day.
            if(!isSameMonthYear(activity.mEndCal, activity.mStartCal))
            {
                Log.d(TAG, "mStartCal " + ((Transaction) activity.mSpends.get(activity.mSpends.size() - 2)).getTxnDate() + " mNow "+ activity.mNow.getTime());
                if(activity.hasSpends())
                    daysInMonth = daysBetween(((Transaction) activity.mSpends.get(activity.mSpends.size() - 2)).getTxnDate(), activity.mNow.getTime());
                else
                    daysInMonth = 1;
                // Floors the day count at 1 so the division never uses zero or a negative day
                // count.
                if(daysInMonth <= 0)
                    daysInMonth = 1;
                dailySpend = totalSpends/(double)daysInMonth;
                mSafeToSpendContainer.setVisibility(View.GONE);
            }
            else if(!isSameMonthYear(activity.mEndCal, activity.mNow))
            {
                // getActualMaximum is this month's own length. So 3000 spent in a 30-day month
                // shows 100 a day.
                daysInMonth = activity.mEndCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                dailySpend = totalSpends/(double)daysInMonth;
                mSafeToSpendContainer.setVisibility(View.GONE);
                // Past month: saved or overspent is budget minus total. A budget of 10000 with
                // 12000 spent gives -2000 and the over-spent message with 2000; a remainder of
                // exactly 0 also takes the over-spent message.
                remainingAmount = budget-totalSpends;
                Log.d(TAG, " budget"+budget+" totalSpends "+totalSpends+"remainingAmount "+remainingAmount+" daysOver "+daysInMonth);
                mMessage.setVisibility(View.VISIBLE);
                if(remainingAmount>0)
                    mMessage.setText("You saved "+ activity.mNf.format(Math.abs(remainingAmount))+" from your budget");
                else
                    mMessage.setText("You over spent by "+activity.mNf.format(Math.abs(remainingAmount)));
            }
            else// current month
            {
                // Today's day of month is at least 1, so the division is safe; 5000 spent by the
                // 10th gives 500 a day.
                int daysPassedInMonth = activity.mNow.get(Calendar.DAY_OF_MONTH);
                dailySpend = totalSpends/(double)daysPassedInMonth;
                remainingAmount = budget-totalSpends;

                // Days after today up to the period's end day; with the end on the 30th and today
                // the 10th, this is 20.
                int daysLeft = activity.mEndCal.get(Calendar.DAY_OF_MONTH)-daysPassedInMonth;
                Log.d(TAG, "daysLeft "+daysLeft+" budget"+budget+" totalSpends "+totalSpends+"remainingAmount "+remainingAmount+" daysOver "+daysPassedInMonth);
                mMessage.setVisibility(View.VISIBLE);
                if(remainingAmount>0) {
                    // Safe-to-spend per day splits the remainder over the days left plus today. A
                    // budget of 10000 with 5000 spent on the 10th of a 30-day month gives 5000/21,
                    // about 238. On the last day daysLeft is 0, so the whole remainder is shown.
                    if(daysLeft>0)
                        remainingAmount = remainingAmount/(double)(daysLeft + 1);
                    int progressColor = ContextCompat.getColor(activity, R.color.budget_progress_red);
                    mSafeToSpendAmount.setTextColor(progressColor);
                    mBudgetProgressBar.setFinishedStrokeColor(progressColor);
                    // The ratio 5000/10000 = 0.5 is passed to the percent formatter for the spent
                    // share.
                    mMessage.setText("You have spent " + mPercentFormatter.format(totalSpends / (double) budget) + " of your " + activity.mNf.format (budget) + " budget");
                }
                else
                {
                    int redColor2 = ContextCompat.getColor(activity, R.color.budget_progress_red);
                    mSafeToSpendAmount.setTextColor(redColor2);
                    mBudgetProgressBar.setFinishedStrokeColor(redColor2);
                    mMessage.setText("You are over budget by "+activity.mNf.format(Math.abs(remainingAmount)));
                    // Zeroed so the safe-to-spend figure below shows 0 rather than a negative
                    // amount.
                    remainingAmount = 0;
                }
                mSafeToSpendInnerContainer.setVisibility(View.VISIBLE);
                if (remainingAmount < THOUSAND)
                    mSafeToSpendAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float)remainingAmount));
                else
                    mSafeToSpendAmount.setText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)remainingAmount));
                mSafeToSpendAmount.setVisibility(View.VISIBLE);
                mSafeToSpendContainer.setVisibility(View.VISIBLE);
            }

            mBudgetProgressBar.setVisibility(View.VISIBLE);
            // The arc's maximum is the budget and its progress is the spend total cast to int, so
            // 5000 of 10000 fills half the arc.
            mBudgetProgressBar.setMax(budget);
            if(totalSpends < THOUSAND)
                mBudgetProgressBar.setProgressText(activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
            else
                mBudgetProgressBar.setProgressText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
            // Totals above 99999 use a smaller font so the longer text fits inside the arc.
            if(totalSpends > 99999)
                mBudgetProgressBar.setTextSize(14f);
            else
                mBudgetProgressBar.setTextSize(16f);
            // Progress is drawn only when start and end fall in the same month; otherwise the arc
            // stays empty.
            if(isSameMonthYear(activity.mEndCal, activity.mStartCal))
                mBudgetProgressBar.setProgress((int)totalSpends);
            else
                mBudgetProgressBar.setProgress(0);
            if(dailySpend < THOUSAND)
                mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));
            else
                mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));
        }
        else if(!activity.mIsDateFiltersOn && isSameMonthYear(activity.mStartCal, activity.mEndCal) && isMonthPeriod(activity.mStartCal, activity.mEndCal) && (activity.mAccountId != -1 || ((activity.mTxnType == null || activity.mTxnType.length <= 0)
                && (activity.mCategoryString == null || activity.mCategoryString.isEmpty()) && !(activity.mTagString != null && !activity.mTagString.isEmpty()))))
        {
            // Reached when there is no date filter and the range is one month period, with either
            // a single account chosen, or no type, category or tag filter set (no positive
            // budget). A chosen account gets totals and daily spend without budget controls;
            // otherwise the set-budget prompt appears.
            if(activity.mAccountId != -1)
            {
                mSpentTotalAmount.setTextSize(20.0f);
                mSpentTotalAmount.setPadding(0, 0, 0, 0);

                mSetBudget.setVisibility(View.GONE);
                mBudgetEdit.setVisibility(View.GONE);
                mSafeToSpendContainer.setVisibility(View.GONE);
                mBudgetProgressBar.setVisibility(View.GONE);
                mSafeToSpendAmount.setVisibility(View.GONE);
                mMessage.setVisibility(View.INVISIBLE);
                int daysInPeriod = 0;
                if(activity.mAccount.getType() == 3)// days counted from the period start for this account type
                {
                    // For this account type, the current month counts days from the period start
                    // to now, and a past month counts from the start to the end; with no spends
                    // the count is 1.
                    if(isSameMonthYear(activity.mEndCal, activity.mNow))
                    {
                        if (activity.hasSpends())
                            daysInPeriod = daysBetween(activity.mStartCal.getTime(), activity.mNow.getTime());
                        else
                            daysInPeriod = 1;
                    }
                    else
                    {
                        if (activity.hasSpends())
                            daysInPeriod = daysBetween(activity.mStartCal.getTime(), activity.mEndCal.getTime());
                        else
                            daysInPeriod = 1;
                    }
                }
                else if(!isSameMonthYear(activity.mEndCal, activity.mNow))
                {
                    // Past month: the month's own length, as in the budget layout.
                    daysInPeriod = activity.mEndCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                else
                    daysInPeriod = activity.mNow.get(Calendar.DAY_OF_MONTH);
                // Same floor at 1 as in the budget layout, so the division never uses zero.
                if(daysInPeriod <= 0)
                    daysInPeriod = 1;
                // A past 31-day month with 3100 spent gives 100 a day; in the current month the
                // divisor is today's day of month.
                dailySpend = totalSpends/(double)daysInPeriod;
                mSpentDailyContainer.setVisibility(View.VISIBLE);
                mSpentDailySeparator.setVisibility(View.VISIBLE);
                mTotalSpentContainer.setVisibility(View.VISIBLE);
                if(totalSpends < THOUSAND)
                    mSpentTotalAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
                else
                    mSpentTotalAmount.setText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
                if(dailySpend < THOUSAND)
                    mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));
                else
                    mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));
            }
            else
            {
                // No budget is set: the set-budget prompt is shown and the edit icon is hidden.
                mSpentTotalAmount.setTextSize(20.0f);
                mSpentTotalAmount.setPadding(0, 0, 0, 0);

                mTotalSpentContainer.setVisibility(View.GONE);
                mSafeToSpendContainer.setVisibility(View.VISIBLE);
                mSpentDailySeparator.setVisibility(View.GONE);
                mSetBudget.setVisibility(View.VISIBLE);
                mBudgetEdit.setVisibility(View.GONE);

                int daysInPeriod = 0;

                Log.d(TAG, "mSpends.size"+activity.mSpends.size()+" mStartCal " + ((Transaction) activity.mSpends.get(activity.mSpends.size() - 2)).getTxnDate() + " mNow "+ activity.mNow.getTime());
                // Daily spend runs from the second-to-last spend entry's date up to now; 600 over
                // 20 days gives 30.
                if(activity.hasSpends())
                    daysInPeriod = daysBetween(((Transaction) activity.mSpends.get(activity.mSpends.size() - 2)).getTxnDate(), activity.mNow.getTime());
                else
                    daysInPeriod = 1;
                if(daysInPeriod <= 0)
                    daysInPeriod = 1;
                dailySpend = totalSpends/(double)daysInPeriod;

                mSpentDailyContainer.setVisibility(View.VISIBLE);
                if(dailySpend < THOUSAND)
                    mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));
                else
                    mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)dailySpend));

                // With progress 0 out of 100, the arc is empty and serves only to show the total
                // as text.
                mBudgetProgressBar.setVisibility(View.VISIBLE);
                mBudgetProgressBar.setProgress(0);
                mBudgetProgressBar.setMax(100);
                if(totalSpends < THOUSAND)
                    mBudgetProgressBar.setProgressText(activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
                else
                    mBudgetProgressBar.setProgressText(activity.getResources().getString(R.string.Rs)+" "+activity.mGraphValueAmountFormatter.getFormattedValue((float)totalSpends));
                // The safe-to-spend figure is hidden because there is no budget to measure it
                // against.
                mSafeToSpendInnerContainer.setVisibility(View.GONE);
                mSafeToSpendAmount.setVisibility(View.GONE);
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText("Users who set a budget reduce spends by 10% on average");
            }
        }
        else
        {
            // Fallback for any other filter mix: a large padded total alone, with no budget, daily
            // or progress views.
            mSpentTotalAmount.setTextSize(40.0f);
            mSpentTotalAmount.setPadding(0, (int)Util.dpToPx(activity, 8), 0, 0);
            mSetBudget.setVisibility(View.GONE);
            mBudgetEdit.setVisibility(View.GONE);
            mSafeToSpendContainer.setVisibility(View.GONE);
            mBudgetProgressBar.setVisibility(View.GONE);
            mSafeToSpendAmount.setVisibility(View.GONE);
            mSpentDailyContainer.setVisibility(View.GONE);
            mTotalSpentContainer.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.INVISIBLE);
            // Unlike the other layouts, this total always goes through mNf and is never
            // compact-formatted with the currency prefix.
            mSpentTotalAmount.setText(activity.mNf.format((float)totalSpends));
        }
    }
}
