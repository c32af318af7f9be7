/*
 * Loads accounts on a background thread through getAccounts, adds each one's spend total for the
 * current month (or, for type 3, its billing cycle), and hands the sorted list to the RecyclerView
 * adapter on the main thread. A row tap goes through accountClick to TxnListActivity with that
 * period's bounds. An OK result from there, or from the settings screen, reloads the list and is
 * passed on to this activity's own caller. When the lock type is 1, refreshing or unlocking a
 * balance first needs verification: the account is parked in mRefreshBalAcc, verification runs
 * under request 4506, and a local security broadcast later opens the balance dialog.
 * mAccountUpdateBalanceShown keeps only one balance dialog open at a time, and the receiver and Rx
 * subscriptions live from onCreate until onDestroy.
 */
package com.evdevio.walnut.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.AccountAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.components.Lock;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the user's accounts with this month's spends and their balances. A tap opens the
 * account's transactions; the balance can be refreshed by call or SMS to the bank.
 */
public class AllAccountsActivity extends AppCompatActivity {

    /**
     * Also serves as the analytics screen name sent in onCreate.
     */
    private static final String TAG = AllAccountsActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private RecyclerView mList;
    private DBHelper mDBHelper;

    /**
     * Backing list shared with the adapter; it is only cleared and refilled on the main thread, in
     * getAccounts' subscriber, so the adapter never sees a half-built list.
     */
    private ArrayList<Account> mAccounts;
    private AccountAdapterRecycler mAccountsAdapter;

    /**
     * Moves to 1 when a load starts, to 2 once the background read has returned, and back to 0 if
     * the load fails.
     */
    private int mAccountsFetched = 0;
    /**
     * The launch action, kept across recreation through onSaveInstanceState; the value
     * ExcludeCreditCard drops type 3 accounts from the list.
     */
    private String mAction;

    /**
     * Holds the account-loading subscription so onDestroy can cancel it and keep a late result
     * from reaching a destroyed screen.
     */
    private CompositeDisposable mDisposable;

    /**
     * Every getAccounts call resets these to the current month's bounds; accountClick reads them
     * for non-card rows, and the month start also keys each account's stored total.
     */
    private Calendar startOfMonth;
    private Calendar endOfMonth;
    private SharedPreferences sp;

    /**
     * Row clicks; accountClick ignores any view whose tag is not an AccountHolder.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            accountClick(v);
        }
    };

    /**
     * True while a balance dialog is open; it is set before showing and cleared by the dialog's
     * dismiss listener, so repeated taps cannot stack dialogs.
     */
    private boolean mAccountUpdateBalanceShown = false;
    /**
     * The account whose balance refresh is waiting on lock verification; the security broadcast
     * opens its dialog, and showAccountBalanceUpdateDialog clears it so the dialog opens only
     * once.
     */
    private Account mRefreshBalAcc = null;
    private View.OnClickListener mRefreshBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Refresh taps carry the Account itself as the view tag, unlike row taps, which carry
            // an AccountHolder.
            Account account = (Account) v.getTag();

