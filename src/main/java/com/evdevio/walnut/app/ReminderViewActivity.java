/*
 * Lists bill statements and events as reminders, loaded from the database on a background task,
 * and lets the user open, delete, mark paid or unpaid, or enter an amount for them. readData
 * starts a ReadDBTask whose result passes through setupView into setupReminderListView, which
 * refills the one list the adapter holds; handlers elsewhere edit that same list and call
 * notifyDataSetChanged. Local broadcasts trigger a full reload or a relinking of payment
 * transactions. Any change stores a "ReloadData" intent with RESULT_OK, which finish hands back to
 * the caller. The amount dialog and the transaction picker share mAmountET, mDateTv, mTransaction
 * and mIsLinkedToTransaction, so a picker result lands in whichever dialog showBillAmountDialog
 * built last.
 */
package com.evdevio.walnut.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.ReminderAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.PaymentTransaction;
import com.evdevio.walnut.app.upi.Components.UPIStrings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderViewActivity extends AppCompatActivity {

    private static final String TAG = "ReminderViewActivity";
    private DBHelper mDbHelper;
    private WalnutApp mWalnutApp;
    private Toolbar mToolbar;


    private RecyclerView mReminderListView;
    private ReminderAdapterRecycler mReminderAdapter;
    /**
     * Same instance that getReminderListView passes to the adapter; it is cleared and refilled,
     * never replaced, so the adapter keeps seeing its contents.
     */
    private ArrayList<ShortSms> mReminderList;
    /**
     * Set by showBillAmountDialog and read by onLinkTxnDoneClick and the picker branch of
     * onActivityResult, so those two only work after a dialog has been built.
     */
    private EditText mAmountET;
    private AlertDialog mDialog;
    /**
     * Non-null while an event dialog is open; its dismiss listener resets it to null.
     */
    private Dialog mEventDialog;
    private NumberFormat currencyNumberFormat;

    private ArrayList<Account> mAccounts;
    /**
     * Transaction chosen in SelectTxnActivity, loaded in onActivityResult; showBillAmountDialog
     * resets it to null each time it opens.
     */
    private Transaction mTransaction;

    private SharedPreferences sharedPreferences;

    /**
     * Latest load task; onStop cancels it if still running and onStart starts a new load when it
     * finds it cancelled.
     */
    private ReadDBTask mReadDbTask;
    /**
     * Together with mResultCode this is what finish returns; until a change happens the intent
     * stays null and the code stays 0, which is RESULT_CANCELED.
     */
    private Intent mResultIntent;
    private int mResultCode;

    private LinearLayout mNoReminderLL;
    private TextView mDateTv;
    /**
     * True only from the moment a picked transaction fills the amount field until that field's
     * text is next edited; onLinkTxnDoneClick reads it to choose between linking and creating a
     * transaction.
     */
    private boolean mIsLinkedToTransaction = false;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it keeps receiving while
     * the activity is stopped.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                Log.i(TAG, "**** Reloading data ***");
                // Accounts are refreshed before the reload so later lookups use the updated set.
                mAccounts = mWalnutApp.getAccounts();
                readData();
            } else if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS".equals(intent.getAction())) {
                if(mReminderAdapter != null) {
                    // Relinks payment transactions onto the statements already shown, without
                    // reading from the database again, then redraws.
                    PaymentTransaction.linkPaymentTxnsToStmts(mDbHelper, mReminderList);
                    mReminderAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private View.OnClickListener mReminderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The view's tag tells the row kind: a statement row opens bill review through
            // showDetails, an event row opens the event dialog.
            if (v.getTag()!= null && v.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                Statement stmt = ((ReminderAdapterRecycler.StmtHolder)v.getTag()).stmt;
                showDetails(stmt);
            } else if (v.getTag() != null && v.getTag() instanceof ReminderAdapterRecycler.EventHolder) {
                Event event = ((ReminderAdapterRecycler.EventHolder) v.getTag()).event;
                // Only one event dialog at a time; a second tap while one is showing is ignored
                // until the dismiss listener clears the field.
                if(mEventDialog == null && !isFinishing()) {
                    if(event != null) {
                        mEventDialog = Event.showEventDialog(ReminderViewActivity.this,
                                event, mCopyToClipBoard);
                        mEventDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mEventDialog = null;
                            }
                        });
                    }
                }
            }
        }
    };

    private View.OnLongClickListener mReminderLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v.getTag()!= null && v.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                final Statement stmt = ((ReminderAdapterRecycler.StmtHolder)v.getTag()).stmt;

                // On yes, the row is deleted by id, the same object is removed from the shared
                // list, and the result is marked so the caller reloads.
                new AlertDialog.Builder(ReminderViewActivity.this, R.style.Theme_Overlay_DialogTheme)
                        .setMessage(getString(R.string.reminder_delete_alert) + " " +
                                getString(R.string.reminder_delete_alert_2))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mDbHelper.deleteStatementByStatementId(stmt.get_id());
                                        mReminderList.remove(stmt);
                                        mReminderAdapter.notifyDataSetChanged();
                                        mResultIntent = new Intent();
                                        mResultIntent.setAction("ReloadData");
                                        mResultCode = RESULT_OK;
                                        // WalnutApp.broadcastUpdate is called only when the last
                                        // item goes; otherwise just the adapter is told, and this
                                        // handler never shows mNoReminderLL itself.
                                        if(mReminderList.size() == 0) {
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(ReminderViewActivity.this));
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            // The empty handler still adds the button; the dialog closes itself
                            // when it is pressed.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();

            } else if (v.getTag() != null && v.getTag() instanceof ReminderAdapterRecycler.EventHolder) {
                final Event event = ((ReminderAdapterRecycler.EventHolder) v.getTag()).event;

                new AlertDialog.Builder(ReminderViewActivity.this, R.style.Theme_Overlay_DialogTheme)
                        .setMessage(getString(R.string.delete_event_confirm))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        mDbHelper.deleteEventByEventId(event.get_id());
                                        mReminderList.remove(event);
                                        mReminderAdapter.notifyDataSetChanged();
                                        mResultIntent = new Intent();
                                        mResultIntent.setAction("ReloadData");
                                        mResultCode = RESULT_OK;
                                        if(mReminderList.size() == 0) {
                                            WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(ReminderViewActivity.this));
                                        }
                                    }
                                })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
            // Returning true consumes the long press, so the view's normal click handling does not
            // run when the press is released.
            return true;
        }
    };

    private View.OnClickListener mCopyToClipBoard = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String name = (String)v.getTag();

            Util.copyTextToClipboard(ReminderViewActivity.this, name,
                    getResources().getString(R.string.copied_to_clipboard));
        }
    };

    /**
     * Toggles a statement's paid state. An unpaid type 7 statement with amount 0 opens the amount
     * dialog instead of being marked; any other unpaid one is marked paid now. A paid one is
     * cleared of its paid flag, linked transaction and payment date, and both fields are written.
     */
    public View.OnClickListener markAsPaidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof ReminderAdapterRecycler.StmtHolder) {
                Statement stmt = ((ReminderAdapterRecycler.StmtHolder) v.getTag()).stmt;

                if (!stmt.isPaid()) {

                    // Example: a type 7 bill of 0 opens the dialog, while a type 7 bill of 1200 is
                    // marked paid at once.
                    if(stmt.getStmtType() == 7 && stmt.getAmount() == 0) {

                        showBillAmountDialog(stmt);
                    } else {
                        stmt.setPaid(true);
                        stmt.setPaymentDate(Calendar.getInstance().getTime());

                        // Types 5 and 6 get the "sent SMS marked as done" toast; all other types
                        // get the paid toast.
                        if(stmt.getStmtType() == 5 || stmt.getStmtType() == 6) {
                            Toast.makeText(ReminderViewActivity.this, R.string.sent_sms_marked_as_done, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ReminderViewActivity.this, R.string.marked_as_paid_toast, Toast.LENGTH_SHORT).show();
                        }
                        mDbHelper.updateStatementPaymentDateAndFlags(stmt);
                        WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Reminder", 0);
                    }
                } else {

                    stmt.setPaid(false);
                    stmt.setTxnUUID(null);
                    stmt.setPaymentDate(null);
                    mDbHelper.updateStatementLinkedTxnUUID(stmt);
                    mDbHelper.updateStatementFlags(stmt);
                    if(stmt.getStmtType() == 7) {
                        // For type 7, the account's pan field is parsed as a number. When it is
                        // empty, zero or no number (as for the next statement, in Account), the
                        // amount is reset to 0, so marking it paid again reopens the amount dialog.
                        Account account = mDbHelper.getAccountById(stmt.getAccountId(), false);
                        // Starts at 0 so a null-free but empty pan, or a parse failure, both end
                        // in the reset below.
                        double balance = 0;
                        try {
                            if(!TextUtils.isEmpty(account.getPan()))
                                balance = Double.parseDouble(account.getPan());
                        } catch (NumberFormatException e) {
                            balance = 0;
                        }

                        if(balance == 0) {
                            stmt.setAmount(0);
                            mDbHelper.updateStatementAmount(stmt);
                        }
                    }
                }
                // Reached on every path for a statement row, including the one that only opened
                // the amount dialog, so the result is marked and alarms are rescheduled even
                // before the amount is entered.
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
                WalnutApp.startServiceToSetupAlarms();
                mReminderAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Builds the amount dialog for one statement and resets the link state so a previous pick does
     * not carry over. The Done button and the keyboard Done action both call onLinkTxnDoneClick;
     * the select button starts SelectTxnActivity with request 4451, whose result onActivityResult
     * writes back into this dialog's fields.
     */
    private void showBillAmountDialog(final Statement statement) {
        mIsLinkedToTransaction = false;
        mTransaction = null;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Overlay_DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(ReminderViewActivity.this);
        View view = inflater.inflate(R.layout.link_txn_dialog, null);

        mAmountET = (EditText) view.findViewById(R.id.link_txn_amount);
        mAmountET.addTextChangedListener(new Util.AmountChangeListener(mAmountET, 7, 2));
        Button cancel = (Button) view.findViewById(R.id.link_txn_cancel_btn);
        Button done = (Button) view.findViewById(R.id.link_txn_done_btn);
        Button selectTxn = (Button) view.findViewById(R.id.link_txn_select_txn_btn);
        mDateTv = (TextView) view.findViewById(R.id.link_txn_date);

        builder.setView(view);

        // show both creates and displays the dialog; keeping it in mDialog lets cancel and
        // onLinkTxnDoneClick dismiss it.
        mDialog = builder.show();

        mAmountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLinkTxnDoneClick(statement);
                    return true;
                }
                return false;
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onLinkTxnDoneClick(statement);
            }
        });

        selectTxn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String notLinkedTxnName = statement.getAccountDisplayName();

                Intent intent = new Intent(ReminderViewActivity.this, SelectTxnActivity.class);
                intent.setAction("SelectTxnToLink");
                intent.putExtra("AccountName", notLinkedTxnName);
                // The account display name goes along as "AccountName" for the picker to use.
                startActivityForResult(intent, 4451);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Saves what the amount dialog holds. Text that is not a number returns at once with the
     * dialog still open and nothing written. A type 7 statement is marked paid now, a non-empty
     * amount is stored, and then either the picked transaction is linked or, with no link and some
     * amount, a new transaction is written; empty text with no link just closes the dialog.
     */
    public void onLinkTxnDoneClick(Statement statement) {
        Double txnAmount;
        // Validation runs before any write, so bad input leaves the statement unchanged.
        if(!TextUtils.isEmpty(mAmountET.getText())) {
            try {
                Double.parseDouble(mAmountET.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
        }
        if(statement.getStmtType() == 7) {
            statement.setPaid(true);
            statement.setPaymentDate(Calendar.getInstance().getTime());
            mReminderAdapter.notifyDataSetChanged();
            mDbHelper.updateStatementPaymentDateAndFlags(statement);

            Toast.makeText(ReminderViewActivity.this, R.string.marked_as_paid_toast, Toast.LENGTH_SHORT).show();
            WalnutApp.getInstance().sendAppStatsHit("BillPaidAdded", "Reminder", 0);
        }

        if(!TextUtils.isEmpty(mAmountET.getText())) {
            txnAmount = Double.parseDouble(mAmountET.getText().toString());
            statement.setAmount(txnAmount);
            mDbHelper.updateStatementAmount(statement);
            mReminderAdapter.notifyDataSetChanged();
        }

        // Example: picking a 2000 transaction fills "2000.0"; pressing Done without editing links
        // the statement to that transaction's UUID and date, and no new transaction is made.
        if(mTransaction != null && mIsLinkedToTransaction) {
            statement.setTxnUUID(mTransaction.getUUID());
            statement.setPaymentDate(mTransaction.getTxnDate());
            mDbHelper.updateStatementLinkedTxnUUID(statement);
            mReminderAdapter.notifyDataSetChanged();
            mIsLinkedToTransaction = false;
        } else {
            if(TextUtils.isEmpty(mAmountET.getText().toString())) {
                mDialog.dismiss();
                return;
            }

            txnAmount =  Double.parseDouble(mAmountET.getText().toString());
            statement.setAmount(txnAmount);
            Transaction transaction = new Transaction(null, null, null);
            int accountId = 0;
            // Takes the first account of type 7; accountId stays 0 if there is none.
            for(Account account : WalnutApp.getInstance().getAccounts()) {
                if(account.getType() == 7) {
                    accountId = account.get_id();
                    break;
                }
            }
            String accountName = "Payment for " + statement.getAccountDisplayName();
            transaction.setTransaction("Spends", txnAmount, new Date(System.currentTimeMillis()),
                    accountName, 7);
            transaction.setIsNotAnExpense();
            transaction.setPlaceName(accountName);
            transaction.setAccountId(accountId);
            transaction.setTxnCategories(getResources().getString(R.string.payments_category));
            long txnId = mDbHelper.writeTransactionToDb(transaction);
            transaction.set_id(txnId);
        }

        mDialog.dismiss();
    }

    public static Intent launchIntent(Context context) {
        return new Intent(context, ReminderViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reminder_list);

        // The status bar colour API exists only from Lollipop on, so older devices keep the
        // theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setPadding(0,0,0,0);
        mToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_bg_dark));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        currencyNumberFormat = WalnutApp.getInstance().getCurrencyNumberFormat();

        int statusBarColor;
        statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        // The subtitle is empty, so onSectionAttached hides it.
        onSectionAttached("Reminders", "",
                statusBarColor);

        mNoReminderLL = (LinearLayout) findViewById(R.id.no_reminder_layout);
        // The adapter and shared list must exist before readData, since its result is copied into
        // them.
        getReminderListView();
        readData();

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
        // Registered after the first load has started, so broadcasts only add reloads on top of
        // it.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutIntentFilter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        getMenuInflater().inflate(R.menu.reminder_list_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // Opens the new-reminder screen with request 4446; onActivityResult marks the result
            // and reschedules alarms when it returns.
            case R.id.toolbar_add_reminder:
                {
                    Intent intent = new Intent(this, NewReminderActivity.class);
                    intent.putExtra("Origin", TAG);
                    startActivityForResult(intent, 4446);
                }

                // Breaks out to the superclass call, whose result is then returned.
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        Log.i(TAG, "---------- onStart -----------");
        super.onStart();
        // A load is restarted only when onStop cancelled the last one; on first start the task
        // from onCreate is not cancelled, so no second load runs.
        if(mReadDbTask != null && mReadDbTask.isCancelled()) {
            readData();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Log.i(TAG, "---------- OnResume -----------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here makes onPostExecute skip setupView for a load that finishes while the
        // activity is stopped.
        if(mReadDbTask != null && mReadDbTask.getStatus() != AsyncTask.Status.FINISHED) {
            mReadDbTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------- onDestroy------- ");
        super.onDestroy();
        if(mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
    }

    @Override
    public void finish() {
        // setResult must come before super.finish for the caller to receive it.
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    /**
     * Fills the toolbar's title and subtitle views when the layout has them, hiding the subtitle
     * when it is empty.
     */
    public void onSectionAttached(String mainTitle, String subTitle, int color) {
        TextView title;
        title = (TextView) mToolbar.findViewById(R.id.title);
        if (title != null) {
            title.setText(mainTitle);
        }
        title = (TextView) mToolbar.findViewById(R.id.sub_title);
        if (title != null) {
            title.setText(subTitle);
            if (TextUtils.isEmpty(subTitle)) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads statements and events off the main thread and hands the merged list to setupView on
     * the main thread.
     */
    private class ReadDBTask extends AsyncTask<Void, Void, ArrayList<ShortSms>> {

        @Override
        protected ArrayList<ShortSms> doInBackground(Void... params) {

            ArrayList<ShortSms> shortSmses = new ArrayList<>();
            ArrayList<ShortSms> events;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Today's start plus one millisecond: a due date counts as upcoming only if strictly
            // after it, e.g. a bill due today at 10:00 counts, one due today at exactly
            // 00:00:00.000 does not.
            cal.set(Calendar.MILLISECOND, 1);

            ArrayList<ShortSms> stmtsList = mDbHelper.getStatements(null, null,
                    null, null, true);
            Log.d(TAG, "Read " + stmtsList.size() + " Statements from DB ");
            for (ShortSms shortSms : stmtsList) {
                boolean isPresent = false;
                Statement stmt = (Statement) shortSms;
                // For types 5, 6 and 7 the shown date becomes the due date.
                if(stmt.getStmtType() == 5
                        || stmt.getStmtType() == 6
                        || stmt.getStmtType() == 7) {
                    stmt.setDate(stmt.getDueDate());
                }
                // Keep only one upcoming bill per account
                if(stmt.getStmtType() == 7 && stmt.getDueDate().after(cal.getTime())) {
                    // Only statements already kept are checked, so the first qualifying one in
                    // database order wins; any kept statement of the same account with an upcoming
                    // due date, whatever its type, causes this bill to be dropped.
                    for(ShortSms sms : shortSmses) {
                        Statement billStatement = (Statement)sms;
                        if(billStatement.getDueDate().after(cal.getTime())) {
                            if(billStatement.getAccountId() == stmt.getAccountId()) {
                                isPresent = true;
                                break;
                            }
                        }
                    }
                }

                if(!isPresent) {
                    shortSmses.add(stmt);
                }
            }
            // The sort in setupReminderListView keeps the relative order of equal due dates, so
            // this reversal decides how ties are ordered.
            Collections.reverse(shortSmses);
            // Runs on the full list read, which holds the same objects as those kept, so kept
            // statements receive their links too.
            PaymentTransaction.linkPaymentTxnsToStmts(mDbHelper, stmtsList);
            
            events = mDbHelper.getEvents(null, null,
                    null, null, false);
            // Events are appended after the statements; the later sort interleaves them by due
            // date.
            shortSmses.addAll(events);

            return shortSmses;
        }

        @Override
        protected void onPostExecute(ArrayList<ShortSms> items) {

            // A cancelled task or a finishing activity leaves the views untouched.
            if(!isCancelled() && !isFinishing()) {
                setupView(items);
            }
        }
    }

    /**
     * Each call makes a new task; an earlier one still running is not cancelled here and will also
     * call setupView when it finishes.
     */
    private void readData() {
        mReadDbTask = new ReadDBTask();
        mReadDbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An empty or null result shows the no-reminder layout and hides the list.
     */
    private void setupView(ArrayList<ShortSms> statements) {

        if (statements != null && statements.size() > 0) {
            setupReminderListView(statements);
            mNoReminderLL.setVisibility(View.GONE);
            mReminderListView.setVisibility(View.VISIBLE);
        } else {
            mNoReminderLL.setVisibility(View.VISIBLE);
            mReminderListView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles results by request code: 4446 from the new-reminder screen, 4451 from the
     * transaction picker, 4455 from bill review, 4459 from a payment flow not started in this
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {

            case 4446:
                // Marks the result and reschedules alarms whatever result code came back, without
                // reloading the list here.
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;
            {
                WalnutApp.startServiceToSetupAlarms();
            }
            break;

            case 4451:

                if(resultCode == RESULT_OK) {

                    // -1 is used when the picker returns no id.
                    long transactionId = data.getLongExtra("TransactionId", -1);
                    mTransaction = mDbHelper.getTransaction(transactionId);

                    if (mAmountET != null && mTransaction != null && mDateTv != null) {
                        mAmountET.setText(String.valueOf(mTransaction.getAmount()));
                        // Two single quotes give a literal quote in SimpleDateFormat, so a date
                        // shows as e.g. 05'Mar.
                        CharSequence displayDate = new SimpleDateFormat("dd''MMM", Locale.US).format(mTransaction.getTxnDate().getTime());
                        mDateTv.setText("Linked to " + mTransaction.getPlaceName() + " (" + displayDate.toString() + ")");
                        mDateTv.setVisibility(View.VISIBLE);
                        mIsLinkedToTransaction = true;
                        // Added after setText so the fill itself does not unlink; any later edit
                        // hides the label and unlinks, so Done then creates a new transaction
                        // instead.
                        mAmountET.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                mDateTv.setVisibility(View.INVISIBLE);
                                mIsLinkedToTransaction = false;
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                    }

                    mResultIntent = new Intent();
                    mResultIntent.setAction("ReloadData");
                    mResultCode = RESULT_OK;
                }
                break;

            case 4455:
                if(resultCode == RESULT_OK) {
                    // Only a "ReloadData" result from bill review reloads the list and is passed
                    // on to this activity's caller.
                    if(data != null && TextUtils.equals(data.getAction(), "ReloadData")) {
                        readData();
                        mResultIntent = new Intent();
                        mResultIntent.setAction("ReloadData");
                        mResultCode = RESULT_OK;
                    }
                }
            break;

            case 4459:

                // Reloads only when a payment UUID came back and the returned bundle names a
                // non-zero statement id.
                if(resultCode == RESULT_OK
                        && data != null
                        && data.getStringExtra("PaymentTxnUUID") != null
                        && data.getBundleExtra("ReturnData").getLong("StmtId") != 0) {
                    readData();
                }
            break;
        }
    }


    /**
     * Both actions are handled in mWalnutReceiver: the first reloads everything, the second only
     * relinks payment transactions.
     */
    public static IntentFilter makeWalnutIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        intentFilter.addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");

        return intentFilter;
    }

    /**
     * Creates the shared list and the adapter, attaches all row click, long-click, mark-as-paid
     * and pay listeners, and returns the RecyclerView.
     */
    private View getReminderListView() {

        View rv = null;
        mReminderListView = (RecyclerView) findViewById(R.id.alert_list);
        mReminderList = new ArrayList<>();
        mReminderAdapter = new ReminderAdapterRecycler(this, mReminderList, mReminderClickListener);
        mReminderAdapter.setCustomLayoutResId(R.layout.alert_bill_item2, R.layout.alert_event_item2);
        mReminderAdapter.setMarkAsPaidClickListener(markAsPaidClickListener);
        mReminderAdapter.setPayClickListener(PayClickListener);
        mReminderAdapter.setOnLongClickListener(mReminderLongClickListener);
        mReminderListView.setAdapter(mReminderAdapter);
        mReminderListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv = mReminderListView;

        return rv;
    }

    /**
     * Sorts the loaded items by due date, latest first, then copies them into the shared list;
     * e.g. an item due 10 Mar comes before one due 2 Mar.
     */
    private void setupReminderListView(ArrayList<ShortSms> reminderList) {

        Log.d(TAG, "Setting up stmt list view");
        mReminderList.clear();
        Collections.sort(reminderList, new Comparator<ShortSms>() {
            public int compare(ShortSms shortSms1, ShortSms shortSms2) {

                Date date1, date2;
                // Events and statements are ordered by their own due dates, so the date set for
                // types 5, 6 and 7 while loading does not change this order.
                if(shortSms1 instanceof Event)
                    date1 = ((Event) shortSms1).getDueDate();
                else
                    date1 = ((Statement) shortSms1).getDueDate();

                if(shortSms2 instanceof Event)
                    date2 = ((Event) shortSms2).getDueDate();
                else
                    date2 = ((Statement) shortSms2).getDueDate();

                return date2.compareTo(date1);
            }
        });
        mReminderList.addAll(reminderList);
        mReminderAdapter.notifyDataSetChanged();
    }

    /**
     * For the listed statement types, opens bill review at the statement's parent account and due
     * date with request 4455; other types, or a statement with no parent account, do nothing.
     */
    public void showDetails(Statement stmt) {

        if(stmt.getStmtType() == 3
                || stmt.getStmtType() == 5
                || stmt.getStmtType() == 6
                || stmt.getStmtType() == 4
                || stmt.getStmtType() == 7
                || stmt.getStmtType() == 1
                || stmt.getStmtType() == 9
                || stmt.getStmtType() == 10
                || stmt.getStmtType() == 11
                || stmt.getStmtType() == 13
                || stmt.getStmtType() == 12
                || stmt.getStmtType() == 14
                || stmt.getStmtType() == 15) {

            Account stmtAcc = mDbHelper.getParentAccount(stmt.getAccountId());
            if (stmtAcc != null) {
                Intent intent = new Intent(this, BillReviewActivity.class);
                intent.putExtra("accountID", stmtAcc.get_id());
                intent.putExtra("startPoint", stmt.getDueDate().getTime());
                startActivityForResult(intent, 4455);
            }
        }
    }

    /**
     * The pay button starts no payment: it shows a suspension notice, built from the JSON in
     * UPIStrings when that string is non-empty, else from string resources. JSON that fails to
     * parse only prints a stack trace and shows nothing.
     */
    private View.OnClickListener PayClickListener = view -> {
        try {
            String msg = UPIStrings.get(ReminderViewActivity.this, "upi_credit_card_payment_suspended_message");
            if(!TextUtils.isEmpty(msg)) {
                JSONObject jsonObject = new JSONObject(msg);
                Util.showAlertDialog(ReminderViewActivity.this, jsonObject);
            } else {
                Util.showAlertDialog(this, getString(R.string.payment_suspended_title),
                        getString(R.string.payment_suspended_description));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };
}
