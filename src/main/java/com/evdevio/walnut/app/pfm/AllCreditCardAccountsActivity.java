/*
 * Shows the user's accounts in a list, loads them off the main thread into an AccountsAdapter, and
 * opens a transaction list or a balance-check dialog when a row is tapped. Balance taps go through
 * the app's PIN lock. When security is enabled and locked, a PIN prompt is started with request
 * 4506, and the tapped account is held in pendingBalanceAccount until a security-changed broadcast
 * reports the unlock. onActivityResult reloads the accounts when the settings or transaction-list
 * screens return OK, and it updates the adapter's balance visibility after the PIN prompt. A local
 * broadcast receiver is registered in onCreate and unregistered in onDestroy, and it keeps the
 * adapter's security and hide-balance flags in step with broadcasts from other screens.
 */
package com.evdevio.walnut.app.pfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.evdevio.walnut.app.adapters.AccountsAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.AccountMiscInfo;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.utility.AppUtils;
import com.google.android.gms.internal.measurement.d9_2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import accountinfo.AccountMiscInfoProvider;
import accountsbinding.ActivityAllCreditCardAccountsBinding;
import analytics.AnalyticsTracker;
import analyticsevents.AnalyticsEvent;
import callbacks.ActivityConsumer;
import dialogbinding.BalanceDialogBinding;
import logging.AppLogger;
import security.SecurityManager;
import toolbarbinding.SpendToolbarBinding;

public class AllCreditCardAccountsActivity extends AppCompatActivity {

