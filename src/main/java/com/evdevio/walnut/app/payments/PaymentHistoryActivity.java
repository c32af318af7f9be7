/*
 * Shows the user's payment transactions in a RecyclerView and keeps that list current. onCreate
 * wires the adapter to a list that loadPayments later refills in place. It also registers a local
 * broadcast receiver for two transaction-update actions, loads once from the database and starts a
 * payment sync. Each broadcast triggers another load: the query runs on a new thread and its
 * result replaces the list on the main thread. onDestroy removes the receiver and disposes every
 * pending load.
 */
package com.evdevio.walnut.app.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.UPIPaymentDetailsActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.PaymentTransactionAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * Every payment transaction of the user, newest first under month headers. A tap opens the
 * transaction's details; the list reloads whenever a payment sync reports back.
 */
public class PaymentHistoryActivity extends AppCompatActivity {

    /**
     * Used both as the analytics screen name and as the tag handed to the sync service.
     */
    private static final String TAG = PaymentHistoryActivity.class.getSimpleName();

    private DBHelper mDBHelper;
    private CompositeDisposable mDisposable;
    private ArrayList<PaymentTransaction> mPayments;
    private PaymentTransactionAdapter mPaymentAdapter;
    private RecyclerView mList;
    private View mEmptyState;
    private LocalBroadcastManager mLocalBroadcastManager;

    public static Intent launchIntent(Context context) {
        return new Intent(context, PaymentHistoryActivity.class);
    }

    /**
     * Any broadcast matching the filter built in onCreate reloads the whole list; the action
     * itself is only logged.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.getAction());
            loadPayments();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mDisposable = new CompositeDisposable();
        mList = (RecyclerView) findViewById(R.id.list);
        mEmptyState = findViewById(R.id.empty_state_text_container);

        // The adapter keeps this list instance; loadPayments refills it in place.
        mPayments = new ArrayList<>();
        // The cards map is read once here, so later reloads refresh only the transactions.
        mPaymentAdapter = new PaymentTransactionAdapter(this, mDBHelper.getCardsMap(), mPayments);
        mPaymentAdapter.setOnItemClickListener(mPaymentClickListener);
        // Collect-request rows get both listeners: mCollectPayClickListener opens the collect-pay
        // details, and mPaymentClickListener the plain details.
        mPaymentAdapter.setOnCollectRequestClickListener(mCollectPayClickListener, mPaymentClickListener);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mList.setAdapter(mPaymentAdapter);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both actions lead to the same reload; LocalBroadcastManager delivers only within the
        // app's own process.
        IntentFilter filter = new IntentFilter("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS");
        filter.addAction("walnut.app.WALNUT_UPDATE_UPI_PAYMENT_TRANSACTIONS");
        // Registered before the sync is started below, so an update broadcast sent during the sync
        // finds the receiver in place; it is unregistered in onDestroy.
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        // Shows the stored transactions at once, without waiting for the sync.
        loadPayments();
        PaymentService.startServiceToSyncPayments(this, TAG, false);

        // Runs on every onCreate, so a recreation such as a rotation sends another screen hit,
        // does a fresh load and starts another sync.
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Initiated transactions (status 8) and deleted ones are left out, as on the payments card.
     */
    private void loadPayments() {
        // Each load adds its subscription to mDisposable. Overlapping loads each replace the whole
        // list, so whichever finishes last decides what is shown. A failed query only prints its
        // stack trace and leaves the list as it was.
        mDisposable.add(Observable.fromCallable(() -> mDBHelper.getAllPaymentTxns(new int[]{PaymentTransaction.TXN_PULL_INITIATED}, true))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((payments) -> {
                    // Refilling the adapter's own list instance keeps the adapter in step;
                    // assigning a new list to mPayments would leave the adapter showing the old
                    // one.
                    mPayments.clear();
                    mPayments.addAll(payments);
                    mPaymentAdapter.notifyDataSetChanged();
                    // With 0 transactions the empty-state view replaces the list; with 1 or more,
                    // the list is shown and the empty state is hidden.
                    mEmptyState.setVisibility(mPayments.isEmpty() ? View.VISIBLE : View.GONE);
                    mList.setVisibility(mPayments.isEmpty() ? View.GONE : View.VISIBLE);
                }, Throwable::printStackTrace));
    }

    /**
     * Field initializers run when the activity is constructed, so this listener already exists
     * when onCreate hands it to the adapter.
     */
    private View.OnClickListener mPaymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps on a view with no holder tag, or whose holder has no transaction, are ignored.
            PaymentTransactionAdapter.TxnHolder holder = (PaymentTransactionAdapter.TxnHolder) view.getTag();
            if (holder != null && holder.paymentTxn != null) {
                startActivity(UPIPaymentDetailsActivity.launchIntent(PaymentHistoryActivity.this, holder.paymentTxn.getUUID()));
            }
        }
    };

    /**
     * Same lookup as mPaymentClickListener, but opens the collect-pay intent for the transaction's
     * UUID.
     */
    private View.OnClickListener mCollectPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PaymentTransactionAdapter.TxnHolder holder = (PaymentTransactionAdapter.TxnHolder) view.getTag();
            if (holder != null && holder.paymentTxn != null) {
                startActivity(UPIPaymentDetailsActivity.launchCollectPayIntent(PaymentHistoryActivity.this, holder.paymentTxn.getUUID()));
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back; returning true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing drops any query still running, so its result never reaches the views of a
        // destroyed activity.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        mDisposable.dispose();
    }
}
