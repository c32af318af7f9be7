/*
 * Shows the user's saved payment instruments in a vertical list, loaded once from the app database
 * when the screen is created. onCreate styles the window and toolbar, binds an adapter to the
 * mutable mAccounts list, then calls getAccounts. getAccounts queries on a background thread and
 * swaps the list contents on the main thread. Its subscription is held in mDisposable, which
 * onDestroy disposes so that a late result cannot reach destroyed views. Once a result arrives,
 * either the list or the empty-state view is visible, not both.
 */
package com.evdevio.walnut.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.InstrumentAdapterRecycler;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.payments.Instrument;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AllPaynimoInstrumentsActivity extends AppCompatActivity
{
    private static final String TAG = AllPaynimoInstrumentsActivity.class.getSimpleName();

    private CompositeDisposable mDisposable;
    private InstrumentAdapterRecycler mAccountsAdapter;
    private ArrayList<Instrument> mAccounts;
    private DBHelper mDBHelper;
    private RecyclerView mList;

    private WalnutEmptyState mNoInstrumentWES;

    /**
     * With CLEAR_TOP and SINGLE_TOP together, an instance already in the task has the activities
     * above it cleared and receives this intent through onNewIntent instead of being created
     * again. The action is set only when it is non-empty, so passing null or "" leaves the intent
     * with no action.
     */
    public static Intent launchIntent(Context context, String action)
    {
        Intent intent = new Intent(context, AllPaynimoInstrumentsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(!TextUtils.isEmpty(action))
        {
            intent.setAction(action);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saved_card_activity);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.onboard_window_color));
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.paynimo_toolbar);
        mToolbar.setPadding(0,0,0,0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView toolbarTitle = (TextView) mToolbar.findViewById(R.id.title);
        toolbarTitle.setText("Saved Cards & Banks");

        mToolbar.findViewById(R.id.add).setVisibility(View.GONE);
        mToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_toolbar));

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mList = (RecyclerView) findViewById(R.id.list);
        mNoInstrumentWES = (WalnutEmptyState) findViewById(R.id.no_instrument_wes);

        // The adapter holds this same list object, so getAccounts must change it in place with
        // clear and addAll and then notify, rather than assign a new list.
        mAccounts = new ArrayList<>();
        mAccountsAdapter = new InstrumentAdapterRecycler(this, mAccounts);
        mList.setAdapter(mAccountsAdapter);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The composite must exist before getAccounts runs, because that call adds its
        // subscription to it.
        mDisposable = new CompositeDisposable();
        getAccounts();

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    private void getAccounts()
    {
        // subscribeOn runs the database call on a fresh thread, and observeOn delivers the result
        // on the main thread so the view changes below are allowed. A failed query is only
        // printed, which leaves both views as the layout set them.
        mDisposable.add(Observable.fromCallable(() -> mDBHelper.getCards(3))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe((accounts) ->
                {
                    // For a non-empty result, the empty state is hidden, the list is shown and its
                    // contents are replaced, and notifyDataSetChanged redraws the rows.
                    if(!accounts.isEmpty())
                    {
                        mNoInstrumentWES.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                        mAccounts.clear();
                        mAccounts.addAll(accounts);
                        mAccountsAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // An empty result changes only visibility: mAccounts keeps whatever it
                        // held before, but the list is hidden.
                        mList.setVisibility(View.GONE);
                        mNoInstrumentWES.setVisibility(View.VISIBLE);
                    }
                }, Throwable::printStackTrace));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }

        // Any other menu item also finishes the activity before the default handling runs.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Disposing cancels a query that is still pending, so its callback never touches the views
        // of a destroyed activity.
        mDisposable.dispose();
    }
}