    /**
     * Passed as the first argument of AccountsCallable in loadAccounts.
     */
    public static final int DEFAULT_INT = 0;
    /**
     * Taken from the launching intent on a fresh start and restored from the "Action" key after
     * recreation; onSaveInstanceState writes it back under the same key.
     */
    public String action;
    public CompositeDisposable disposables;
    public RecyclerView accountsRecycler;
    public SharedPreferences preferences;
    public ArrayList<Account> accounts;
    public AccountsAdapter accountsAdapter;
    public ActivityAllCreditCardAccountsBinding binding;
    public SpendToolbarBinding toolbarBinding;
    public WalnutDatabase database;
    /**
     * Plain row-tap listener given to the adapter constructor; unlike secureClickListener it opens
     * the transaction list with no PIN check.
     */
    public final View.OnClickListener txnListClickListener = view -> openAccountTxnList(this, view);
    public LocalBroadcastManager localBroadcastManager;
    /**
     * startDate and endDate are reset to the first and last moment of the current month on every
     * loadAccounts call, and they form the default range for rows that are not type 3.
     */
    public Calendar startDate;
    public Calendar endDate;
    public final WalnutReceiver walnutReceiver;
    /**
     * Set true just before a balance dialog opens; while it is true, balanceClickListener ignores
     * taps, so a second dialog cannot stack on the first.
     */
    public boolean securityPrompting = false;
    /**
     * Account whose balance was asked for while the app was locked; WalnutReceiver shows its
     * dialog after unlock, and showBalanceDialog clears it.
     */
    public Account pendingBalanceAccount = null;
    public final View.OnClickListener balanceClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // The adapter is expected to tag each clickable view with its view holder; a missing
            // tag or account makes the tap a silent no-op.
            AccountsAdapter.AccountViewHolder viewHolder = (AccountsAdapter.AccountViewHolder) view.getTag();
            if (securityPrompting || viewHolder == null || viewHolder.account == null) {
                return;
            }
            // While enabled and locked, no dialog is shown here: the account is parked and the
            // method returns, whether or not a prompt is started.
            if (SecurityManager.isSecurityEnabled(AllCreditCardAccountsActivity.this, preferences)
                    && SecurityManager.instance.isLocked()) {
                if (SecurityManager.instance.shouldPromptPin()) {
                    // State 3 marks a prompt in progress; onActivityResult later moves it to 1 on
                    // cancel or 2 on success.
                    SecurityManager.instance.setPinPromptState(3);
                    Intent intent = buildPinPromptIntent(AllCreditCardAccountsActivity.this);
                    // If no PIN intent comes back, no prompt starts, but the account is still
                    // parked below.
                    if (intent != null)
                        startActivityForResult(intent, 4506);
                }
                // Show the balance dialog once the PIN has been entered
                pendingBalanceAccount = viewHolder.account;
                return;
            }
            // Raised before the dialog is built so that a quick second tap is rejected by the
            // guard above.
            securityPrompting = true;
            showBalanceDialog(AllCreditCardAccountsActivity.this, viewHolder.account);
        }
    };

    public final View.OnClickListener secureClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            // All three conditions must hold to prompt; when locked but shouldPromptPin is false,
            // the tap falls through and opens the transaction list.
            if (SecurityManager.isSecurityEnabled(AllCreditCardAccountsActivity.this, preferences)
                    && SecurityManager.instance.isLocked() && SecurityManager.instance.shouldPromptPin()) {
                SecurityManager.instance.setPinPromptState(3);
                Intent intent = buildPinPromptIntent(AllCreditCardAccountsActivity.this);
                if (intent != null)
                    startActivityForResult(intent, 4506);
                return;
            }
            openAccountTxnList(AllCreditCardAccountsActivity.this, view);
        }
    };

    /**
     * The receiver is built here so the field can be final; it only starts listening once onCreate
     * registers it.
     */
    public AllCreditCardAccountsActivity() {
        walnutReceiver = new WalnutReceiver(this);
    }

    /**
     * Builds the PIN screen intent with the "see balance" prompt text and the three listeners that
     * handle the prompt's outcome; callers treat a null result as "no prompt".
     */
    public static Intent buildPinPromptIntent(AllCreditCardAccountsActivity activity) {
        return SecurityManager.instance.getPinIntent(activity, activity.getString(R.string.pin_to_see_balance)
                , new PinPromptListener(activity)
                , new PinResultListener(0, activity)
                , new PinCancelListener());
    }

    /**
     * Acts only when the view's tag is a view holder. By default it uses the current calendar
     * month from startDate and endDate, labelled with endDate's short month name.
     */
    public static void openAccountTxnList(AllCreditCardAccountsActivity activity, View view) {
        if (view.getTag() != null && view.getTag() instanceof AccountsAdapter.AccountViewHolder) {
            AccountsAdapter.AccountViewHolder viewHolder = (AccountsAdapter.AccountViewHolder) view.getTag();
            Account account = viewHolder.account;
            long startMillis = activity.startDate.getTimeInMillis();
            long endMillis = activity.endDate.getTimeInMillis();
            Locale defaultLocale = Locale.ENGLISH;
            String dateRange = activity.endDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, defaultLocale);
            // Credit cards show the current bill cycle instead of the calendar month
            if (account.getType() == 3) {
                // Worked example: on day 10 with bill-cycle day 15, the first branch gives a start
                // on day 15 of last month and an end on day 14 of this month; on day 20, the else
                // branch gives day 15 of this month to day 14 of next month.
                Calendar startCal = Calendar.getInstance();
                Calendar endCal = Calendar.getInstance();
                if (endCal.get(Calendar.DAY_OF_MONTH) < account.getBillCycleDay()) {
                    endCal.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                    startCal.add(Calendar.MONTH, -1);
                    startCal.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                } else {
                    endCal.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                    endCal.add(Calendar.MONTH, 1);
                    endCal.add(Calendar.DAY_OF_MONTH, -1);
                    startCal.set(Calendar.DAY_OF_MONTH, account.getBillCycleDay());
                }
                // Stretching the ends to the start and end of their days makes the boundary days
                // count in full.
                AppUtils.CalendarHelper.setToStartOfDay(startCal);
                AppUtils.CalendarHelper.setToEndOfDay(endCal);
                startMillis = startCal.getTimeInMillis();
                endMillis = endCal.getTimeInMillis();
                // Month names are always English short names, whatever the device locale, giving a
                // label such as "15 <month> - 14 <month>".
                dateRange = startCal.get(Calendar.DAY_OF_MONTH) + " " + startCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, defaultLocale) + " - " + endCal.get(Calendar.DAY_OF_MONTH) + " " + endCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, defaultLocale);
            }
            String title = account.getDisplayFullName();
            // Request 4448 lets onActivityResult reload the list when the transaction screen
            // returns RESULT_OK.
            activity.startActivityForResult(TxnListActivity.createIntent(activity, account.get_id(), startMillis, endMillis, title, dateRange), 4448);
        }
    }

    /**
     * Needs disposables, startDate and endDate to exist already, as onCreate arranges.
     * AccountsCallable runs on the scheduler given to subscribeOn, AccountsMapper transforms its
     * result, and ActivityConsumer receives the output on the main thread, while
     * AccountsErrorHandler gets any failure. The subscription goes into disposables so onDestroy
     * can cancel it.
     */
    public final void loadAccounts() {
        AppUtils.CalendarHelper.setToStartOfMonth(startDate);
        AppUtils.CalendarHelper.setToEndOfMonth(endDate);

        // Fresh lists on each load, handed to AccountsMapper.
        ArrayList accountIdList = new ArrayList<>();
        ArrayList accountTypeList = new ArrayList<>();

        disposables.add(Observable.fromCallable(new AccountsCallable(DEFAULT_INT, AllCreditCardAccountsActivity.this))
                .map(new AccountsMapper(AllCreditCardAccountsActivity.this, accountTypeList, accountIdList))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(zq.a_2.d)
                .subscribe(new ActivityConsumer(1, AllCreditCardAccountsActivity.this)
                        , new AccountsErrorHandler(0, AllCreditCardAccountsActivity.this)));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated and its two required children are looked up by hand; id is
        // updated before each lookup, so the exception at the end names whichever child was
        // missing first.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_all_credit_card_accounts, null, false);
        int id = R.id.AAAList;
        RecyclerView accountList = (RecyclerView) ViewBindings.findChildViewById(view, id);
        if (accountList != null) {
            id = R.id.spend_toolbar;
            View toolbarView = ViewBindings.findChildViewById(view, id);
            if (toolbarView != null) {
                SpendToolbarBinding spendToolbar = SpendToolbarBinding.bind(toolbarView);
                LinearLayout rootLayout = (LinearLayout) view;
                binding = new ActivityAllCreditCardAccountsBinding(rootLayout, accountList, spendToolbar);
                setContentView(rootLayout);

                // Clearing the translucent flag lets the explicit status-bar colour take effect.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().setStatusBarColor(ContextCompat.getColor(AllCreditCardAccountsActivity.this, R.color.home_layout_top));

                if (savedInstanceState == null) {
                    action = getIntent().getAction();
                } else {
                    action = savedInstanceState.getString("Action");
                }

                toolbarBinding = binding.spendToolbar;
                // Zero padding and the home background make the shared toolbar layout fit this
                // screen; the subtitle is hidden because only the title is set.
                toolbarBinding.toolbar.setPadding(0, 0, 0, 0);
                setSupportActionBar(toolbarBinding.toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarBinding.title.setText(getString(R.string.add_credit_cards));
                toolbarBinding.subtitle.setVisibility(View.GONE);
                toolbarBinding.toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_bg));

                // showBalanceDialog uses this database to fetch the other accounts.
                database = WalnutDatabase.getInstance(this);

                accountsRecycler = binding.accountList;
                accounts = new ArrayList<>();
                // The adapter is given the same list object that the activity keeps in accounts.
                accountsAdapter = new AccountsAdapter(this, accounts, txnListClickListener);
                accountsAdapter.layoutResId = R.layout.list_account_view2;
                accountsAdapter.balanceClickListener = balanceClickListener;
                accountsAdapter.secureClickListener = secureClickListener;
                accountsRecycler.setAdapter(accountsAdapter);
                accountsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

                // Must be created before loadAccounts runs below, because loadAccounts adds its
                // subscription to it.
                disposables = new CompositeDisposable();

                startDate = Calendar.getInstance();
                endDate = Calendar.getInstance();

                // This is the default preferences file, used both for the SecurityManager checks
                // and for the preferred last-digits keys in showBalanceDialog.
                preferences = getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(this), Context.MODE_PRIVATE);
                loadAccounts();

                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("walnut.app.WALNUT_SECURITY_CHANGED");
                intentFilter.addAction("walnut.app.WALNUT_HIDE_BALANCE");
                // Both actions go to WalnutReceiver, which changes the adapter's security and
                // hide-balance flags.
                localBroadcastManager.registerReceiver(walnutReceiver, intentFilter);
                return;
            }
        }
        String resourceName = view.getResources().getResourceName(id);
        // Reached only when a required child view is missing; the message carries that view's
        // resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.debug("AllCreditCardAccountsActivity", "------- onCreateOptionsMenu------- ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.all_accounts, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens a screen picked by class name with request 4447; the home item
        // finishes and returns true; any other item also finishes, but then falls through to
        // super.
        int id = item.getItemId();

        if (id == R.id.action_all_account_settings) {
            try {
                // If the named class cannot be loaded, the stack trace is printed and nothing
                // opens.
                Intent intent = new Intent(this, Class.forName(d9_2.z));
                intent.setAction("ShowAccountSettings");
                startActivityForResult(intent, 4447);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4447: account settings, 4448: transaction list
        if (requestCode == 4447
                || requestCode == 4448) {

            // Only an OK result reloads the list, and it also sets OK on this activity so its own
            // caller knows that something changed.
            if (resultCode == RESULT_OK) {
                loadAccounts();
                setResult(RESULT_OK);
            }
        } else if (requestCode == 4506) {
            // PIN prompt result
            if (resultCode == RESULT_CANCELED) {
                // On cancel the adapter is refreshed with its hideBalance flag left as it was; on
                // success the flag is cleared first, so balances show.
                SecurityManager.instance.setPinPromptState(1);
                accountsAdapter.refresh();
            } else if (resultCode == RESULT_OK) {
                SecurityManager.instance.setPinPromptState(2);
                accountsAdapter.hideBalance = false;
                accountsAdapter.refresh();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the action after the activity is recreated.
        outState.putString("Action", action);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Disposing cancels any account load still running. The null check covers an onCreate that
        // threw before the receiver was registered.
        disposables.dispose();
        if (localBroadcastManager != null)
            localBroadcastManager.unregisterReceiver(walnutReceiver);
    }

    /**
     * Does nothing if the activity is finishing. The title is the display name plus " - " and the
     * display PAN, but the PAN is left off when it is empty or "unknown"; so name N with PAN 1234
     * gives "N - 1234".
     */
    public static void showBalanceDialog(AllCreditCardAccountsActivity activity, Account account) {
        if (!activity.isFinishing()) {
            activity.pendingBalanceAccount = null;
            BalanceDialogBinding dialogBinding = BalanceDialogBinding.inflate(LayoutInflater.from(activity));
            String balanceCall = activity.getString(R.string.balance_call_desc, account.getDisplayName()
                    + (TextUtils.isEmpty(account.getDisplayPan())
                    || "unknown".equalsIgnoreCase(account.getDisplayPan()) ? "" : (" - " + account.getDisplayPan())));
            dialogBinding.title.setText(balanceCall);
            dialogBinding.title.setBackgroundColor(ContextCompat.getColor(activity, R.color.appprimary));

            AccountMiscInfoProvider accountMiscInfoProvider = AccountMiscInfoProvider.getInstance();
            AccountMiscInfo info = accountMiscInfoProvider.getAccountMiscInfo(activity, account);
            // Other accounts are looked up so a last-digits value can be filled in for the balance
            // SMS.
            ArrayList<Account> otherAccounts = activity.database.getOtherAccounts(account.get_id());

            EditText lastDigitsEditTxt = dialogBinding.lastDigitsInput;

            AnalyticsTracker.getInstance(activity)
                    .track(AnalyticsEvent.BalanceDialogShown.INSTANCE);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
            dialogBuilder.a.r = dialogBinding.root;
            AlertDialog dialog = dialogBuilder.create();
            // The dismiss listener is attached just after show.
            dialog.show();
            dialog.setOnDismissListener(new DismissListener(activity));

            // With no balance info, both contacts are null, so the divider stays hidden and
            // neither the call nor the SMS button is made visible.
            AccountMiscInfo.GetBalanceInfo getBalanceInfo = info.getGetBalanceInfo(account.getType());
            // Contact type 1 is the call contact, 0 the SMS contact
            AccountMiscInfo.BalanceContactInfo callContactInfo = getBalanceInfo == null ? null : getBalanceInfo.getBalanceContactInfo(1);
            AccountMiscInfo.BalanceContactInfo smsContactInfo = getBalanceInfo == null ? null : getBalanceInfo.getBalanceContactInfo(0);
            // The SMS text template; if it contains "XXXX", the user must supply last digits
            // before sending.
            String balanceMessage = smsContactInfo == null ? null : smsContactInfo.getContactSmsFormat();
            boolean hasMoreAccounts = otherAccounts.size() > 0;
            BalanceRefreshListener balRefreshClickListener = new BalanceRefreshListener(activity
                    , lastDigitsEditTxt, balanceMessage, account, smsContactInfo, dialog);

            dialogBinding.refreshButton.setOnClickListener(balRefreshClickListener);

            // The divider only makes sense when both the call and SMS options are present.
            dialogBinding.divider.setVisibility((callContactInfo == null || smsContactInfo == null) ? View.GONE : View.VISIBLE);
            if (callContactInfo != null) {
                String callMessage = activity.getString(R.string.balance_call_desc, callContactInfo.getPrimaryContact());
                dialogBinding.callText.setText(callMessage);
                String number = callContactInfo.getPrimaryContact();
                dialogBinding.callButton.setVisibility(View.VISIBLE);
                // The number travels to CallClickListener as the button's tag.
                dialogBinding.callButton.setTag(number);
                dialogBinding.callButton.setOnClickListener(new CallClickListener(activity, dialog));
            }
            if (smsContactInfo != null) {
                String smsMessage = activity.getString(R.string.sms_to, smsContactInfo.getPrimaryContact());
                dialogBinding.smsText.setText(smsMessage);
                dialogBinding.smsButton.setVisibility(View.VISIBLE);

                // When the template has the "XXXX" placeholder, the last-digits input is shown and
                // the SMS button gets no listener here; sending then goes through the refresh
                // button, whose listener holds the edit text. Otherwise the SMS button sends the
                // template directly.
                if (!TextUtils.isEmpty(balanceMessage) && balanceMessage.contains("XXXX")) {
                    dialogBinding.lastDigitsContainer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(smsContactInfo.getBalRefreshText()))
                        dialogBinding.lastDigitsLayout.setHint(smsContactInfo.getBalRefreshText());

                    // One key per account name and PAN; for name N and PAN 1234 it is
                    // "Pref-AccountPreferredLastDigits-N-1234".
                    String lastDigitsPref = "Pref-AccountPreferredLastDigits-" + account.getName() + "-" + account.getPan();

                    String preferredLastDigits = activity.preferences.getString(lastDigitsPref, null);

                    if (!TextUtils.isEmpty(balanceMessage) && balanceMessage.contains("XXXX")) {
                        // Only types 3 and 2 are prefilled: the stored preferred digits if there
                        // are any, otherwise the account's own PAN, with the cursor moved to the
                        // end.
                        if (account.getType() == 3 || account.getType() == 2) {
                            if (preferredLastDigits != null) {
                                lastDigitsEditTxt.setText(preferredLastDigits);
                            } else {
                                lastDigitsEditTxt.setText(account.getPan());
                            }
                            lastDigitsEditTxt.setSelection(lastDigitsEditTxt.length());
                        }
                    } else {
                        if (hasMoreAccounts) {
                            Account preferredAccount = null;
                            /** If Preferred last digits not found, then populate one of the bank accounts */
                            if (preferredLastDigits == null) {
                                boolean found = false;
                                for (Account a : otherAccounts) {
                                    if (a.getType() == 1) {
                                        preferredAccount = a;
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found)
                                    preferredAccount = otherAccounts.get(0);

                                if (preferredAccount != null)
                                    lastDigitsEditTxt.setText(preferredAccount.getPan());
                            } else {
                                /** If Preferred last digits found, then populate preferred last digits */
                                lastDigitsEditTxt.setText(preferredLastDigits);
                            }

                            lastDigitsEditTxt.setSelection(lastDigitsEditTxt.length());
                        }
                    }
                } else {
                    // A template without the placeholder can be sent as is, so the button sends it
                    // directly through SmsClickListener.
                    dialogBinding.smsButton.setOnClickListener(new SmsClickListener(activity, balanceMessage, smsContactInfo, dialog));
                }
            }
        }
    }

    /**
     * Holds a strong reference to its activity, which is released when onDestroy unregisters the
     * receiver.
     */
    public static final class WalnutReceiver extends BroadcastReceiver {

        private final AllCreditCardAccountsActivity activity;

        WalnutReceiver(AllCreditCardAccountsActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every broadcast is logged with its action before it is handled.
            AppLogger.info("AllCreditCardAccountsActivity", "mWalnutReceiver : " + intent.getAction());
            if ("walnut.app.WALNUT_SECURITY_CHANGED".equals(intent.getAction())) {
                // The adapter refresh is posted 500 ms later through the list view, and it
                // re-reads the enabled flag then; it is skipped if the activity is finishing by
                // that time.
                if (SecurityManager.isSecurityEnabled(context, activity.preferences)) {
                    activity.accountsRecycler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (!activity.isFinishing()) {
                                activity.accountsAdapter.securityEnabled = SecurityManager.isSecurityEnabled(
                                        activity.accountsAdapter.context, activity.accountsAdapter.preferences);
                                activity.accountsAdapter.refresh();
                            }
                        }
                    }, 500);

                    // A balance request parked while locked is shown straight away once the lock
                    // reports unlocked, and securityPrompting is raised first, as in
                    // balanceClickListener.
                    if (activity.pendingBalanceAccount != null && SecurityManager.instance.isUnlocked()) {
                        activity.securityPrompting = true;
                        showBalanceDialog(activity, activity.pendingBalanceAccount);
                    }
                }
            } else if ("walnut.app.WALNUT_HIDE_BALANCE".equals(intent.getAction())) {
                // A missing extra counts as true, so balances are hidden unless the sender
                // explicitly passes false.
                activity.accountsAdapter.hideBalance = intent.getBooleanExtra("HideBalance", true);
                activity.accountsAdapter.refresh();
            }
        }
    }
}
