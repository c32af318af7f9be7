/*
 * Lists UPI instruments that the database marks as blocked and lets the user unblock one through a
 * UPI API call. The list is loaded off the main thread into mInstruments, the same list object the
 * adapter was built with, so a refresh means clearing, refilling and notifying. An unblock starts
 * from the adapter's click listener and shows a progress dialog the user cannot cancel. On
 * completion it clears the blocked flag in the database, reloads the list and starts an instrument
 * sync. Every Rx subscription goes into one CompositeDisposable, which onDestroy disposes.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.adapters.UPIBlockedVpaAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.upi.Components.ApiErrorException;
import com.evdevio.walnut.app.upi.Components.UPIInstrument;
import com.evdevio.walnut.app.upi.Components.UPIUtil;
import com.evdevio.walnut.app.upi.UPIApi;
import com.evdevio.walnut.app.upi.services.UPIApiService;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class BlockedVPAListActivity extends AppCompatActivity {

    private static final String TAG = BlockedVPAListActivity.class.getSimpleName();
    private RecyclerView mList;
    private WalnutEmptyState mNoInstrumentWES;

    private DBHelper mDBHelper;
    private UPIBlockedVpaAdapter mInstrumentsAdapter;
    private ArrayList<UPIInstrument> mInstruments;
    private CompositeDisposable mDisposable;
    private AlertDialog mProgressDialog;

    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, BlockedVPAListActivity.class);
        return intent;
    }

    /**
     * The row's view tag carries the adapter's VPAHolder; clicks with no holder, no instrument or
     * an empty VPA are ignored.
     */
    private View.OnClickListener mUnblockVPAClickListener = view -> {
        final UPIBlockedVpaAdapter.VPAHolder vpaHolder = (UPIBlockedVpaAdapter.VPAHolder) view.getTag();
        if (vpaHolder != null && vpaHolder.instrument != null && !TextUtils.isEmpty(vpaHolder.instrument.getVpa()))
            unblockVpa(vpaHolder.instrument);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpa_blocked_list);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title and progress-dialog resources come from a library R class rather than the
        // app's own R.
        TextView mTitle = (TextView) toolbar.findViewById(com.garvanix.upisdk.R.id.title);
        mTitle.setText("Blocked UPI Addresses");
        toolbar.findViewById(R.id.toolbar_subtitle).setVisibility(View.GONE);
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_gradient_drawable));

        mDBHelper = WalnutApp.getInstance().getDbHelper();

        mList = (RecyclerView)findViewById(R.id.rv_vpa_list);
        mNoInstrumentWES = (WalnutEmptyState)findViewById(R.id.wes_no_vpa);

        mInstruments = new ArrayList<>();

        mInstrumentsAdapter = new UPIBlockedVpaAdapter(this, mInstruments);
        mInstrumentsAdapter.addUnblockClickListener(mUnblockVPAClickListener);
        mList.setAdapter(mInstrumentsAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The disposable must exist before getAccounts runs, because that call adds its
        // subscription to it.
        mDisposable = new CompositeDisposable();
        // Get Accounts List
        getAccounts();
        WalnutApp application = (WalnutApp) getApplication();
        Tracker t = application.getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void getAccounts() {
        // The database query runs on a new thread via subscribeOn, and results arrive on the main
        // thread because the views and the adapter's list are changed there; the order of the two
        // operators does not change this.
        mDisposable.add(Observable.fromCallable(() -> mDBHelper.getAllBlockedUPIInstrument())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(instruments -> {
                    // A null or empty result hides the list and shows the empty state; the list is
                    // hidden rather than cleared, which is what happens after the last blocked
                    // address is unblocked.
                    if (instruments != null && !instruments.isEmpty()) {
                        mNoInstrumentWES.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        mInstruments.clear();
                        mInstruments.addAll(instruments);
                        mInstrumentsAdapter.notifyDataSetChanged();
                    } else {
                        mList.setVisibility(View.GONE);
                        mNoInstrumentWES.setVisibility(View.VISIBLE);
                    }
                }, Throwable::printStackTrace));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels the database load and any unblock request still running, so their
        // callbacks do not touch the views of a destroyed activity.
        mDisposable.dispose();
    }

    private void syncInstruments() {
        // Hands TAG to UPIApiService.startServiceToSyncInstruments as its second argument.
        UPIApiService.startServiceToSyncInstruments(this, TAG);
    }

    private void showBlockingProgressDialog(String vpa) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.garvanix.upisdk.R.style.Theme_AppCompat_Light_Dialog_Alert);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(com.garvanix.upisdk.R.layout.dialog_pay_progress, null);
        ProgressBar mProgress = view.findViewById(com.garvanix.upisdk.R.id.progress_bar);

        TextView mMessage = view.findViewById(com.garvanix.upisdk.R.id.payment_progress_message);
        mMessage.setText("Un-Blocking "+vpa);

        mProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_ATOP);

        builder.setView(view);
        builder.setCancelable(false); // if you want user to wait for some process to finish,
        // The dialog is kept in mMProgressDialog so the unblock error and completion callbacks can
        // dismiss it; since it cannot be cancelled, only those callbacks close it.
        mProgressDialog = builder.show();
    }

    /**
     * Blocks a second unblock while one is running; it is reset on error, on completion, and when
     * the VPA turns out to be empty.
     */
    private boolean mIsProcessing = false;
    private void unblockVpa(final UPIInstrument instrument) {
        // Without completed UPI registration nothing is sent and the processing flag is left
        // alone.
        if (!UPIUtil.isUPIRegistrationComplete(this)) {
            Toast.makeText(this, "Enable UPI first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mIsProcessing) return;
        mIsProcessing = true;

        // An empty VPA skips the request, but the else branch still clears mIsProcessing, which
        // was set just above, so later clicks are not blocked.
        if (!TextUtils.isEmpty(instrument.getVpa())) {
            showBlockingProgressDialog(instrument.getVpa());
            // The request names the user's default VPA, read from the database at call time, as
            // the source and the instrument's VPA as the address to unblock.
            mDisposable.add(UPIApi.unblockVpa(BlockedVPAListActivity.this,
                    WalnutApp.getInstance().getDbHelper().getDefaultVpa().getVirtualAddress(),
                    instrument.getVpa())
                    .subscribe(upiResponse -> {
                                // The success toast appears for each emitted response; the
                                // progress dialog stays up until completion.
                                Log.d(TAG, "upiResponse = " + upiResponse.toPrettyString());
                                Toast.makeText(BlockedVPAListActivity.this, "VPA un-blocked successfully", Toast.LENGTH_SHORT).show();
                            },
                            throwable -> {
                                Log.d(TAG, "throwable = " + throwable.getMessage());
                                String errorText = throwable.getMessage();
                                // For error codes "W004" and "W005" the toast shows the server's
                                // errorMsg instead of the exception message; a null message falls
                                // back to the throwable's toString.
                                if (throwable instanceof ApiErrorException) {
                                    ApiErrorException error = (ApiErrorException) throwable;
                                    if (TextUtils.equals(error.errorCode, "W004") || TextUtils.equals(error.errorCode, "W005"))
                                        errorText = error.errorMsg;
                                }
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                Toast.makeText(BlockedVPAListActivity.this, errorText != null ? errorText : throwable.toString(), Toast.LENGTH_SHORT).show();
                                mIsProcessing = false;
                            },
                            () -> {
                                Log.d(TAG, "onComplete");
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                // Only a completed call changes local state: the instrument is
                                // saved as unblocked, a stats hit is sent, the list reloads from
                                // the database and an instrument sync starts. After an error none
                                // of this happens, so the address stays in the list.
                                mIsProcessing = false;
                                instrument.setBlocked(false);
                                mDBHelper.updateUPIInstrument(instrument);
                                WalnutApp.getInstance().sendAppStatsHit("UPIBlockUnblockVPA", "UnblockVPA", 1L);
                                getAccounts();
                                syncInstruments();
                            }));
        } else
            mIsProcessing = false;
    }
}
