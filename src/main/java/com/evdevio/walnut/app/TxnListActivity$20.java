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
import com.jakewharton.rxbinding2.view.RxView;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds and fills the balance header above the transaction list. refreshView repaints it only
 * while a refresh is pending.
 */
class TxnListActivity$20 implements NewTxnAdapterRecycler.HeaderViewCreator {
    private LinearLayout mBalanceContainer;
    private LinearLayout mCreditContainer;
    private TextView mBalanceText;
    private TextView mCreditAvailableText;
    private TextView mBalanceTitle;
    private ImageView mChangeCycleDate;

    private TextView mSpends;
    private ImageView mBalanceLock;
    private ImageView mCreditAvailableLock;

    private LinearLayout mRefreshBalance;
    private TextView mRefreshText;
    private TextView mBalanceTime;

    final TxnListActivity activity;

    private View mBalanceView;

    /**
     * Starts true so the first refreshView after getView paints. refreshView clears it, and only
     * setForceRefresh sets it again.
     */
    private boolean redraw = true;

    TxnListActivity$20(TxnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setForceRefresh() {
        redraw = true;
    }

    @Override
    public View getView(ViewGroup header) {
        // attachToRoot is false because the view is returned to the adapter, which places it.
        mBalanceView = LayoutInflater.from(activity).inflate(R.layout.new_accounts_row, header, false);

        mSpends = mBalanceView.findViewById(R.id.spending_amount);
        mBalanceContainer = mBalanceView.findViewById(R.id.balance_container);
        mCreditContainer = mBalanceView.findViewById(R.id.credit_container);
        mBalanceTitle = mBalanceView.findViewById(R.id.balance_name);
        mBalanceText = mBalanceView.findViewById(R.id.balance_amount);
        mCreditAvailableText = mBalanceView.findViewById(R.id.credit_amount);
        mChangeCycleDate = mBalanceView.findViewById(R.id.change_cycle_date);
        mBalanceLock = mBalanceView.findViewById(R.id.balance_lock);
        mCreditAvailableLock = mBalanceView.findViewById(R.id.credit_available_lock);

        mRefreshBalance = mBalanceView.findViewById(R.id.txt_refresh_balance);
        mRefreshText = mBalanceView.findViewById(R.id.refresh_bal_text);
        mBalanceTime = mBalanceView.findViewById(R.id.balance_time);
        mRefreshBalance.setOnClickListener(activity.mRefreshBalanceClickListener);

        Log.d(TxnListActivity.TAG, "Misc info " + activity.mAccountMiscInfo);

        // The refresh control is shown only when misc info has balance info for this account type.
        // This is the same test as hasMiscInfo.
        if (activity.mAccountMiscInfo != null && activity.mAccountMiscInfo.getGetBalanceInfo(activity.mAccount.getType()) != null) {
            mRefreshBalance.setVisibility(View.VISIBLE);
        }

        // Balance is locked: ask for device verification unless one is already pending
        mBalanceText.setOnClickListener(v -> {
            // State 3 is written before the verify screen starts, so further taps while it is
            // still 3 do nothing instead of opening a second screen. If the lock type is not 1, or
            // the verified state is 2, the tap only shows an info dialog.
            if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                if (Lock.getInstance(activity).getLockVerified() != 3) {
                    Lock.getInstance(activity).setLockVerified(3);
                    Intent verifySecurityIntent = Lock.getVerifySecuritySetupIntent(activity, activity.getString(R.string.show_balance));
                    activity.startActivityForResult(verifySecurityIntent, 4506);
                }
            } else {
                activity.showInfoDialog(activity.getString(R.string.unlock_security_settings));
            }
        });
        // Same gate as the balance field, so tapping either hidden amount starts the same
        // verification.
        mCreditAvailableText.setOnClickListener(v -> {
            if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                if (Lock.getInstance(activity).getLockVerified() != 3) {
                    Lock.getInstance(activity).setLockVerified(3);
                    Intent verifySecurityIntent = Lock.getVerifySecuritySetupIntent(activity, activity.getString(R.string.show_balance));
                    activity.startActivityForResult(verifySecurityIntent, 4506);
                }
            } else {
                activity.showInfoDialog(activity.getString(R.string.unlock_security_settings));
            }
        });

        // Account type 3 is a credit card
        if (activity.mAccount.getType() == 3) {
            // Only this type can change its cycle date. Other types hide the control and use the
            // plain "Balance" title.
            RxView.clicks(mChangeCycleDate).subscribe(o -> activity.setAccountInfo(activity.mAccount, true));
        } else {
            mChangeCycleDate.setVisibility(View.GONE);
            mBalanceTitle.setText("Balance");
        }

