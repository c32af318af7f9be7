/*
 * Shows the messages of one account, picked by an "AccountId" extra, in a sticky-header list, and
 * lets the user report a message to the backend service or copy it to the clipboard. onCreate
 * resolves the account from the saved state or the launching intent and finishes early if none is
 * found. loadData then reads the messages on a pool thread into the account's "Messages" list, and
 * showView sorts and binds them on the UI thread. Tapping an unparsed, unreported message runs
 * reportMessage, which posts it and on success sets flag bit 1 in memory and in the database. A
 * local "walnut.app.WALNUT_UPDATE" broadcast reruns loadData.
 */
package com.evdevio.walnut.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMReportedSms;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.adapters.SmsAdapter;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MessageViewActivity extends AppCompatActivity {
    private final static String TAG = MessageViewActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private TextView tvTip;

    private DBHelper mDbHelper;
    private WalnutApp mWalnutApp;
    private Account account;
    private Snackbar snackBar;
    private StickyListHeadersListView listView;
    private LocalBroadcastManager mLocalBroadcastManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "---------- onCreate-----------");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        mWalnutApp = WalnutApp.getInstance();
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        listView = (StickyListHeadersListView) findViewById(R.id.account_detail_list);
        tvTip = (TextView) findViewById(R.id.tvTip);
        // A single Snackbar is built here and reused by reportMessage for both the progress text
        // and the result text, changing only its text and duration.
        snackBar = Snackbar.make(listView, R.string.report_sms_donesnack, Snackbar.LENGTH_LONG);
        int accountId;
        // After re-creation the id comes from the bundle written by onSaveInstanceState, otherwise
        // from the launching intent; -1 means the chosen source had no id.
        if ( savedInstanceState == null)
            accountId = getIntent().getIntExtra("AccountId", -1);
        else
            accountId = savedInstanceState.getInt("AccountId", -1);
        if ( accountId == -1 ) {
            finish();
            return;
        }
        // An unknown id also ends the activity, and the early return skips loading, the analytics
        // hit, the help dialog and receiver registration.
        account = mDbHelper.getAccountById(accountId, false );
        if ( account == null ) {
            finish();
            return;
        }
        loadData();
        // Obtain the shared Tracker instance.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Runs after the account null check because showUpdateIfAny reads the account type.
        showUpdateIfAny();
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, makeWalnutIntentFilter());
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "---------- onStart-----------");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "---------- onResume-----------");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "---------- onStop-----------");
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back from savedInstanceState.
        outState.putInt("AccountId", getIntent().getIntExtra("AccountId", -1));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "---------- onDestroy-----------");
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        super.onDestroy();
    }

    /**
     * The title and subtitle views are looked up inside the toolbar and each may be missing, hence
     * the null checks; an empty subtitle hides its view so no blank row remains.
     */
    public void onSectionAttached(String title, String subTitle, int color) {
        TextView tvTitle = (TextView) mToolbar.findViewById(R.id.title);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }

        TextView tvSubTitle = (TextView) mToolbar.findViewById(R.id.sub_title);
        if (tvSubTitle != null) {
            tvSubTitle.setText(subTitle);
            if (TextUtils.isEmpty(subTitle)) {
                tvSubTitle.setVisibility(View.GONE);
            } else {
                tvSubTitle.setVisibility(View.VISIBLE);
            }
        }

        mToolbar.setBackgroundColor(color);
    }

    private void loadData() {
        // Passing an empty subtitle makes onSectionAttached hide the subtitle view.
        onSectionAttached(account.getDisplayName(), "", getResources().getColor(R.color.card_shadow));
        AsyncTask<Void, Void, String> readDb = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ArrayList<ShortSms> smslist;
                // account type 10 lists unparsed offer-like messages
                if ( account.getType() == 10 ) {
                    smslist = mDbHelper.getMessagesWithQuery("select * from walnutSms where parsed=0 and body not like '%missed%' and body not like '%toll%' and body not like '% MB %' and _id in (select _id from walnutSms where body like '% off %' or body like '%offer%' or body like '%free%' or body like '%\\%%' escape '\\') order by date desc;");
                } else {
                    smslist = mDbHelper.getAllMessagesOfAccountWithProbability(account, null, null, false, true, false);
                }
                // The list is stored on the account under the key "Messages", which is where
                // showView reads it back on the UI thread.
                account.addShortSmsList(smslist, "Messages" );

                return "Done";
            }

            @Override
            protected void onPostExecute(String result) {
                // Avoids touching views once the activity is finishing, since the query can
                // outlive it.
                if (isFinishing())
                    return;
                showView();
            }
        };
        // Runs on the thread pool, so it does not wait behind tasks started with plain execute(),
        // such as the report task in reportMessage.
        readDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showView() {
        ArrayList<ShortSms> smslist = account.getSmsMap().get("Messages");

        // With no messages only the tip is shown and no adapter or listeners are set.
        if ( smslist.size() == 0 ) {
            tvTip.setVisibility(View.VISIBLE);
        } else {
            // Newest first: the comparator compares the second date to the first, so a 10:00
            // message sorts before a 09:00 one.
            Collections.sort(smslist, new Comparator<ShortSms>() {
                @Override
                public int compare(ShortSms txn1, ShortSms txn2) {
                    Date val1 = txn1.getDate();
                    Date val2 = txn2.getDate();
                    return (val2.compareTo(val1));
                }
            });
            // The last argument is false only for type 10 accounts, which also get no tap listener
            // below, so their messages cannot be reported; long-press copy is set for every
            // account type.
            SmsAdapter smsAdapter = new SmsAdapter(this, R.layout.list_item_card, smslist, account.getType()!=10);
            listView.setAdapter(smsAdapter);
            if ( account.getType() != 10 )
                listView.setOnItemClickListener( new ListListener());
            listView.setOnItemLongClickListener( new ListLongListener());
        }
    }

    private class ListListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "Clicked  position: "+position+" id: "+view.getId());
            // The item is taken from the adapter at the clicked position, so it matches the sorted
            // order shown.
            ShortSms selectedSms = (ShortSms)adapterView.getAdapter().getItem(position);
            // flag bit 1 marks an already reported message
            if ( selectedSms.isParsed() || (selectedSms.getSmsFlag() & 1) != 0 )
                return;

            reportMessage(selectedSms);
        }
    }

    private class ListLongListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            Log.d(TAG, "Long clicked  position: "+position+" id: "+view.getId());
            ShortSms selectedSms = (ShortSms)adapterView.getAdapter().getItem(position);
            // Returning true marks the long press as consumed, so Android does not also fire a
            // normal click for it.
            ShortSms.copyToClipboard(MessageViewActivity.this, selectedSms);
            return true;
        }
    }

    private void reportMessage(final ShortSms sms) {
        new AsyncTask<Void, Void, Boolean>() {
            // Set in doInBackground on failure and read in onPostExecute, which logs it.
            String errMsg;
            @Override
            protected void onPreExecute() {
                snackBar.setText(getResources().getString(R.string.report_sms_inprog));
                snackBar.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Walnut service = WalnutApp.getInstance().getWalnutApiService();
                    WalnutMReportedSms reportedSms = new WalnutMReportedSms();
                    // The group is derived from the sender number by ParseSms, while the raw
                    // number is sent as the sender.
                    reportedSms.setGroup(ParseSms.ParseSender(sms.getNumber()));
                    reportedSms.setSender(sms.getNumber());
                    // Builds a full timestamp, not a date-only value, from the message's epoch
                    // milliseconds with a zero minute offset from UTC.
                    DateTime dt = new DateTime(false, sms.getDate().getTime(),  0);
                    reportedSms.setDate(dt);
                    reportedSms.setContent(sms.getBody());
                    Walnut.Sms.Report reportApi = service.sms().report(reportedSms);
                    reportApi.execute();
                } catch (IllegalArgumentException ex) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(ex);
                    errMsg = "Error :" + ex.getMessage();
                    return false;
                }  catch (IOException ex) {
                    errMsg = "Error :" + ex.getMessage();
                    return false;
                } catch (SecurityException ex) {
                    errMsg = "Error :" + ex.getMessage();
                    return false;
                }
                return true;
            }
            protected void onPostExecute(Boolean bSuccess) {
                // A cancelled task or finishing activity gets no snackbar or database update.
                if (!isCancelled() && !isFinishing()) {
                    if ( !bSuccess ) {
                        Log.i(TAG, errMsg);
                        snackBar.setText(getResources().getString(R.string.report_sms_failsnack));
                    } else {
                        snackBar.setText(getResources().getString(R.string.report_sms_donesnack));
                        // Setting bit 1 makes ListListener ignore later taps on this message; for
                        // example a flag of 4 becomes 5. The change is then saved and the adapter
                        // is told to redraw.
                        sms.setSmsFlag(sms.getSmsFlag() | 1);
                        mDbHelper.updateSmsMarkAsReported(sms);
                        ((SmsAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                    // The progress snackbar used the long duration set when it was built; results
                    // switch to short, which then stays for later shows.
                    snackBar.setDuration(Snackbar.LENGTH_SHORT);
                    snackBar.show();
                }
            }
        }.execute(null, null, null);
    }

    void showUpdateIfAny() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The key is written before the dialog is shown, so the help appears at most once while
        // the preference exists, and never for type 10 accounts.
        if ( account.getType()!=10 && !sp.contains("MESSAGE_PREF_HELP1_SHOWN")) {
            sp.edit().putBoolean("MESSAGE_PREF_HELP1_SHOWN", true).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GreenAlertDialog);
            View view = getLayoutInflater().inflate(R.layout.notification_updates, null);
            view.setBackgroundColor(getResources().getColor(R.color.card_shadow));
            builder.setView(view);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Matches only the update action that mWalnutReceiver handles.
     */
    public static IntentFilter makeWalnutIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");

        return intentFilter;
    }

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("walnut.app.WALNUT_UPDATE".equals(action)) {
                Log.d(TAG, "mWalnutReceiver : walnut.app.WALNUT_UPDATE");
                // Reruns the background query and rebinds the list, so new data in the database is
                // picked up.
                loadData();
            }
        }
    };

}
