/*
 * Builds the summary header shown above the transaction list and fills it with spending figures
 * for the period the activity currently shows. getView inflates the layout, keeps its child views
 * in fields and wires the set and edit buttons to the budget dialog. refreshView then reads the
 * period, account, view mode and stored credit limit from the activity and picks one of four
 * layouts: budget progress, per-account daily average, a prompt to set a budget, or a plain total.
 * refreshView does nothing until getView has run, and redraws only after setForceRefresh, which
 * BudgetSetListenerImpl calls once a budget is saved.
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
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.Util.DateTimeUtil;
import com.evdevio.walnut.app.views.ArcProgressBar;
import com.evdevio.walnut.app.views.BudgetDialog;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;

import java.text.NumberFormat;
import java.util.Calendar;

/**
 * Creates and refreshes the budget header view
 */
class BudgetHeaderViewCreator implements NewTxnAdapterRecycler.HeaderViewCreator {
    /**
     * Dirty flag read by refreshView: true means the next refresh recomputes everything, false
     * makes refreshView return at once.
     */
    private boolean redraw;
    private View mBudgetView;
    private TextView mBudgetTitle;
    private TextView mSpentDailyAmount;
    private TextView mSpentTotalAmount;
    private TextView mSafeToSpendAmount;
    private ImageView mBudgetEdit;
    private TextView mSetBudget;
    private ArcProgressBar mBudgetProgressBar;
    private LinearLayout mTotalSpentContainer;
    private LinearLayout mSpentDailyContainer;
    private LinearLayout mSafeToSpendContainer;
    private LinearLayout mSafeToSpendInnerContainer;
    private TextView mMessage;
    private View mSpentDailySeparator;
    /**
     * Obtained in getView and used by refreshView to show spent/limit as a percentage, so
     * refreshView must not reach that step before getView has run.
     */
    private NumberFormat mPercentFormatter;

    /**
     * Source of every figure shown (preferences, database helper, calendars, formatters);
     * BudgetSetListenerImpl also reaches the activity through this field.
     */
    final TxnListActivity activity;

    /**
     * Starts with no view and a pending redraw, so the first refreshView after getView always
     * draws.
     */
    BudgetHeaderViewCreator(TxnListActivity activity) {
        this.activity = activity;
        mBudgetView = null;
        redraw = true;
    }

    @Override
    public void setForceRefresh() {
        this.redraw = true;
    }