            if (mAccountUpdateBalanceShown
                    || account == null) {
                return;
            }
            // Under lock type 1 the dialog needs verification state 2. State 3 marks a
            // verification already launched, so a second tap while it runs only replaces the
            // parked account and does not start another verify screen.
            if(Lock.getLockType(AllAccountsActivity.this, sp) == 1) {
                if(Lock.getInstance(AllAccountsActivity.this).getLockVerified() != 2) {
                    if(Lock.getInstance(AllAccountsActivity.this).getLockVerified() != 3) {
                        Lock.getInstance(AllAccountsActivity.this).setLockVerified(3);
                        startActivityForResult(Lock.getVerifySecuritySetupIntent(AllAccountsActivity.this, getString(R.string.verify_to_update_balance)),
                                4506);
                    }
                    mRefreshBalAcc = account;
                    return;
                }
            }
            // Either there is no lock or verification is done, so the dialog opens straight away.
            mAccountUpdateBalanceShown = true;
            showAccountBalanceUpdateDialog(account);
        }
    };

    /**
     * Unlocking a hidden balance opens the row's transactions once verified; the view passed on
     * must carry an AccountHolder tag for accountClick to act on it.
     */
    private View.OnClickListener mUnlockBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Lock.getLockType(AllAccountsActivity.this, sp) == 1) {
                // Unlike the refresh path, a tap while verification is pending (state 3) skips
                // this block and falls through to accountClick.
                if((Lock.getInstance(AllAccountsActivity.this).getLockVerified() != 2)
                                && (Lock.getInstance(AllAccountsActivity.this).getLockVerified() != 3)) {
                    Lock.getInstance(AllAccountsActivity.this)
                            .setLockVerified(3);
                    startActivityForResult(Lock.getVerifySecuritySetupIntent(
                            AllAccountsActivity.this,
                            getString(R.string.verify_to_update_balance)),
                            4506);
                    return;
                }
                accountClick(v);
            } else {
                accountClick(v);
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver only fires while the
     * activity exists.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Reacts to local broadcasts about the app lock and balance hiding; LocalBroadcastManager
     * delivers them on the main thread, so the adapter can be touched directly.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());

            // The forced variant updates balance visibility and opens any parked refresh dialog
            // without checking the lock type or verification state.
            if("walnut.app.WALNUT_SECURITY_CHANGED_FORCE".equals(intent.getAction())){
                mList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The isFinishing check keeps the delayed update from touching the adapter
                        // once the activity is closing.
                        if (!isFinishing()) {
                            mAccountsAdapter.updateHideBalance();
                            mAccountsAdapter.notifyDataSetChanged();
                        }
                    }
                }, 500);
                if(mRefreshBalAcc != null) {
                    mAccountUpdateBalanceShown = true;
                    showAccountBalanceUpdateDialog(mRefreshBalAcc);
                }
            } else if("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())){
                // The plain variant acts only under lock type 1, and it opens the parked dialog
                // only once verification has reached state 2.
                if (Lock.getLockType(context, sp) == 1) {
                    // Update the balance visibility after a short delay.
                    mList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                mAccountsAdapter.updateHideBalance();
                                mAccountsAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 500);
                    if(mRefreshBalAcc != null
                            && Lock.getInstance(context).getLockVerified() == 2) {
                        mAccountUpdateBalanceShown = true;
                        showAccountBalanceUpdateDialog(mRefreshBalAcc);
                    }
                }
            } else if("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())){
                // A missing extra counts as hiding the balance.
                boolean hideBalance = intent.getBooleanExtra("HideBalance", true);

                mAccountsAdapter.forceHideBalance(hideBalance);
                mAccountsAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * The action "ExcludeCreditCard" leaves cards out, for the home screen whose cards have a
     * list of their own.
     */
    public static Intent launchIntent(Context context, String action) {
        Intent intent = new Intent(context, AllAccountsActivity.class);
        // onCreate reads this action back into mAction on first creation.
        intent.setAction(action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_accounts);

        // setStatusBarColor exists only from API 21, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_dark));
        }
        // A fresh start takes the action from the launch intent; a recreated activity takes the
        // copy saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            mAction = getIntent().getAction();
        } else {
            mAction = savedInstanceState.getString("Action");
        }
        mToolbar = (Toolbar) findViewById(R.id.all_cal_account_activity_tb);
        mToolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView) mToolbar.findViewById(R.id.title);
        title.setText("All Accounts");

        mToolbar.findViewById(R.id.avatar).setVisibility(View.GONE);
        mToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg_dark));

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        mList = (RecyclerView) findViewById(R.id.list);

        // The adapter wraps this same list object, so getAccounts refills it in place rather than
        // replacing it.
        mAccounts = new ArrayList<>();
        mAccountsAdapter = new AccountAdapterRecycler(this, mAccounts, mItemClickListener);
        mAccountsAdapter.setOnRefreshBalanceClickListener(mRefreshBalanceClickListener);
        mAccountsAdapter.setUnlockBalanceClickListener(mUnlockBalanceClickListener);
        mList.setAdapter(mAccountsAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mDisposable = new CompositeDisposable();

        // Both calendars and the preferences must exist before getAccounts runs, because its
        // background work reads all three.
        startOfMonth = Calendar.getInstance();
        endOfMonth = Calendar.getInstance();
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        getAccounts();


        // Registered only after the adapter exists, since every broadcast branch touches it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED_FORCE");
        intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
        intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, intentFilter);
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the launch action, so a recreated activity still knows whether to exclude cards.
        outState.putString("Action", mAction);
    }

    /**
     * Reads the accounts the home screen lists, with this month's (or, for cards, this cycle's)
     * total, most recently updated balance first.
     */
    private void getAccounts() {
        // Recomputed on every load; accountClick later reads these same fields for the transaction
        // list's bounds.
        Util.DateTimeUtil.setTimeToBeginningOfMonth(startOfMonth);
        Util.DateTimeUtil.setTimeToEndOfMonth(endOfMonth);
        // TextUtils.equals accepts a null action, which simply keeps cards in the list.
        final boolean excludeCreditCard = TextUtils.equals(mAction, "ExcludeCreditCard");

        mAccountsFetched = 1;

        // readAccounts and all per-account totals run on a new thread (subscribeOn); only the
        // subscriber runs on the main thread (observeOn). The map changes the Account objects
        // themselves, setting totals and cycle data, before they reach the UI.
        mDisposable.add(Observable.fromCallable(() -> WalnutApp.getInstance().readAccounts())
                .map(accounts ->
                {
                    mAccountsFetched = 2;
                    ArrayList<Account> accList = new ArrayList<>();
                    for (Account account : accounts) {
                        double total;
                        // Types with no case here fall through the switch, are never added, and so
                        // are never shown.
                        switch (account.getType()) {
                            case 1:
                            case 2:
                            case 4:
                                // Types 1, 2 and 4 get the calendar month's total and a
                                // getATMWithdrawalCount count over the same month, both keyed by
                                // the month start.
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                account.setTxnCount(startOfMonth.getTimeInMillis(),
                                        mDBHelper.getATMWithdrawalCount(new int[]{account.get_id()}, startOfMonth.getTime(), endOfMonth.getTime()));
                                accList.add(account);
                                break;

                            // Type 3 is the card type the exclude action removes; its total spans
                            // the billing cycle that holds today rather than the calendar month.
                            case 3: {
                                if (excludeCreditCard) {
                                    break;
                                }
                                // The cycle day is read from preferences under the account's name
                                // and pan joined by a dash. With nothing saved it is 1, which
                                // makes the cycle the same as the calendar month.
                                String projKey = account.getName() + "-" + account.getPan();
                                account.setBillCycleDay(sp.getInt(projKey, 1));

                                Calendar today = Calendar.getInstance();
                                Util.DateTimeUtil.setTimeToBeginningOfDay(today);

                                // The cycle that holds today: from the cycle day on, up to the day
                                // before it a month later.
                                Calendar c = Calendar.getInstance();
                                // Example: with cycle day 15 and today 10 March, c starts at 15
                                // March, which is after today, so it steps back to 15 February; e
                                // then becomes 14 March at the end of the day.
                                c.setTime(startOfMonth.getTime());
                                c.set(Calendar.DATE, account.getBillCycleDay());
                                if (today.compareTo(c) < 0) {
                                    c.add(Calendar.MONTH, -1);
                                }
                                Calendar e = Calendar.getInstance();
                                e.setTime(c.getTime());
                                e.add(Calendar.MONTH, 1);
                                e.add(Calendar.DATE, -1);
                                Util.DateTimeUtil.setTimeToEndofDay(e);
                                // The doubled quote in the pattern prints a literal apostrophe, as
                                // in 15'Feb. While today is still before the cycle's end the label
                                // ends in now (15'Feb - now); otherwise both ends are shown.
                                SimpleDateFormat formatter = new SimpleDateFormat("dd''MMM");
                                if (today.compareTo(e) < 0) {
                                    account.setCycleMonth(startOfMonth.getTimeInMillis(), formatter.format(c.getTime()) + " - now");
                                } else {
                                    account.setCycleMonth(startOfMonth.getTimeInMillis(), formatter.format(c.getTime()) + " - " + formatter.format(e.getTime()));
                                }
                                // The cycle total is still stored under the month-start key, like
                                // every other type's total.
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, c.getTime(), e.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                accList.add(account);
                                break;
                            }

                            // Type 13 gets only the calendar month's total, without the count that
                            // types 1, 2 and 4 get.
                            case 13:
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime());
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                accList.add(account);
                                break;

                            case 7:
                            case 11:
                            case 12:
                            case 17:
                            case 18:
                                // These types use the overload with a trailing true, over the
                                // calendar month.
                                total = mDBHelper.getTransactionsTotal(new int[]{account.get_id()}, null, startOfMonth.getTime(), endOfMonth.getTime(), true);
                                account.setTotal(startOfMonth.getTimeInMillis(), total);
                                accList.add(account);
                                break;
                        }
                    }

                    // Sorting also happens on the background thread, before the list reaches the
                    // adapter.
                    sortListByUpdatedBalanceDate(accList);
                    return accList;
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe((accounts) -> {

                            // The list is cleared and refilled in place on the main thread, so the
                            // adapter's reference stays valid.
                            mAccounts.clear();
                            mAccounts.addAll(accounts);

                            mAccountsAdapter.notifyDataSetChanged();
                        },
                        error -> {
                            // A failure leaves the previous list on screen and resets the load
                            // marker.
                            mAccountsFetched = 0;
                            error.printStackTrace();
                        }));
    }

    /**
     * Orders accounts by last balance sync, newest first; an account without balance info or a
     * sync date counts as 0 and sinks to the end. Example: sync times 100, none and 300 become
     * 300, 100, none. Collections.sort is stable, so equal times keep readAccounts' order.
     */
    private void sortListByUpdatedBalanceDate(ArrayList<Account> accountsList) {
        Collections.sort(accountsList, (o1, o2) ->
        {
            long o1updatedDate = 0, o2updatedDate = 0;
            if (o1.getBalanceInfo() != null && o1.getBalanceInfo().getBalSyncDate() != null) {
                o1updatedDate = o1.getBalanceInfo().getBalSyncDate().getTime();
            }
            if (o2.getBalanceInfo() != null && o2.getBalanceInfo().getBalSyncDate() != null) {
                o2updatedDate = o2.getBalanceInfo().getBalSyncDate().getTime();
            }

            if (o1updatedDate != o2updatedDate) {
                return o1updatedDate > o2updatedDate ? -1 : 1;
            }

            return 0;
        });
    }

    /**
     * Opens TxnListActivity for the tapped row, over the loaded month or, for type 3, over its
     * billing cycle. It uses request 4448, so an OK from that screen reloads this list.
     */
    private void accountClick(View view) {
        // The instanceof test also rejects a null tag; a view not tagged with an AccountHolder
        // does nothing.
        if (view.getTag() != null && view.getTag() instanceof AccountAdapterRecycler.AccountHolder) {
            AccountAdapterRecycler.AccountHolder holder = (AccountAdapterRecycler.AccountHolder) view.getTag();
            Account account = holder.account;

            long startTime = startOfMonth.getTimeInMillis();
            long endTime = endOfMonth.getTimeInMillis();
            // Non-card rows are labelled with the short English name of the loaded month, such as
            // Mar.
            String cycleInterval = endOfMonth.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

            // The cycle is worked out again from today's date, using the cycle day that
            // getAccounts set on the account; every listed type 3 account went through that step.
            if (account.getType() == 3) {

                Calendar c = Calendar.getInstance();
                Calendar e = Calendar.getInstance();

                // Before the cycle day, the cycle started last month. Example with cycle day 20:
                // on 5 April it runs from 20 March to 19 April, labelled 20 Mar - 19 Apr; on 25
                // April it runs from 20 April to 19 May.
                if(e.get(Calendar.DAY_OF_MONTH)<account.getBillCycleDay()){
                    e.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                    e.add(Calendar.DATE, -1);
                    c.add(Calendar.MONTH, -1);
                    c.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                } else {
                    e.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                    e.add(Calendar.MONTH, 1);
                    e.add(Calendar.DATE, -1);
                    c.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                }
                // Widens both ends to whole days, so transactions on the first and last days are
                // included.
                Util.DateTimeUtil.setTimeToBeginningOfDay(c);
                Util.DateTimeUtil.setTimeToEndofDay(e);
                startTime = c.getTimeInMillis();
                endTime = e.getTimeInMillis();
                cycleInterval = c.get(Calendar.DAY_OF_MONTH) + " " + c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH)
                        + " - " + e.get(Calendar.DAY_OF_MONTH) + " " + e.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);

            }

            String displayName = account.getDisplayFullName();

            Intent intent = TxnListActivity.launchIntent(this, account.get_id(), startTime, endTime, displayName, cycleInterval);
            startActivityForResult(intent, 4448);

        }
    }

    /**
     * Builds and shows the balance dialog for one account, offering a dial action, a bank SMS, or
     * both. An SMS template containing XXXX is filled with card digits the user types.
     */
    private void showAccountBalanceUpdateDialog(final Account account) {
        if (isFinishing()) {
            return;
        }
        // Clearing the parked account means a later security broadcast opens no second dialog for
        // it.
        mRefreshBalAcc = null;

        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View v = dialogInflater.inflate(R.layout.dialog_account_balance_update, null);

        TextView header = v.findViewById(R.id.header);
        // The display pan is appended unless it is empty or reads unknown in any letter case.
        header.setText("Balance for " + account.getDisplayName() + ((!TextUtils.isEmpty(account.getDisplayPan()) && !"unknown".equalsIgnoreCase(account.getDisplayPan())) ? " - " + account.getDisplayPan() : ""));
        header.setBackgroundColor(WalnutResourceFactory.getAccountColor(AllAccountsActivity.this, account));

        final AccountMiscInfo miscInfo = account.getMiscInfo();
        // Accounts linked to this one; a non-empty result is the only case in which
        // getFirstDebitCardAccount gets called.
        ArrayList<Account> sibilings = mDBHelper.getLinkedAccounts(account.get_id());

        View call = v.findViewById(R.id.action_view);
        View sms = v.findViewById(R.id.action_sms);
        View actionLayout = v.findViewById(R.id.au_action_layout);
        TextView callLabel = (TextView) v.findViewById(R.id.text1);
        TextView smsLabel = (TextView) v.findViewById(R.id.sms_send_number_tv);
        View lastCardDigitLL = v.findViewById(R.id.last_card_digits_ll);
        EditText lastCardDigitET = (EditText) v.findViewById(R.id.last_card_digit_et);
        TextInputLayout smsHint = (TextInputLayout) v.findViewById(R.id.sms_hint);
        Button btnOk = (Button) v.findViewById(R.id.btn_ok);

        AlertDialog refreshDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setView(v)
                .create();

        refreshDialog.show();
        // The listener is attached after show but still fires on any later dismissal, which frees
        // the guard for the next tap.
        refreshDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                mAccountUpdateBalanceShown = false;
            }
        });

        AccountMiscInfo.BalanceContactInfo calluserInfo = null,
                smsInfo = null;
        AccountMiscInfo.GetBalanceInfo balanceInfo;

        // The contact fetched with 1 drives the call row and the one fetched with 0 drives the SMS
        // row; with no balance info, neither row is set up.
        balanceInfo = miscInfo.getGetBalanceInfo(account.getType());

        if (balanceInfo != null){
            calluserInfo = balanceInfo.getBalanceContactInfo(1);
            smsInfo = balanceInfo.getBalanceContactInfo(0);
        }

        String smsFormat = null;
        if (smsInfo != null){
            smsFormat = smsInfo.getContactSmsFormat();
        }

        boolean isSiblingExist = sibilings != null && sibilings.size() > 0;

        // Set Click Listeners and show calls, sms as required.
        actionLayout.setVisibility(calluserInfo != null && smsInfo != null ? View.VISIBLE : View.GONE);

        if (calluserInfo != null) {
            callLabel.setText(getString(R.string.call_number, calluserInfo.getPrimaryContact()));

            call.setVisibility(View.VISIBLE);
            call.setTag(calluserInfo.getPrimaryContact());
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number comes from the view's tag, set just above.
                    String uri = "tel:" + v.getTag();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    // Only start the dialer if something can handle it
                    if (getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                    }
                    // The dialog closes and the stat is sent even when no dialer resolved.
                    refreshDialog.dismiss();
                    WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedByCall", 1L);
                }
            });
        }

        if (smsInfo != null) {

            smsLabel.setText("SMS To " + smsInfo.getPrimaryContact());
            sms.setVisibility(View.VISIBLE);

            // Effectively final copies, so the click listeners below can capture them.
            AccountMiscInfo.BalanceContactInfo finalSmsInfo = smsInfo;
            String finalSmsFormat = smsFormat;

            // With an XXXX template the user types card digits and sends through the OK button; in
            // this case the SMS row gets no click listener of its own.
            if (!TextUtils.isEmpty(smsFormat)
                    && smsFormat.contains("XXXX")) {
            if (!TextUtils.isEmpty(smsInfo.getBalRefreshText())) {
                smsHint.setHint(smsInfo.getBalRefreshText());
            }

            lastCardDigitLL.setVisibility(View.VISIBLE);

            // Must match the key built in the OK handler, which saves what the user typed, so the
            // field can be prefilled with the last digits used for this account.
            String accountPreferredLastDigitsKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();
            String preferredLastDigits = sp.getString(accountPreferredLastDigitsKey, null);

                if (!TextUtils.isEmpty(smsFormat)
                         && smsFormat.contains("XXXX")) {

                    // Only types 3 and 2 are prefilled: with the saved digits when present,
                    // otherwise with the account's pan.
                    if ((account.getType() == 3)
                            || (account.getType() == 2)) {


                        if (preferredLastDigits != null) {
                            lastCardDigitET.setText(preferredLastDigits);
                        } else {
                            lastCardDigitET.setText(account.getPan());
                        }
                        // Puts the cursor after the prefilled text.
                        lastCardDigitET.setSelection(lastCardDigitET.length());
                    }

                } else if (isSiblingExist) {
                    if (preferredLastDigits != null) {
                        lastCardDigitET.setText(preferredLastDigits);
                    } else {
                        Account debitcardAcc = getFirstDebitCardAccount(sibilings);
                        if (debitcardAcc != null) {
                            lastCardDigitET.setText(debitcardAcc.getPan());
                        }
                    }
                    lastCardDigitET.setSelection(lastCardDigitET.length());
                }
            } else {
                // Without an XXXX template the stored text is sent unchanged after trimming; an
                // empty template just closes the dialog.
                sms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(finalSmsFormat)) {
                            Util.launchSmsIntent(finalSmsInfo.getPrimaryContact(), finalSmsFormat.trim(), AllAccountsActivity.this);
                            WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedBySms", 1L);
                        }
                        refreshDialog.dismiss();
                    }
                });
            }

            // OK does nothing, and the dialog stays open, until both the typed digits and the
            // template are non-empty.
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String lastCardDigitsStr = lastCardDigitET.getText().toString();

                    if (!TextUtils.isEmpty(lastCardDigitsStr) && !TextUtils.isEmpty(finalSmsFormat)) {

                        // replace swaps every occurrence of XXXX. Example: BAL XXXX with digits
                        // 1234 gives BAL 1234.
                        String smsText = finalSmsFormat.replace("XXXX", lastCardDigitsStr);
                        String accountPreferredLastDigitsKey = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();

                        // Saving the digits makes the next dialog for this account start with
                        // them.
                        sp.edit().putString(accountPreferredLastDigitsKey, lastCardDigitsStr).apply();

                        Util.launchSmsIntent(finalSmsInfo.getPrimaryContact(), smsText.trim(), AllAccountsActivity.this);
                        WalnutApp.getInstance().sendAppStatsHit("AccountBalanceRefreshed", "RefreshedBySms", 1L);
                        refreshDialog.dismiss();
                    }

                }
            });
        }
    }

    /**
     * Returns the first linked account of type 1, otherwise the first linked account of any type,
     * and null only for a null list. Its one caller passes a non-empty list, so get(0) always has
     * an element.
     */
    private Account getFirstDebitCardAccount(ArrayList<Account> accounts) {
        if (accounts != null) {
            for (Account account: accounts) {
                if (account.getType() == 1) {
                    return account;
                }
            }
            return accounts.get(0);
        }
        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Request 4506 is the lock verification: cancel sets state 1 and OK sets state 2,
            // after which the adapter drops its forced hiding and redraws.
            case 4506:
                if(resultCode == RESULT_CANCELED) {
                    Lock.getInstance(AllAccountsActivity.this).setLockVerified(1);
                } else if (resultCode == RESULT_OK) {
                    Lock.getInstance(AllAccountsActivity.this).setLockVerified(2);
                }
                mAccountsAdapter.forceHideBalance(false);
                mAccountsAdapter.notifyDataSetChanged();
                break;

            // 4447 returns from settings and 4448 from the transaction list. On OK the list is
            // reloaded and OK is passed on, so this activity's own caller can refresh too.
            case 4447:
            case 4448:
                if (resultCode == RESULT_OK) {
                    getAccounts();
                    setResult(RESULT_OK);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.evdevio.walnut.app.components.Log.i(TAG, "------- onCreateOptionsMenu------- ");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_accounts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings: {
                Intent intent = new Intent(this, AppSettingsActivity.class);
                intent.setAction("SettingAccounts");
                // Started for a result, so an OK from settings reloads the accounts in
                // onActivityResult.
                startActivityForResult(intent, 4447);
                break;
            }
            case android.R.id.home:
                // The up arrow just closes the screen.
                finish();
                return true;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver and disposes the load, so neither can reach the adapter after
        // destruction.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mDisposable.dispose();
    }
}
