/*
 * Builds and fills the header row of a transaction list shown by ChartListActivity, reading all of
 * its data from that activity's fields. getView inflates the row, caches its child views in fields
 * and wires the refresh, verification and cycle-date click handlers; refreshView then fills in the
 * spending total, the balance figures and the as-of time. A redraw flag, set by the constructor
 * and by setForceRefresh, gates refreshView so that the row is repainted once per request rather
 * than on every call. Whether a figure is masked with asterisks depends on the lock type and
 * verified state read from Lock, and on the activity's force-hide flag.
 */
package com.evdevio.walnut.app;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.NewTxnAdapterRecycler;
import com.evdevio.walnut.app.components.AccountBalance;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.jakewharton.rxbinding2.view.RxView;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the views from the most recent getView call only, because each call overwrites every
 * cached view field.
 */
class ChartListActivity$11 implements NewTxnAdapterRecycler.HeaderViewCreator {
    private View mBalanceView;
    private TextView mBalanceText;
    private TextView mCreditAvailableText;
    private ImageView mBalanceLock;
    private ImageView mCreditAvailableLock;
    private TextView mBalanceTime;
    private TextView mBalanceTitle;
    private TextView mSpends;
    private LinearLayout mBalanceContainer;
    private LinearLayout mRefreshBalance;
    private LinearLayout mCreditContainer;
    private TextView mRefreshText;
    private ImageView mChangeCycleDate;
    /**
     * True when the next refreshView should repaint the row; refreshView clears it after passing
     * its checks, and setForceRefresh sets it again.
     */
    private boolean redraw;
    final ChartListActivity activity;

    ChartListActivity$11(ChartListActivity activity) {
        this.activity = activity;
        // Starts true with no view, so a refreshView before getView returns early without clearing
        // redraw, and the repaint still happens once a view exists.
        redraw = true;
        mBalanceView = null;
    }

    @Override
    public void setForceRefresh()
    {
        // Only marks the row as stale; the actual repaint waits for the next refreshView call.
        redraw = true;
    }

    @Override
    public View getView(ViewGroup parent) {
        // Inflated with attachToRoot false so that the caller can attach the row; the lookups
        // below replace every cached child view.
        mBalanceView = LayoutInflater.from(activity).inflate(R.layout.new_accounts_row, parent, false);
        mSpends = (TextView) mBalanceView.findViewById(R.id.spending_amount);
        mBalanceContainer = (LinearLayout) mBalanceView.findViewById(R.id.balance_container);
        mCreditContainer = (LinearLayout) mBalanceView.findViewById(R.id.credit_container);
        mBalanceTitle = (TextView) mBalanceView.findViewById(R.id.balance_name);
        mBalanceText = (TextView) mBalanceView.findViewById(R.id.balance_amount);
        mCreditAvailableText = (TextView) mBalanceView.findViewById(R.id.credit_amount);
        mChangeCycleDate = (ImageView) mBalanceView.findViewById(R.id.change_cycle_date);
        mBalanceLock = (ImageView) mBalanceView.findViewById(R.id.balance_lock);
        mCreditAvailableLock = (ImageView) mBalanceView.findViewById(R.id.credit_available_lock);
        mRefreshBalance = (LinearLayout) mBalanceView.findViewById(R.id.txt_refresh_balance);
        mRefreshText = (TextView) mBalanceView.findViewById(R.id.refresh_bal_text);
        mBalanceTime = (TextView) mBalanceView.findViewById(R.id.balance_time);

        // The click listener belongs to the activity, so the refresh behaviour lives there and not
        // in this header.
        mRefreshBalance.setOnClickListener(activity.mRefreshBalanceClickListener);
        Log.d("asd", "Misc info " + activity.mAccountMiscInfo);
        // Uses the same test as hasMiscInfo; when it fails, the refresh control keeps whatever
        // visibility the layout gives it.
        if(activity.mAccountMiscInfo != null && activity.mAccountMiscInfo.getGetBalanceInfo(activity.mAccount.getType()) != null)
            mRefreshBalance.setVisibility(View.VISIBLE);

        // When the app lock is set and not yet verified, ask for verification before revealing the balance
        mBalanceText.setOnClickListener((View v)->{
            // Shows an info dialog when the lock type isn't 1 or the verified state is already 2.
            // Otherwise, unless the state is already 3, it sets state 3 before launching
            // verification with request code 4506, so a second tap during the pending state
            // launches nothing.
            if(Lock.getLockType(activity, activity.mSp) != 1 || Lock.getInstance(activity).getLockVerified() == 2) {
                activity.showInfoDialog(activity.getString(R.string.unlock_security_settings));
            } else if(Lock.getInstance(activity).getLockVerified() != 3) {
                Lock.getInstance(activity).setLockVerified(3);
                String reason = activity.getString(R.string.verify_to_update_balance);
                Intent lockIntent = Lock.getVerifySecuritySetupIntent(activity, reason);
                activity.startActivityForResult(lockIntent, 4506);
            }
        });

        // Same flow as the balance text, so a tap on either figure starts the same single
        // verification.
        mCreditAvailableText.setOnClickListener((View v)->{
            if(Lock.getLockType(activity, activity.mSp) != 1 || Lock.getInstance(activity).getLockVerified() == 2) {
                activity.showInfoDialog(activity.getString(R.string.unlock_security_settings));
            } else if(Lock.getInstance(activity).getLockVerified() != 3) {
                Lock.getInstance(activity).setLockVerified(3);
                String reason = activity.getString(R.string.verify_to_update_balance);
                Intent lockIntent = Lock.getVerifySecuritySetupIntent(activity, reason);
                activity.startActivityForResult(lockIntent, 4506);
            }
        });


        // Only account type 3 keeps the cycle-date button, and each click calls setAccountInfo
        // with true. Other types hide the button and fix the title to Balance, since refreshView
        // changes the title only for type 3 or when the balance is available credit.
        if(activity.mAccount.getType() == 3)
        {
            RxView.clicks(mChangeCycleDate).subscribe((Object v)->{
                activity.setAccountInfo(activity.mAccount, true);
            });
        }
        else
        {
            mChangeCycleDate.setVisibility(View.GONE);
            mBalanceTitle.setText("Balance");
        }

        return mBalanceView;
    }