    @Override
    public View getView(ViewGroup container) {
        // Each call inflates a fresh header and replaces every cached child reference, so
        // refreshView always updates the most recently returned view.
        mBudgetView = LayoutInflater.from(activity).inflate(R.layout.txn_overview_view, container, false);
        mBudgetTitle = mBudgetView.findViewById(R.id.title_budget);
        mSpentDailyAmount = mBudgetView.findViewById(R.id.spent_daily_amount);
        mSpentTotalAmount = mBudgetView.findViewById(R.id.spent_total_amount);
        mSafeToSpendAmount = mBudgetView.findViewById(R.id.safe_to_spend_amount);
        mBudgetProgressBar = mBudgetView.findViewById(R.id.pb_budget_progress);
        mBudgetEdit = mBudgetView.findViewById(R.id.budget_edit);
        mSetBudget = mBudgetView.findViewById(R.id.budget_set);
        mSpentDailySeparator = mBudgetView.findViewById(R.id.spent_separator);
        mTotalSpentContainer = mBudgetView.findViewById(R.id.container_total_spent);
        mSpentDailyContainer = mBudgetView.findViewById(R.id.container_spent_daily);
        mSafeToSpendContainer = mBudgetView.findViewById(R.id.container_safe_to_spend);
        mSafeToSpendInnerContainer = mBudgetView.findViewById(R.id.safe_to_spend_inner_container);
        mMessage = mBudgetView.findViewById(R.id.message);

        // In view mode 2 the initial visibility depends only on whether a positive credit limit is
        // stored: progress, daily average, message and edit button with a budget, or just the
        // total without one.
        if (activity.mViewMode == 2) {
            if (activity.mSp.getInt("Pref-Credit-Limit", 0) > 0) {
                mBudgetProgressBar.setVisibility(View.VISIBLE);
                mSpentDailyContainer.setVisibility(View.VISIBLE);
                mTotalSpentContainer.setVisibility(View.GONE);
                mSafeToSpendContainer.setVisibility(View.GONE);
                mSafeToSpendInnerContainer.setVisibility(View.GONE);
                mMessage.setVisibility(View.VISIBLE);
                mBudgetEdit.setVisibility(View.VISIBLE);
            } else {
                mBudgetProgressBar.setVisibility(View.GONE);
                mSpentDailyContainer.setVisibility(View.GONE);
                mTotalSpentContainer.setVisibility(View.VISIBLE);
                mSafeToSpendContainer.setVisibility(View.GONE);
                mSafeToSpendInnerContainer.setVisibility(View.GONE);
                mMessage.setVisibility(View.GONE);
                mBudgetEdit.setVisibility(View.GONE);
            }
        }
        mPercentFormatter = WalnutApp.getInstance().getPercentNumberFormat();

        // open the budget dialog from either the set or the edit button while the progress bar is shown
        Observable.merge(RxView.clicks(mSetBudget),
                RxView.clicks(mBudgetEdit)
        ).subscribe(aVoid -> {
            // Clicks are ignored unless the progress bar is visible, so the dialog opens only from
            // the layouts that show it.
            if (mBudgetProgressBar.getVisibility() == View.VISIBLE)
                BudgetDialog.showBudgetDialog(activity, new BudgetSetListenerImpl(BudgetHeaderViewCreator.this));
        });
        return mBudgetView;
    }

