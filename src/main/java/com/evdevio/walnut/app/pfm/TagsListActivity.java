/*
 * Shows tags in a list and keeps a date range (startPoint/endPoint) that is passed on to each
 * tag's transaction screen. The range comes from intent extras or saved state, with 0 and -1
 * meaning no bound. loadTags runs TagsLoader off the main thread and delivers results to
 * TagsConsumer on the main thread. Three paths reload the tags and set resultIntent to ReloadData
 * with RESULT_OK: a local walnut.app.WALNUT_UPDATE broadcast, a ReloadData result from a child
 * screen, and an OK result for request 4447. The overridden finish() then returns that result to
 * the caller.
 */
package com.evdevio.walnut.app.pfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevio.walnut.app.adapters.TagsAdapter;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.pfm.preferences.tag.TagsPrefActivity;
import com.evdevio.walnut.app.utility.AppUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import databinding.ActivityTagsTxnListBinding;
import dialogs.AddTagDialog;
import layouts.SpendToolbarBinding;
import logging.AppLogger;
import observers.TagsConsumer;
import observers.TagsErrorHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TagsListActivity extends AppCompatActivity {

    /**
     * Epoch millis. The defaults 0 and -1 are replaced in the calendars by the first transaction
     * date and the end of today, while these fields keep the raw values that are saved and passed
     * on.
     */
    public long startPoint, endPoint;

    public Calendar startCalendar, endCalendar;
    public ArrayList<Tag> tags;

    public ActivityTagsTxnListBinding binding;
    public WalnutDatabase database;
    public SpendToolbarBinding toolbarBinding;
    public TagsAdapter adapter;

    public RecyclerView recyclerView;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Returned by finish(). Until a reload happens this is a null intent with RESULT_CANCELED;
     * after one it is an intent with action ReloadData and RESULT_OK.
     */
    public Intent resultIntent;
    public int resultCode;

    public CompositeDisposable disposables;

    public final TagClickListener tagClickListener = new TagClickListener();
    class TagClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            TagsAdapter.TagViewHolder holder = (TagsAdapter.TagViewHolder)view.getTag();
            // Taps on a row without a holder or bound item are ignored.
            if(holder == null || holder.item == null) {
                return;
            }
            // The month label comes from startPoint itself, not startCalendar, so when startPoint
            // is 0 it is computed from time 0 rather than from the first transaction date.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startPoint);
            Intent txnsActIntent = TagTxnListActivity.createIntent(startPoint, endPoint,
                    TagsListActivity.this,holder.item.getTag(),"#" + holder.item.getTag(),
                    calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            // Returns through the REQ_CODE_TAG_TXNS branch, where only a ReloadData action
            // triggers a reload.
            TagsListActivity.this.startActivityForResult(txnsActIntent, REQ_CODE_TAG_TXNS);
        }
    }

    public final WalnutUpdateReceiver walnutReceiver = new WalnutUpdateReceiver();
    class WalnutUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "mWalnutReceiver : "+intent.getAction());
            // Any other action is only logged. This one marks the result as ReloadData so the
            // caller learns of the change when this screen finishes.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                resultIntent = new Intent();
                resultIntent.setAction("ReloadData");
                resultCode = RESULT_OK;
                loadTags();
            }

        }
    }


    private static final String TAG = "TagsListActivity";

    /**
     * Shared by the tag-transaction screen and TagsPrefActivity, so both results go through the
     * same ReloadData check.
     */
    private static final int REQ_CODE_TAG_TXNS = 4532;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "---------- OnCreate-----------");
        binding = ActivityTagsTxnListBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.home_layout_top));
        toolbarBinding = binding.toolbarBinding;
        toolbarBinding.toolbar.setPadding(0,0,0,0);
        setSupportActionBar(toolbarBinding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarBinding.title.setText(getString(R.string.tags));
        toolbarBinding.logo.setVisibility(View.GONE);

        database = WalnutDatabase.getInstance(this);

        disposables = new CompositeDisposable();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // On recreation the saved range wins over the launch extras, so the range survives a
        // configuration change.
        if (savedInstanceState == null) {
            startPoint = getIntent().getLongExtra("StartPoint", 0);
            endPoint = getIntent().getLongExtra("EndPoint", -1);
        } else {
            startPoint = savedInstanceState.getLong("StartPoint", 0);
            endPoint = savedInstanceState.getLong("EndPoint", -1);
        }
        toolbarBinding.toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_bg));

        Calendar calendar = Calendar.getInstance();
        startCalendar = Calendar.getInstance();
        if (startPoint != 0) {
            startCalendar.setTimeInMillis(startPoint);
        } else {
            // With no start bound, the first transaction date is used and then moved to start of
            // day. For example, a first transaction at 15:30 gives 00:00 of that day.
            calendar = database.getFirstTransactionDate();
            startCalendar.setTimeInMillis(calendar.getTimeInMillis());
        }
        AppUtils.CalendarHelper.setStartOfDay(startCalendar);

        endCalendar = Calendar.getInstance();
        // An explicit endPoint is used exactly as given. Only the -1 default is moved, from now to
        // the end of today.
        if (endPoint != -1) {
            endCalendar.setTimeInMillis(endPoint);
        } else {
            AppUtils.CalendarHelper.setEndOfDay(endCalendar);
        }

        AppLogger.debug(TAG, "Setting endTime to " + endCalendar.getTime() + " mEndPoint " + endPoint);

        tags = new ArrayList<>();

        recyclerView = binding.recyclerView;
        adapter = new TagsAdapter(this, tags, tagClickListener );
        // The layout override is set before the adapter is attached to the RecyclerView.
        adapter.layoutResId = R.layout.list_tag_view_new2;
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadTags();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("walnut.app.WALNUT_UPDATE");
        // Registered after the first load and unregistered in onDestroy.
        localBroadcastManager.registerReceiver(walnutReceiver, intentFilter);

        // resultIntent stays null here, so finishing without any reload reports a cancelled
        // result.
        resultCode = RESULT_CANCELED;

    }


    @Override
    public final void onStart() {
        super.onStart();
        AppLogger.info(TAG,"---------- onStart-----------");
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        AppLogger.info(TAG,"---------- onDestroy-----------");

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(walnutReceiver);
        }
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppLogger.info(TAG, "------- onCreateOptionsMenu------- ");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_list_view, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            intent = new Intent(this, TagsPrefActivity.class);
            // Uses the same request code as the tag-transaction screen, so a ReloadData result
            // from the settings screen also refreshes this list.
            this.startActivityForResult(intent, REQ_CODE_TAG_TXNS);
        } else if (id == R.id.action_add_tag) {
            // Skips creating the dialog while the activity is already finishing.
            if(!isFinishing()) {
                final AddTagDialog dialog = new AddTagDialog(this, "", new TagAddListener(this));
                dialog.show();
            }
        } else if (id == android.R.id.home) {
            // Home finishes and returns immediately. Any unmatched item also finishes, but then
            // falls through to super.
            finish();
            return true;
        } else {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void finish() {
        // Every exit through finish hands back whatever result the reload paths have recorded.
        setResult(resultCode, resultIntent);

        super.finish();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4447){
            if (resultCode == RESULT_OK){
                loadTags();
                resultIntent = new Intent();
                resultIntent.setAction("ReloadData");
                this.resultCode = RESULT_OK;
            }
        } else if (requestCode == REQ_CODE_TAG_TXNS) {
            if (resultCode == RESULT_OK) {
                // TextUtils.equals tolerates a null action, so an OK result without ReloadData is
                // ignored.
                if (TextUtils.equals(data.getAction(), "ReloadData")){
                    loadTags();
                    resultIntent = new Intent();
                    resultIntent.setAction("ReloadData");
                    this.resultCode = RESULT_OK;
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the raw values, including the 0 and -1 defaults, so the restore branch in onCreate
        // rebuilds the same calendars.
        outState.putLong("StartPoint", startPoint);
        outState.putLong("EndPoint", endPoint);
    }

    public final void loadTags() {
        // Each load is added to disposables. Failures go to TagsErrorHandler instead of reaching
        // TagsConsumer.
        disposables.add(
                Observable.fromCallable(new TagsLoader(0, this))
                        .subscribeOn(zq.a_2.d)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new TagsConsumer(this), new TagsErrorHandler()));

    }

}