    @Override
    public void refreshView() {
        // Both checks come before redraw is cleared, so a call with no view does not use up a
        // pending repaint.
        if(!redraw)
            return;
        if(mBalanceView == null)
            return;

        redraw = false;

        // True when the balance is out of date; for type 3, both the balance and the outstanding
        // balance must be out of date. For example, a type 3 account with a stale balance but a
        // current outstanding balance gives false and the plain refresh text.
        boolean b = activity.mAccount.getType() == 3 ?
                (!activity.mAccount.isBalUptoDate() && !activity.mAccount.isOutbalUptoDate())
                : !activity.mAccount.isBalUptoDate();
        mRefreshText.setText((b == true)?activity.getResources().getString(R.string.balanceRefreshText_url_needed):
                activity.getResources().getString(R.string.balanceRefreshText));


        Date startDate = activity.mStartCal.getTime();
        Date endDate = activity.mEndCal.getTime();
        int[] accountIdsArray = null;

        boolean showAllAccounts = false;
        // An id of -1 leaves the id array null and the flag false; any other id is passed as a
        // one-element array with the flag true.
        if (activity.mAccountId != -1) {
            accountIdsArray = new int[1];
            accountIdsArray[0] = activity.mAccountId;
            showAllAccounts = true;
        }

        int categoryId = 0;

        // Sums transactions between the activity's start and end calendars using its type,
        // category and tag filters, then formats the result with mNf.
        double total = activity.mDbHelper.getTransactionsTotal(accountIdsArray, activity.mTxnType,
                startDate, endDate, null, categoryId,
                activity.mCategoryString, activity.mTagString, showAllAccounts);
        mSpends.setText(activity.mNf.format(total));

        AccountBalance accountBalance = activity.mAccount.getBalanceInfo();
        // Without balance info, both containers and texts keep what an earlier repaint or the
        // layout left in them.
        if(accountBalance!= null) {
            mBalanceContainer.setVisibility(View.VISIBLE);
            if(activity.mAccount.getType() == 3) {
                mCreditContainer.setVisibility(View.VISIBLE);
                // For type 3, a nonzero balance goes to the credit field when the outstanding
                // balance is also nonzero. When the outstanding balance is zero, it becomes the
                // main Available Credit figure and the credit container is hidden.
                if(accountBalance.getBalance() != 0)
                {
                    Date accountBalDate = accountBalance.getBalSyncDate();
                    if (accountBalDate != null) {
                        Util.DateTimeUtil.daysBetween(
                                Calendar.getInstance().getTime(), accountBalDate);
                    }

                    if(accountBalance.getOutstandingBalance() != 0) {
                        // A figure is masked when the lock type is 1 and the verified state isn't
                        // 2, or when the activity forces hiding; every figure below repeats this
                        // test.
                        if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                            mCreditAvailableText.setText("********");
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else {
                            mCreditAvailableText.setText(activity.mNf.format(accountBalance.getBalance()));
                            mCreditAvailableLock.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        mBalanceTitle.setText("Available Credit");
                        if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                            mBalanceText.setText("********");
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceText.setText(activity.mNf.format(accountBalance.getBalance()));
                            mBalanceLock.setVisibility(View.GONE);
                        }
                        mCreditContainer.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // With a zero balance, the credit field shows the refresh prompt only when the
                    // outstanding balance is also zero and misc info exists; otherwise the credit
                    // container is hidden.
                    if(accountBalance.getOutstandingBalance() == 0 && hasMiscInfo())
                    {
                        if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                            mCreditAvailableText.setText("********");
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else {
                            mCreditAvailableText.setText(activity.getResources().getString(R.string.refresh_balance));
                            mCreditAvailableLock.setVisibility(View.GONE);
                        }
                    }
                    else
                        mCreditContainer.setVisibility(View.GONE);
                }


                // Runs after the branch above, so a nonzero outstanding balance always takes the
                // main field under the title Outstanding, whatever the balance was.
                if(accountBalance.getOutstandingBalance() != 0) {
                    Date accountOutbalDate = accountBalance.getOutbalSyncdate();
                    if(accountOutbalDate != null) {
                        Util.DateTimeUtil.daysBetween(
                                Calendar.getInstance().getTime(), accountOutbalDate);
                    }

                    mBalanceTitle.setText("Outstanding");
                    if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                        mBalanceText.setText("********");
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setText(activity.mNf.format(accountBalance.getOutstandingBalance()));
                        mBalanceLock.setVisibility(View.GONE);
                    }
                }

                // The button is shown only when no statement date is stored in mSp under the key
                // of account name, a dash and the pan; the default of -1 marks absence.
                String str_statement_date = activity.mAccount.getName() + "-" + activity.mAccount.getPan();
                int statementDate = activity.mSp.getInt(str_statement_date, -1);
                if (statementDate == -1)
                    mChangeCycleDate.setVisibility(View.VISIBLE);
                else
                    mChangeCycleDate.setVisibility(View.GONE);
            }
            else
            {
                // For other account types, a nonzero balance is shown (or masked). A zero balance
                // shows the refresh prompt when misc info exists; otherwise the whole balance
                // container is hidden.
                if(accountBalance.getBalance() != 0)
                {
                    if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                        mBalanceText.setText("********");
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setText(activity.mNf.format(accountBalance.getBalance()));
                        mBalanceLock.setVisibility(View.GONE);
                    }
                }
                else if(hasMiscInfo()) {
                    if((Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) || activity.mForceHideBalance) {
                        mBalanceText.setText("********");
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setText(activity.getResources().getString(R.string.refresh_balance));
                        mBalanceLock.setVisibility(View.GONE);
                    }
                }
                else
                    mBalanceContainer.setVisibility(View.GONE);
            }

            // The outstanding check runs second, so when both amounts are nonzero and dated, the
            // outstanding sync date is the one shown. When neither applies, the time label keeps
            // its earlier text and visibility.
            if(accountBalance.getBalance() != 0 && accountBalance.getBalSyncDate() != null) {
                mBalanceTime.setVisibility(View.VISIBLE);
                String uptoDate = AccountBalance.getBalanceDateFormat(accountBalance.getBalSyncDate());
                String updateString = activity.getResources().getString(R.string.balance_as_of, uptoDate);
                mBalanceTime.setText(updateString);
            }
            if(accountBalance.getOutstandingBalance() != 0 && accountBalance.getOutbalSyncdate() != null)
            {
                mBalanceTime.setVisibility(View.VISIBLE);
                String uptoDate = AccountBalance.getBalanceDateFormat(accountBalance.getOutbalSyncdate());
                String updateString = activity.getResources().getString(R.string.balance_as_of, uptoDate);
                mBalanceTime.setText(updateString);
            }

        }

    }

    /**
     * True when misc info exists and holds balance info for the account's current type; getView
     * uses the same test to reveal the refresh control.
     */
    private boolean hasMiscInfo()
    {
        return (activity.mAccountMiscInfo != null && activity.mAccountMiscInfo.getGetBalanceInfo(activity.mAccount.getType()) != null);

    }
}