    @Override
    public void refreshView() {
        // The null check comes before the flag is cleared, so a refresh requested before getView
        // stays pending until a view exists.
        if (!redraw) return;
        if (mBudgetView == null) {
            return;
        }
        // Cleared before any work, so further refreshView calls are no-ops until setForceRefresh
        // sets the flag again.
        redraw = false;
        // A stored value of 0 or less means no budget, and refreshView then skips the budget
        // branch.
        int creditLimit = activity.mSp.getInt("Pref-Credit-Limit", 0);
        int[] accountIds = null;
        boolean accountSpecific = false;

        // An account id of -1 means no single account is selected; accountIds then stays null and
        // accountSpecific false.
        if (activity.mAccountId != -1) {   // Create array of the selected account
            accountIds = new int[1];
            accountIds[0] = activity.mAccountId;
            accountSpecific = true;
        }
        double totalExpense = activity.mDbHelper.getTransactionsTotal(accountIds, null, activity.mStartCal.getTime(), activity.mEndCal.getTime(), accountSpecific);
        // Negative totals are clamped to zero so the progress value, averages and remaining amount
        // never start from a negative spend.
        if (totalExpense < 0.0) {
            totalExpense = 0;
        }
        int textColor = ContextCompat.getColor(activity, R.color.dark_green);
        mBudgetProgressBar.setFinishedStrokeColor(textColor);

        // Despite its name this calendar holds the end of the month containing mNow; the second
        // branch uses it to test whether the shown month is the current one.
        Calendar nextMonthCal = Calendar.getInstance();
        nextMonthCal.setTime(activity.mNow.getTime());
        Util.DateTimeUtil.setTimeToEndOfMonth(nextMonthCal);
        // Budget layout: requires a positive limit, all accounts, no date filter, a single
        // calendar month, and view mode 0 or 2.
        if (creditLimit > 0 && activity.mAccountId == -1 && !activity.mIsDateFiltersOn && DateTimeUtil.isSameMonthYear(activity.mStartCal, activity.mEndCal)
                && (activity.mViewMode == 0 || activity.mViewMode == 2)) {
            mSpentTotalAmount.setTextSize(20);
            mSpentTotalAmount.setPadding(0, 0, 0, 0);
            mTotalSpentContainer.setVisibility(View.GONE);
            mSetBudget.setVisibility(View.GONE);
            mBudgetEdit.setVisibility(View.VISIBLE);
            mSpentDailyContainer.setVisibility(View.VISIBLE);
            mSpentDailySeparator.setVisibility(View.GONE);
            int days;
            double dailyAverage;
            if (!DateTimeUtil.isSameMonthYear(activity.mEndCal, activity.mStartCal)){
                Log.d(TxnListActivity.TAG, "mStartCal " + activity.mSpends.get(activity.mSpends.size() - 2).getTxnDate() + " mNow " + activity.mNow.getTime());
                int start = activity.hasSpends();
                if (start != -1) {
                    days = Util.DateTimeUtil.daysBetween(activity.mSpends.get(start).getTxnDate(), activity.mNow.getTime());
                } else {
                    days = 1;
                }
                days = days <= 0 ? 1 : days;
                mSafeToSpendContainer.setVisibility(View.GONE);
                dailyAverage = totalExpense / days;
            } else if (!DateTimeUtil.isSameMonthYear(activity.mEndCal, activity.mNow)) {
                days = activity.mEndCal.getActualMaximum(Calendar.DATE);
                dailyAverage = totalExpense / days;

                mSafeToSpendContainer.setVisibility(View.GONE);
                double remainingAmount = creditLimit - totalExpense;
                Log.d(TxnListActivity.TAG, " budget" + creditLimit + " totalSpends " + totalExpense + "remainingAmount " + remainingAmount + " daysOver " + days);
                mMessage.setVisibility(View.VISIBLE);
                // Positive remainder reads as saved; zero or less reads as overspent, with
                // Math.abs turning the negative remainder into the amount over.
                if (remainingAmount > 0) {
                    mMessage.setText("You saved " + activity.mNf.format(Math.abs(remainingAmount)) + " from your budget");
                } else {
                    mMessage.setText("You over spent by " + activity.mNf.format(Math.abs(remainingAmount)));
                }
            } else {
                // Current month: days elapsed is today's day of month, and daysLeft counts the
                // days after today up to mEndCal's day.
                days = activity.mNow.get(Calendar.DATE);
                dailyAverage = totalExpense / days;
                double remainingAmount = creditLimit - totalExpense;
                int daysLeft = activity.mEndCal.get(Calendar.DATE) - days;//days to end of month
                Log.d(TxnListActivity.TAG, "daysLeft " + daysLeft + " budget" + creditLimit + " totalSpends " + totalExpense + "remainingAmount " + remainingAmount + " daysOver " + days);
                mMessage.setVisibility(View.VISIBLE);
                double safeToSpend = 0;
                // safeToSpend stays 0 when the budget is used up, so the figure never shows a
                // negative allowance.
                if (remainingAmount > 0) {
                    if (daysLeft > 0) {
                        // Today is included in the split: limit 9000, spent 3000, today the 10th,
                        // end the 30th gives daysLeft 20 and 6000 / 21 ≈ 285.71 per day.
                        safeToSpend = remainingAmount / (daysLeft + 1);
                    } else {
                        // On the last day (daysLeft 0 or less) the whole remainder is available
                        // for that day.
                        safeToSpend = remainingAmount;
                    }


                    textColor = ContextCompat.getColor(activity, R.color.dark_green);
                    mSafeToSpendAmount.setTextColor(textColor);
                    mBudgetProgressBar.setFinishedStrokeColor(textColor);
                    // Fraction spent is passed to the percent formatter, e.g. 3000 / 9000 = 0.333.
                    mMessage.setText("You have spent " + mPercentFormatter.format(totalExpense / creditLimit) + " of your " + activity.mNf.format(creditLimit) + " budget");
                } else {
                    textColor = ContextCompat.getColor(activity, R.color.dark_green);
                    mSafeToSpendAmount.setTextColor(textColor);
                    mBudgetProgressBar.setFinishedStrokeColor(textColor);


                    mMessage.setText("You are over budget by " + activity.mNf.format(Math.abs(remainingAmount)));
                }
                mSafeToSpendInnerContainer.setVisibility(View.VISIBLE);
                // Amounts below 1000 are shown with the graph formatter alone; 1000 and above get
                // the Rs_not_inter string and a space prepended. The same threshold is applied to
                // every amount in this method.
                if (safeToSpend < 1000) {
                    mSafeToSpendAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float) safeToSpend));
                } else {
                    mSafeToSpendAmount.setText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) safeToSpend));
                }

                mSafeToSpendAmount.setVisibility(View.VISIBLE);
                mSafeToSpendContainer.setVisibility(View.VISIBLE);
            }
            mBudgetProgressBar.setVisibility(View.VISIBLE);
            // The bar's range is the credit limit itself, so progress is measured in currency
            // units, and the cast below truncates fractions.
            mBudgetProgressBar.setMax(creditLimit);
            if (totalExpense < 1000) {
                mBudgetProgressBar.setProgressText(activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
            } else {
                mBudgetProgressBar.setProgressText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
            }
            // Progress text shrinks from 16 to 14 once the total exceeds 99999, leaving room for
            // more digits.
            if (totalExpense > 99999) {
                mBudgetProgressBar.setTextSize(14);
            } else {
                mBudgetProgressBar.setTextSize(16);
            }
            // Progress is filled only for a single-month period; otherwise the bar stays empty
            // while still showing the total as text.
            if (DateTimeUtil.isSameMonthYear(activity.mEndCal, activity.mStartCal)) {
                mBudgetProgressBar.setProgress((int) totalExpense);
            } else {
                mBudgetProgressBar.setProgress(0);
            }
            if (dailyAverage < 1000) {
                mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
            } else {
                mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
            }
        } else if (activity.mViewMode != 1 && !activity.mIsDateFiltersOn
                && DateTimeUtil.isSameMonthYear(activity.mStartCal, activity.mEndCal) && DateTimeUtil.isMonthPeriod(activity.mStartCal, activity.mEndCal)
                && (!DateTimeUtil.isSameMonthYear(activity.mStartCal, activity.mEndCal) || DateTimeUtil.isSameMonthYear(activity.mStartCal, nextMonthCal))) {
            // A selected account shows total and daily average side by side with no budget
            // controls, since the budget branch requires all accounts.
            if (activity.mAccountId != -1) {
                mSpentTotalAmount.setTextSize(20);
                mSpentTotalAmount.setPadding(0, 0, 0, 0);
                mSetBudget.setVisibility(View.GONE);
                mBudgetEdit.setVisibility(View.GONE);
                mSafeToSpendContainer.setVisibility(View.GONE);
                mBudgetProgressBar.setVisibility(View.GONE);
                mSafeToSpendAmount.setVisibility(View.GONE);
                mMessage.setVisibility(View.INVISIBLE);
                int days;
                // For account type 3 days are counted from the period start to today (current
                // month) or to the period end (past month), falling back to 1 when hasSpends
                // returns -1.
                if (activity.mAccount.getType() == 3) {
                    if (DateTimeUtil.isSameMonthYear(activity.mEndCal, activity.mNow)) {
                        if (activity.hasSpends() != -1) {
                            days = Util.DateTimeUtil.daysBetween(activity.mStartCal.getTime(), activity.mNow.getTime());
                        } else {
                            days = 1;
                        }
                    } else {
                        if (activity.hasSpends() != -1) {
                            days = Util.DateTimeUtil.daysBetween(activity.mStartCal.getTime(), activity.mEndCal.getTime());
                        } else {
                            days = 1;
                        }
                    }
                } else {
                    if (!DateTimeUtil.isSameMonthYear(activity.mEndCal, activity.mNow)) {
                        // Other account types use the day of month for the current month, or
                        // getActualMaximum(DATE) for a past month.
                        days = activity.mEndCal.getActualMaximum(Calendar.DATE);
                    } else {
                        days = activity.mNow.get(Calendar.DATE);
                    }
                }
                // Forces at least one day so the division below never divides by zero or a
                // negative count.
                days = days <= 0 ? 1 : days;
                double dailyAverage = totalExpense / days;
                mSpentDailyContainer.setVisibility(View.VISIBLE);
                mSpentDailySeparator.setVisibility(View.VISIBLE);
                mTotalSpentContainer.setVisibility(View.VISIBLE);
                if (totalExpense < 1000) {
                    mSpentTotalAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
                } else {
                    mSpentTotalAmount.setText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
                }
                if (dailyAverage < 1000) {
                    mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
                } else {
                    mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
                }
            } else {
                // All accounts with no usable budget: shows a set-budget prompt with the average
                // spend, and an empty progress bar whose text carries the total.
                mSpentTotalAmount.setTextSize(20);
                mSpentTotalAmount.setPadding(0, 0, 0, 0);
                mTotalSpentContainer.setVisibility(View.GONE);
                mSafeToSpendContainer.setVisibility(View.VISIBLE);
                mSpentDailySeparator.setVisibility(View.GONE);
                mSetBudget.setVisibility(View.VISIBLE);
                mBudgetEdit.setVisibility(View.GONE);
                // Reads the second-to-last entry of mSpends when there are at least two entries.
                Log.d(TxnListActivity.TAG, "mSpends.size" + activity.mSpends.size() + " mStartCal " + (activity.mSpends.size() > 1 ? activity.mSpends.get(activity.mSpends.size() - 2).getTxnDate() : null) + " mNow " + activity.mNow.getTime());
                int days;
                // hasSpends returns -1 when there is nothing to count from; otherwise it is an
                // index into mSpends whose date starts the day count up to today.
                int start = activity.hasSpends();
                if (start != -1) {
                    days = Util.DateTimeUtil.daysBetween(activity.mSpends.get(start).getTxnDate(), activity.mNow.getTime());
                } else {
                    days = 1;
                }
                days = days <= 0 ? 1 : days;
                double dailyAverage = totalExpense / days;
                mSpentDailyContainer.setVisibility(View.VISIBLE);

                if (dailyAverage < 1000) {
                    mSpentDailyAmount.setText(activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
                } else {
                    mSpentDailyAmount.setText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) dailyAverage));
                }
                mBudgetProgressBar.setVisibility(View.VISIBLE);
                // With no budget, the range is a fixed 0..100 with zero progress, so the bar is a
                // placeholder and the visible figure is its text.
                mBudgetProgressBar.setProgress(0);
                mBudgetProgressBar.setMax(100);
                if (totalExpense < 1000) {
                    mBudgetProgressBar.setProgressText(activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
                } else {
                    mBudgetProgressBar.setProgressText(activity.getResources().getString(R.string.Rs_not_inter) + " " + activity.mGraphValueAmountFormatter.getFormattedValue((float) totalExpense));
                }

                mSafeToSpendInnerContainer.setVisibility(View.GONE);
                mSafeToSpendAmount.setVisibility(View.GONE);
                mMessage.setVisibility(View.VISIBLE);
                mMessage.setText("Users who set a budget reduce spends by 10% on average");
            }
        } else {
            // Fallback for every other case: only the total is shown, enlarged to 40 and padded
            // 8dp from the top, with all budget and average views hidden.
            mSpentTotalAmount.setTextSize(40);
            mSpentTotalAmount.setPadding(0, (int) Util.dpToPx(activity, 8), 0, 0);
            mSetBudget.setVisibility(View.GONE);
            mBudgetEdit.setVisibility(View.GONE);
            mSafeToSpendContainer.setVisibility(View.GONE);
            mBudgetProgressBar.setVisibility(View.GONE);
            mSafeToSpendAmount.setVisibility(View.GONE);
            mSpentDailyContainer.setVisibility(View.GONE);
            mTotalSpentContainer.setVisibility(View.VISIBLE);
            mMessage.setVisibility(View.INVISIBLE);
            mSpentTotalAmount.setText(activity.mNf.format((float) totalExpense));
        }
    }// end refreshView
}