        return mBalanceView;
    }

    @Override
    public void refreshView() {
        if (!redraw) return;
        if (mBalanceView == null) return;

        // Cleared before painting, so later data changes show only after another setForceRefresh.
        redraw = false;

        boolean dataOutOfDate = false;

        if (activity.mAccount.getType() == 3) {
            // For type 3 the data counts as stale only when both balance and outstanding are out
            // of date. One current value is enough.
            dataOutOfDate = !activity.mAccount.isBalUptoDate() && !activity.mAccount.isOutbalUptoDate();
        } else {
            dataOutOfDate = !activity.mAccount.isBalUptoDate();
        }

        mRefreshText.setText(activity.getResources().getString(dataOutOfDate ? R.string.balanceRefreshText_url_needed : R.string.balanceRefreshText));

        int[] mAccounts = null;
        boolean mIsAdvancedSearchActive = false;

        // -1 means no single account, so totals span all accounts (null list) with the
        // advanced-search flag off. Otherwise only this account id is summed.
        if (activity.mAccountId != -1) {
            mAccounts = new int[]{activity.mAccountId};
            mIsAdvancedSearchActive = true;
        }

        double mSpendAmountWithoutUnapprovedAndHiddenTxn = activity.mDbHelper.getTransactionsTotal(mAccounts, null, activity.mStartCal.getTime(), activity.mEndCal.getTime(), mIsAdvancedSearchActive);

        mSpends.setText(activity.mNf.format(mSpendAmountWithoutUnapprovedAndHiddenTxn));

        AccountBalance accountBalance = activity.mAccount.getBalanceInfo();
        if(accountBalance!=null) {

            mBalanceContainer.setVisibility(View.VISIBLE);

            if (activity.mAccount.getType() == 3) {
                mCreditContainer.setVisibility(View.VISIBLE);
                // Reset on every refresh because the refresh-prompt branch below shrinks it to 18
                // and the view is reused.
                mBalanceText.setTextSize(24);
                if (accountBalance.getBalance() != 0.0) {
                    long daysDiffSyncDateonBalance = 0;
                    Date currentDate = Calendar.getInstance().getTime();
                    if (accountBalance.getBalSyncDate() != null)
                        daysDiffSyncDateonBalance = (com.evdevio.walnut.app.components.Util.DateTimeUtil.daysBetween(currentDate, accountBalance.getBalSyncDate()));

                    // We have an outstanding balance
                    if (accountBalance.getOutstandingBalance() != 0.0) {
                        if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                            mCreditAvailableText.setText(activity.getString(R.string.security_settings_enabled));
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else if (activity.mForceHideBalance) {
                            mCreditAvailableText.setText(activity.getString(R.string.security_settings_enabled));
                            mCreditAvailableLock.setVisibility(View.VISIBLE);
                        } else {
                            mCreditAvailableText.setText(activity.mNf.format(accountBalance.getBalance()));
                            mCreditAvailableLock.setVisibility(View.GONE);
                        }
                    } else {
                        mBalanceTitle.setText("Available Credit");
                        if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                            mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else if (activity.mForceHideBalance) {
                            mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                            mBalanceLock.setVisibility(View.VISIBLE);
                        } else {
                            mBalanceText.setText(activity.mNf.format(accountBalance.getBalance()));
                            mBalanceLock.setVisibility(View.GONE);
                        }

                        mCreditContainer.setVisibility(View.GONE);
                    }
                } else if (accountBalance.getOutstandingBalance() == 0.0 && hasMiscInfo()) {

                    // Reached when balance and outstanding are both zero but a balance lookup is
                    // possible. The credit field then offers a refresh unless amounts are hidden.
                    if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                        mCreditAvailableText.setText(activity.getString(R.string.security_settings_enabled));
                        mCreditAvailableLock.setVisibility(View.VISIBLE);
                    } else if (activity.mForceHideBalance) {
                        mCreditAvailableText.setText(activity.getString(R.string.security_settings_enabled));
                        mCreditAvailableLock.setVisibility(View.VISIBLE);
                    } else {
                        mCreditAvailableText.setText(activity.getResources().getString(R.string.refresh_balance));
                        mCreditAvailableLock.setVisibility(View.GONE);
                    }
                } else {
                    // Zero balance and no way to fetch one, so the credit section is dropped.
                    mCreditContainer.setVisibility(View.GONE);
                }

                // Runs after the block above and overwrites the title and main amount set there. A
                // non-zero outstanding therefore always ends up as the "Outstanding" headline.
                if (accountBalance.getOutstandingBalance() != 0.0) {
                    long daysDiffSyncDateonOutstandingBalance = 0;
                    Date currentDate = Calendar.getInstance().getTime();
                    if (accountBalance.getOutbalSyncdate() != null)
                        daysDiffSyncDateonOutstandingBalance = (com.evdevio.walnut.app.components.Util.DateTimeUtil.daysBetween(currentDate, accountBalance.getOutbalSyncdate()));
                    mBalanceTitle.setText("Outstanding");

                    if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else if (activity.mForceHideBalance) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setText(activity.mNf.format(accountBalance.getOutstandingBalance()));
                        mBalanceLock.setVisibility(View.GONE);
                    }

                } else {
                    // No outstanding amount, so the main field shows available credit. If the
                    // balance is also zero it shows a smaller refresh prompt instead.
                    mCreditContainer.setVisibility(View.GONE);
                    mBalanceTitle.setText("Available Credit");

                    if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else if (activity.mForceHideBalance) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        if (accountBalance.getBalance() != 0.0) {
                            mBalanceText.setText(activity.mNf.format(accountBalance.getBalance()));
                        } else {
                            mBalanceText.setTextSize(18);
                            mBalanceText.setText(activity.getResources().getString(R.string.refresh_balance));
                        }
                        mBalanceLock.setVisibility(View.GONE);
                    }


                }

                // The cycle day is stored in preferences under name-dash-pan, e.g. name "Card" and
                // pan "1234" give the key "Card-1234". A value of -1 means none is saved yet, so
                // the change-cycle-date control is offered.
                String accountCharacterization = activity.mAccount.getName() + "-" + activity.mAccount.getPan();
                int accountDay = activity.mSp.getInt(accountCharacterization, -1);
                if (accountDay == -1) {
                    mChangeCycleDate.setVisibility(View.VISIBLE);
                } else {
                    mChangeCycleDate.setVisibility(View.GONE);
                }
            } else {
                // Other account types show the balance if it is non-zero. Otherwise they show a
                // refresh prompt when the balance can be fetched, or hide the balance section
                // entirely.
                if (accountBalance.getBalance() != 0.0) {
                    if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else if (activity.mForceHideBalance) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setText(activity.mNf.format(accountBalance.getBalance()));
                        mBalanceLock.setVisibility(View.GONE);
                    }

                } else if (hasMiscInfo()) {
                    if (Lock.getLockType(activity, activity.mSp) == 1 && Lock.getInstance(activity).getLockVerified() != 2) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else if (activity.mForceHideBalance) {
                        mBalanceText.setText(activity.getString(R.string.security_settings_enabled));
                        mBalanceLock.setVisibility(View.VISIBLE);
                    } else {
                        mBalanceText.setTextSize(18);
                        mBalanceText.setText(activity.getResources().getString(R.string.refresh_balance));
                        mBalanceLock.setVisibility(View.GONE);
                    }
                } else {
                    mBalanceContainer.setVisibility(View.GONE);
                }
            }
            // Both checks may pass, and the outstanding sync date is applied second so it wins.
            // When neither passes, the timestamp keeps its earlier visibility and text.
            if(accountBalance.getBalance() != 0.0 && accountBalance.getBalSyncDate()!=null) {
                mBalanceTime.setVisibility(View.VISIBLE);
                int resId = R.string.balance_as_of;
                String message = activity.getResources().getString(resId, AccountBalance.getBalanceDateFormat(accountBalance.getBalSyncDate()));
                mBalanceTime.setText(message);
            }
            if(accountBalance.getOutstandingBalance() != 0.0 && accountBalance.getOutbalSyncdate()!=null) {
                mBalanceTime.setVisibility(View.VISIBLE);
                String message = activity.getResources().getString(R.string.balance_as_of, AccountBalance.getBalanceDateFormat(accountBalance.getOutbalSyncdate()));
                mBalanceTime.setText(message);
            }
        }
    }

    /**
     * True only when misc info exists and has balance info for this account's type.
     */
    private boolean hasMiscInfo() {
        return activity.mAccountMiscInfo != null && activity.mAccountMiscInfo.getGetBalanceInfo(activity.mAccount.getType()) != null;
    }

}
