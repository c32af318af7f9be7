package com.evdevio.walnut.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.TxnRecursionAdapterRecycler;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Cluster;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists the recurring spends the user has not confirmed yet. "Recurring" opens the reminder editor
 * for the spend's recurring account and, once saved, links the similar transactions to it as
 * ShowTxnActivity does. "Not recurring" asks first and then clears the account's recursion flag.
 * Any change reports RESULT_OK, so the caller reloads.
 */
public class RecurringSpendsActivity extends AppCompatActivity {
    private static final String TAG = RecurringSpendsActivity.class.getSimpleName();
    private static final String PREF_RECURRING_SPENDS_ACTIVITY_DIALOG = "Pref-RecurringSpendsActivityDialogShown";
    private static final int REQ_CODE_DLG_REC_TXNS = 4446;

    /**
     * The adapter holds this same list, so reloads change it in place.
     */
    private final ArrayList<ShortSms> mRecurringTxns = new ArrayList<>();
    private TxnRecursionAdapterRecycler mAdapter;
    private TextView mNoRecurringSpends;
    private DBHelper mDbHelper;
    private SharedPreferences sp;
    private CompositeDisposable mDisposable;

    /**
     * The transaction of the last tapped row. Both buttons carry it as their tag.
     */
    private Transaction mSelectedTransaction;

    private View.OnClickListener mRecurringClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedTransaction = (Transaction) view.getTag();
            Account account = mDbHelper.getAccountByUUID(mSelectedTransaction.getRecursionAccountUUID(), false);
            if (account == null) {
                return;
            }
            Intent intent = new Intent(RecurringSpendsActivity.this, NewReminderActivity.class);
            intent.setAction("recurringTxn");
            intent.putExtra("AccountId", (long) account.get_id());
            intent.putExtra("Origin", TAG);
            startActivityForResult(intent, REQ_CODE_DLG_REC_TXNS);
        }
    };

    private View.OnClickListener mNotRecurringClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabled until the dialog closes, so a second tap cannot stack another dialog.
            view.setEnabled(false);
            mSelectedTransaction = (Transaction) view.getTag();
            showNotRecurringDialog(view);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- onCreate -----------");
        setContentView(R.layout.activity_recurring_spends);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mDbHelper = WalnutApp.getInstance().getDbHelper();
        mDisposable = new CompositeDisposable();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.recurring_spend_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        mNoRecurringSpends = (TextView) findViewById(R.id.no_recurring_spends);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new TxnRecursionAdapterRecycler(this, mRecurringTxns, mRecurringClickListener,
                mNotRecurringClickListener);
        recyclerView.setAdapter(mAdapter);

        // The explanation opens by itself only until it has been seen once; the help item
        // reopens it.
        if (!sp.getBoolean(PREF_RECURRING_SPENDS_ACTIVITY_DIALOG, false)) {
            showInfoDialog();
        }

        loadRecurringSpends();
    }

    /**
     * Reads the unconfirmed recurring spends off the main thread, with the same argument the
     * profile and drawer counts use.
     */
    private void loadRecurringSpends() {
        mDisposable.add(Observable.fromCallable((Callable<ArrayList<ShortSms>>) () -> mDbHelper.getLatestRecurringUnconfirmedTxns(3))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    mRecurringTxns.clear();
                    mRecurringTxns.addAll(list);
                    mAdapter.notifyDataSetChanged();
                    mNoRecurringSpends.setVisibility(mRecurringTxns.isEmpty() ? View.VISIBLE : View.GONE);
                }, e -> Log.e(TAG, "Error reading recurring spends", e)));
    }

    /**
     * The flag is stored as soon as the dialog shows, so leaving without OK still counts as seen.
     */
    private void showInfoDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.recurring_spends_dialog_title)
                .setMessage(R.string.recurring_spends_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .show();
        sp.edit().putBoolean(PREF_RECURRING_SPENDS_ACTIVITY_DIALOG, true).apply();
    }

    private void showNotRecurringDialog(final View view) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.not_recurring_spend)
                .setMessage(R.string.not_recurring_spend_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDbHelper.setRecursionFlag(mSelectedTransaction.getRecursionAccountUUID(), 0);
                        setResult(RESULT_OK);
                        loadRecurringSpends();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        view.setEnabled(true);
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recurring_spends_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            showInfoDialog();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A saved reminder links the spend's similar transactions to the recurring account, as
     * ShowTxnActivity does for its "NewReminder" action. A reminder with no cycle clears the
     * recursion flag instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_DLG_REC_TXNS && resultCode == RESULT_OK && mSelectedTransaction != null) {
            int cycle = data != null ? data.getIntExtra("dayCycle", -1) : -1;
            int recurringAccountId = data != null ? data.getIntExtra("recurringTxnAccountID", -1) : -1;
            if (cycle > 0 && recurringAccountId != -1) {
                Cluster.updateClusterTxns(this, mSelectedTransaction, cycle,
                        Cluster.CLUSTER_AMOUNT_VARIATION_FACTOR,
                        Cluster.ClusterRecursion.getRecursionDeltaByType(cycle),
                        true, recurringAccountId);
            } else {
                mDbHelper.setRecursionFlag(mSelectedTransaction.getRecursionAccountUUID(), 0);
            }
            setResult(RESULT_OK);
            loadRecurringSpends();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDisposable.dispose();
    }
}
