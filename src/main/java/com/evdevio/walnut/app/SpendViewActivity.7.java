package com.evdevio.walnut.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.evdevio.walnut.app.adapters.TxnAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Constants;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.views.CalendarView;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpendViewActivity extends AppCompatActivity implements WalnutApp.WalnutConnectionCallbacks {

    private static final String TAG = SpendViewActivity.class.getSimpleName();

    private static final Uri BASE_APP_URI =
            Uri.parse("android-app://com.evdevio.walnut.app/walnut/account/accountUUID/");

    private boolean mIsDateFiltersOn = false;

    private ViewPager mSpendPager;
    private Account mAccount;
    private int[] mAccountIds;
    private AlertDialog mSettingsDialog;
    private TextView mBillCycleDescTV;

    private ArrayList<View> mViews;
    private TxnAdapterRecycler mTxnAdapter;
    private DBHelper mDbHelper;
    private SharedPreferences mSp;
    private int mFilterType;

    private ArrayList<Account> mLinkedAccounts;
    private AccountMiscInfo mAccountMiscInfo;
    private boolean mShowAccountBalanceUpdateDialog;

    private String mAppIndexTitle;
    private GoogleApiClient mClient;

    /**
     * Finishing activities skip the update. Type 7 also persists the choice in a preference.
     */
    private void setAccountExpense(boolean expense) {

        if (isFinishing()) {
            return;
        }

        if (expense) {
            mAccount.setAsExpenseAccount();
        } else {
            mAccount.setAsNotAnExpenseAccount();
        }

        if (7 == mAccount.getType()) {
            mSp.edit().putBoolean("Pref-Count-In-Expense", expense).apply();
        }

        // The state is applied to this account and its hierarchical children, then queued for
        // backup.
        String id = mDbHelper.getAccountTable().getHierarchicalChildAccountIdQuery(new int[]{mAccount.get_id()}, false);
        mDbHelper.updateAccountsExpenseState(id, expense);
        mDbHelper.updateAccountToBackup(mAccount);

        onNewDataAvailable(null);

        Intent intent = new Intent();
        intent.setAction("ReloadData");
        // Tells the caller to reload its data.
        setResultInfo(intent, RESULT_OK);
    }

    private void setAccountInfo(Account account, boolean refreshBill) {

        // Only type 3 gets bill-cycle setup; other types need nothing here.
        switch (account.getType()) {

            case 3:
                getCardInfo(account, refreshBill);
                break;
            default:
                break;
        }
    }

    private void getCardInfo(final Account account, boolean refreshBill) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Saved bill day is keyed per card by name and PAN; -1 means none saved. A saved day is
        // applied silently unless refreshBill forces the picker.
        final String billDayKey = account.getName() + "-" + account.getPan();
        int billDatePref = sp.getInt(billDayKey, -1);
        if (billDatePref != -1 && !refreshBill) {
            account.setBillCycleDay(billDatePref);
        } else {
            billCycleDate = billDatePref;

            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(2130968673);
            // Without a saved day, guess from the latest "Bills" statement, else fall back to day
            // 1.
            if (billCycleDate == -1) {
                ArrayList<ShortSms> statements = account.getSmsMap().get("Bills");
                if (statements != null && statements.size() > 0) {

                    ShortSms statement = statements.get(0);
                    if (statement != null) {
                        Date statementDate = statement.getDate();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(statementDate);
                        // The cycle is taken to start the day before the statement: a statement on
                        // the 15th gives 14, one on the 1st gives the previous month's last day
                        // (30 or 31).
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        billCycleDate = cal.get(Calendar.DAY_OF_MONTH);
                        dialog.findViewById(R.id.confirm_billcycle_layout).setVisibility(View.VISIBLE);
                    }
                } else {
                    billCycleDate = 1;
                }
            }

            CalendarView cv = (CalendarView) dialog.findViewById(R.id.account_billcycle_calendarview);

            // The picker is pinned to a single 31-day December, so only the day number matters and
            // every day from 1 to 31 can be chosen.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, Calendar.DECEMBER);
            cal.set(Calendar.YEAR, 2014);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cv.setMinDate(cal.getTime().getTime());

            cal.set(Calendar.DAY_OF_MONTH, 31);
            cv.setMaxDate(cal.getTime().getTime());

            cv.setShowMonthName(false);
            cv.setShowWeekHeader(false);
            // Preselects the saved, guessed or default day.
            cal.set(Calendar.DAY_OF_MONTH, billCycleDate);
            cv.setDate(cal.getTime().getTime());

            cv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SpendViewActivity.this);
                    // The pick is stored even when unchanged; everything below runs only when the
                    // day actually changes.
                    sp.edit().putInt(billDayKey, dayOfMonth).apply();

                    if (billCycleDate != dayOfMonth) {
                        billCycleDate = dayOfMonth;
                        mAccount.setBillCycleDay(billCycleDate);

                        // Keeps list section headers in step with the new cycle day.
                        if (mTxnAdapter != null)
                            mTxnAdapter.setHeaderDayOfMonth(billCycleDate);

                        if (mSettingsDialog != null && mSettingsDialog.isShowing() && mBillCycleDescTV != null) {
                            mBillCycleDescTV.setText(getString(2131296344,
                                    Util.DateTimeUtil.getDayNumberWithSuffix(mAccount.getBillCycleDay())));
                        }
                        Intent intent = new Intent();
                        intent.setAction("ReloadData");

                        // Tells the caller to reload, since cycle boundaries changed.
                        setResultInfo(intent, RESULT_OK);

                        Calendar todayCal = Calendar.getInstance();
                        todayCal.setTimeInMillis(System.currentTimeMillis());
                        Util.DateTimeUtil.setTimeToBeginningOfDay(todayCal);

                        Calendar startCal = Calendar.getInstance();
                        startCal.setTimeInMillis(selectedMonth);

                        // Time of day comes from selectedMonth. A day past the month's end rolls
                        // into the next month, as Calendar is lenient by default.
                        startCal.set(Calendar.DAY_OF_MONTH, mAccount.getBillCycleDay());

                        if (todayCal.compareTo(startCal) < 0) {
                            // bill cycle day is greater than today in month. reduce a month
                            startCal.add(Calendar.MONTH, -1);
                        }

                        // End is one day before the same day next month, at end of day: start on
                        // the 15th of one month gives an end on the 14th of the next,
                        // 23:59:59.999.
                        Calendar endCal = Calendar.getInstance();
                        endCal.setTime(startCal.getTime());
                        endCal.add(Calendar.DAY_OF_MONTH, -1);
                        endCal.add(Calendar.MONTH, 1);
                        Util.DateTimeUtil.setTimeToEndofDay(endCal);

                        // The doubled quote is a literal apostrophe, giving labels like "15'Mar -
                        // 14'Apr"; "now" replaces the end while the cycle is still running.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd''MMM");
                        if (todayCal.compareTo(endCal) < 0) {
                            mAccount.setCycleMonth(selectedMonth, (sdf.format(startCal.getTime()) + " - " + "now"));
                        } else {
                            mAccount.setCycleMonth(selectedMonth, (sdf.format(startCal.getTime()) + " - " + sdf.format(endCal.getTime())));
                        }
                        setupAccount(false);
                        readData();
                    }

                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "------- onStop------- ");
        super.onStop();
        // A non-null index title is taken as the sign that an index action was started, so only
        // then is it ended and the client disconnected.
        if (mAppIndexTitle != null) {

            // Built only for the log line below.
            Uri APP_URI = BASE_APP_URI.buildUpon().
                    appendPath(String.valueOf(mAccount.getUuid())).build();

            Log.d(TAG, "-------- Stopping AppIndex Action for: " + mAppIndexTitle + " Path: " + APP_URI);

            // The action must be ended before the client is disconnected.
            AppIndex.AppIndexApi.end(mClient, getAppIndexAction());

            mClient.disconnect();
        }
    }

    /**
     * Rewrites each entry in place as a percentage of totalSpend, keeping the true share in
     * actualVal and flooring the drawn value at 5 so tiny slices stay visible. Example: 20 of 1000
     * gives actual 2, drawn 5. A zero total yields infinite or NaN values, since float division
     * does not throw.
     */
    private ArrayList<Entry> normalizeEntryValues(ArrayList<Entry> entries, Float totalSpend) {

        for (Entry entry : entries) {

            float actual = (entry.getVal() / totalSpend) * 100;
            entry.setActualVal(actual);
            entry.setVal(actual < 5 ? 5 : actual);
        }
        return entries;
    }

    private void addIntoPager(View view, Constants.ViewType type) {

        int position = getPreferenceOffset(type, mAccount.getType());

        Log.d(TAG, "position : " + position + " type : " + type);

        // Each view goes in once, and types with no slot (-1) are never shown.
        if (mViews.contains(view) || position == -1) {
            return;
        }

        // If the list is too short to reach the slot, append; otherwise insert at the slot.
        // Example: size 1, slot 3 appends at index 1; size 3, slot 2 inserts at 2.
        mViews.add(mViews.size() <= position - 1 ? mViews.size() : position, view);

        if (mSpendPager.getAdapter() != null) {
            mSpendPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns the pager slot for a view type, or -1 to hide it. Branches are tried in order, so a
     * filter type of 1, 2 or 3 overrides the account-type layouts, and the month graph is always
     * hidden while date filters are on.
     */
    private int getPreferenceOffset(Constants.ViewType type, int accountType) {

        int position = -1;

        if (type == Constants.ViewType.MONTH_GRAPH && mIsDateFiltersOn) {
            return position;
        } else if (mFilterType == 1
                || mFilterType == 2
                || mFilterType == 3) {

            if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 1;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 2;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 3;
            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;
            }

        } else if (accountType == 0 && mMonthSelection) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 1;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.WEEK_GRAPH) {

                position = 3;
            }

        } else if (accountType == 0 && !mMonthSelection) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 1;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 3;
            }
        } else if (accountType == 1
                || accountType == 3
                || accountType == 7
                || accountType == 17
                || accountType == 18) {

            if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 3;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 4;
            }

        } else if (accountType == 2
                || accountType == 4
                || accountType == 5
                || accountType == 6) {

            if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;

            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.CATEGORY_CHART) {

                position = 3;

            } else if (type == Constants.ViewType.MERCHANT_GRAPH) {

                position = 4;
            }

        } else if (mTypeValue == 3
                || mTypeValue == 15
                || accountType == 8
                || accountType == 11
                || accountType == 12
                || accountType == 9) {

            if (type == Constants.ViewType.MONTH_GRAPH) {

                position = 2;

            } else if (type == Constants.ViewType.ACCOUNT_TOTAL) {

                position = 0;

            } else if (type == Constants.ViewType.ACCOUNT_INFO) {

                position = 1;
            }

        }

        return position;
    }

    private void AnimateShadowOnScroll(View statusBar, float value) {
        // Only writes when the value differs.
        if (statusBar.getAlpha() != value) {
            statusBar.setAlpha(value);
        }
    }

    /**
     * Month name alone for the current year, with the year appended otherwise or when
     * forceYearDesc is set.
     */
    private String getDisplayDate(long timeInMillis, int style, boolean forceYearDesc) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        if (!forceYearDesc && (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))) {
            return (cal.getDisplayName(Calendar.MONTH, style, Locale.getDefault()));
        }

        return (cal.getDisplayName(Calendar.MONTH, style, Locale.getDefault()) +
                " " + cal.get(Calendar.YEAR));
    }

    /**
     * Same three filter types that get their own layout in getPreferenceOffset.
     */
    private boolean isFiltered() {
        return mFilterType == 1
                || mFilterType == 2
                || mFilterType == 3;
    }

    /**
     * Shared with the picker listener; holds the day currently shown or chosen.
     */
    int billCycleDate;

    private boolean mMonthSelection;
    private long selectedMonth;
    private int mTypeValue;

    private String mTitle;
    private int mColor;

    /**
     * Offers a call and/or an SMS balance request, depending on which contacts exist for this
     * account type.
     */
    private void showAccountBalanceUpdateDialog() {

        if (isFinishing()) {
            return;
        }

        // Cleared first so the dialog is offered once.
        mShowAccountBalanceUpdateDialog = false;

        View accountBalanceDialog = LayoutInflater.from(this).inflate(2130968603, null);
        TextView title = (TextView) accountBalanceDialog.findViewById(R.id.account_summary_dialog_title);
        title.setText("Balance for " + mTitle);
        title.setBackgroundColor(mColor);

        final View callRefreshLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_call_layout);
        final View smsRefreshLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_layout);
        final View balanceRefreshDivider = accountBalanceDialog.findViewById(R.id.account_summary_refresh_divider);

        TextView callDescTV = (TextView) accountBalanceDialog.findViewById(R.id.call_layout_desc);
        TextView smsHintTV = (TextView) accountBalanceDialog.findViewById(R.id.sms_layout_hint);

        final View smsRefreshDetailLayout = accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_detail_layout);
        final EditText lastFourDigETT = (EditText) accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_edittext);
        final TextInputLayout smsDigTextInputLayout = (TextInputLayout) accountBalanceDialog.findViewById(R.id.account_summary_refresh_sms_digits_textinputlayout);
        final Button sendSmsButton = (Button) accountBalanceDialog.findViewById(R.id.account_summary_sms_send_btn);

        final AlertDialog dialog = new AlertDialog.Builder(SpendViewActivity.this, 2131427395).setView(accountBalanceDialog).create();
        dialog.show();

        AccountMiscInfo.GetBalanceInfo getBalanceInfo = mAccountMiscInfo.getGetBalanceInfo(mAccount.getType());

        AccountMiscInfo.BalanceContactInfo phoneContactInfo = null;
        if (getBalanceInfo != null) {
            phoneContactInfo = getBalanceInfo.getBalanceContactInfo(1);
        }

        final AccountMiscInfo.BalanceContactInfo info = getBalanceInfo != null ? getBalanceInfo.getBalanceContactInfo(0) : null;
        final String s = info != null ? info.getContactSmsFormat() : null;
        final boolean hasLinkedAcc = mLinkedAccounts != null && mLinkedAccounts.size() > 0;

        final View.OnClickListener smsLayoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the stored format unchanged; attached only when it has no "XXXX"
                // placeholder.
                Util.launchSmsIntent(info.getPrimaryContact(), s.trim(), SpendViewActivity.this);
                dialog.dismiss();
            }
        };

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String number = lastFourDigETT.getText().toString();
                // Empty input sends nothing and leaves the dialog open.
                if (TextUtils.isEmpty(number)) {
                    return;
                }

                // The typed digits replace the placeholder, and are remembered per account for
                // prefilling next time.
                String newFormat = s.replace("XXXX", number);

                String SPKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                mSp.edit().putString(SPKey, number).apply();
                Util.launchSmsIntent(info.getPrimaryContact(), newFormat.trim(), SpendViewActivity.this);
                dialog.dismiss();
            }
        });

        // The divider appears only when both call and SMS options are shown.
        balanceRefreshDivider.setVisibility(phoneContactInfo != null && info != null ? View.VISIBLE : View.GONE);

        if (phoneContactInfo != null) {

            final AccountMiscInfo.BalanceContactInfo info1 = phoneContactInfo;

            callDescTV.setText(getString(2131296469, phoneContactInfo.getPrimaryContact()));
            callRefreshLayout.setVisibility(View.VISIBLE);
            callRefreshLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "tel:" + info1.getPrimaryContact();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    // Dialing is skipped when no app can handle the tel: intent; the dialog still
                    // closes and the stat is still sent.
                    if (getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    }
                    dialog.dismiss();
                    WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 1L);
                }
            });

        }

        if (info != null) {

            smsHintTV.setText("SMS To " + info.getPrimaryContact());
            smsRefreshLayout.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(s) && s.contains("XXXX")) {

                smsRefreshDetailLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(info.getBalRefreshText())) {
                    smsDigTextInputLayout.setHint(info.getBalRefreshText());
                }

                String SPKey = "Pref-AccountPreferredLastDigits-" + mAccount.getName() + "-" + mAccount.getPan();
                String preferredLastDigits = mSp.getString(SPKey, null);

                if (!TextUtils.isEmpty(s) && s.contains("XXXX")) {

                    // Prefill prefers digits the user entered before, else the account's own PAN;
                    // only types 3 and 2 are prefilled here.
                    if (mAccount.getType() == 3 || mAccount.getType() == 2) {

                        if (preferredLastDigits != null) {
                            lastFourDigETT.setText(preferredLastDigits);
                        } else {
                            lastFourDigETT.setText(mAccount.getPan());
                        }
                        lastFourDigETT.setSelection(lastFourDigETT.length());
                    }

                } else if (hasLinkedAcc) {
                    if (preferredLastDigits != null) {
                        lastFourDigETT.setText(preferredLastDigits);
                    } else {
                        Account account = getFirstDebitCardAccount(mLinkedAccounts);
                        if (account != null)
                            lastFourDigETT.setText(account.getPan());
                    }
                    lastFourDigETT.setSelection(lastFourDigETT.length());
                }

            } else {
                smsRefreshLayout.setOnClickListener(smsLayoutClickListener);
            }
        }
    }


    /**
     * Prefers the first type-1 account, else the first in the list. A non-null list must be
     * non-empty, since the fallback reads index 0.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> accounts) {

        if (accounts != null) {
            for (Account account : accounts) {
                if (account.getType() == 1) {
                    return account;
                }
            }
            return accounts.get(0);
        }
        return null;
    }

    /**
     * True when at least one other account remains after refinement.
     */
    private boolean hasAccountToMerge() {

        ArrayList<Account> accounts = WalnutApp.getInstance().getAccounts();
        accounts = getRefinedAccounts(accounts, mAccount, false);
        return accounts != null && !accounts.isEmpty();
    }
}
