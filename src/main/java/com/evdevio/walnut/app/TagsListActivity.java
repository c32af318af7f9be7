/*
 * Shows every tag with the number of tagged transactions and their expense total over a date
 * range, and lets the user add tags. The range comes from the launch extras or the saved state,
 * and setupView turns it into month-aligned calendars and the list adapter. refreshView reads tags
 * and transactions off the main thread and hands the sorted result of prepareTags to the adapter.
 * Tapping a tag opens TagTxnListActivity for it. Results from that screen or from settings, and
 * the app-wide update broadcast, reload the list and set a ReloadData result that finish passes to
 * the caller; adding a tag only reloads.
 */
package com.evdevio.walnut.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevio.walnut.app.adapters.TagAdapterRecycler;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Tag;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class TagsListActivity extends AppCompatActivity {

    private final static String TAG = TagsListActivity.class.getSimpleName();

    private  Toolbar mToolbar;
    private  DBHelper mDbHelper;
    private InputMethodManager mInputMethodManager;
    private RecyclerView mTagsListView;
    private ArrayList<Tag> mTagsList;
    private LocalBroadcastManager mLocalBroadcastManager;
    private TagAdapterRecycler mTagsAdapterRecycler;
    private CompositeDisposable mDisposable;
    private Intent mResultIntent;

    private boolean mTagDialogShown = false;

    private Calendar mStartCal, mEndCal, mNow;

    private int mResultCode;
    private long mStartPoint, mEndPoint;

    /**
     * Packs the range as raw extras, as setupView interprets them. StartPoint 0 means start at the
     * month of the first transaction, and EndPoint -1 means the end of the current month.
     */
    public static Intent launchIntent(Context context, long startPoint, long endPoint){
        Intent intent = new Intent(context, TagsListActivity.class);
        intent.putExtra("StartPoint", startPoint);
        intent.putExtra("EndPoint", endPoint);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.tags_list_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_color));
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setPadding(0, 0, 0, 0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView headerTV = (TextView) mToolbar.findViewById(R.id.title);
        headerTV.setText("Tags");

        View mChequeANDRefBalSpinner = mToolbar.findViewById(R.id.chequeANDRefBalSpinner);
        mChequeANDRefBalSpinner.setVisibility(View.GONE);

        mDbHelper = WalnutApp.getInstance().getDbHelper();

        mDisposable = new CompositeDisposable();

        mInputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        mLocalBroadcastManager =  LocalBroadcastManager.getInstance(getApplicationContext());

        // After recreation the saved values win over the intent. Both keep the 0 and -1 sentinels
        // rather than resolved times, so setupView resolves them again.
        if(savedInstanceState == null){
            mStartPoint = getIntent().getLongExtra("StartPoint", 0);
            mEndPoint = getIntent().getLongExtra("EndPoint", -1);
        } else {
            mStartPoint = savedInstanceState.getLong("StartPoint", 0);
            mEndPoint = savedInstanceState.getLong("EndPoint", -1);
        }

        int colorCode = R.drawable.actionbar_bg_walnut;
        Drawable colorDrawable = getResources().getDrawable(colorCode);
        mToolbar.setBackgroundDrawable(colorDrawable);

        // setupView must run first, because refreshView reads mStartCal and mEndCal and fills the
        // adapter created there.
        setupView();
        refreshView();

        Tracker t = ((WalnutApp)getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());

        IntentFilter walnutAppFilter = new IntentFilter();
        walnutAppFilter.addAction("walnut.app.WALNUT_UPDATE");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, walnutAppFilter);

        // The result stays cancelled with no intent unless a reload path calls setResultInfo or
        // the receiver changes it before finish.
        mResultCode = RESULT_CANCELED;
    }

    /**
     * The start is snapped to the first moment of its month, so a StartPoint in mid-month still
     * shows the whole month. A given end point is used as it is.
     */
    private void setupView(){
        mNow = Calendar.getInstance();

        mStartCal = Calendar.getInstance();
        if( mStartPoint != 0 ){
            mStartCal.setTimeInMillis(mStartPoint);
        } else {
            // StartPoint 0 falls back to the date of the first stored transaction.
            Calendar firstTxnCal = mDbHelper.getFirstTransactionDate();
            mStartCal.setTimeInMillis(firstTxnCal.getTimeInMillis());
        }
        Util.DateTimeUtil.setTimeToBeginningOfMonth(mStartCal);

        mEndCal = Calendar.getInstance();
        if( mEndPoint != -1 ){
            mEndCal.setTimeInMillis(mEndPoint);
        } else {
            // mEndCal starts as the current time, so the -1 sentinel gives the end of the current
            // month.
            Util.DateTimeUtil.setTimeToEndOfMonth(mEndCal);
        }
        Log.d(TAG, "Setting endTime to "+mEndCal.getTime()+" mEndPoint "+mEndPoint);

        mTagsList = new ArrayList<>();

        mTagsListView = (RecyclerView) findViewById(R.id.recycler_view);
        mTagsAdapterRecycler = new TagAdapterRecycler(TagsListActivity.this, mTagsList,
                mTagClickListener);
        mTagsAdapterRecycler.setCustomLayoutResId(R.layout.tags_list_item);

        mTagsListView.setAdapter(mTagsAdapterRecycler);
        mTagsListView.setLayoutManager(new LinearLayoutManager(
                TagsListActivity.this, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * Loads tags and the transactions between mStartCal and mEndCal on a new thread, then
     * updates the list on the main thread.
     */
    private void refreshView(){
        mDisposable.add(Observable.fromCallable((Callable<ArrayList<Tag>>) () -> {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(mStartCal.getTimeInMillis());
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(mEndCal.getTimeInMillis());
            ArrayList<Tag> tags = mDbHelper.getAllTags();
            ArrayList<ShortSms> txnList = mDbHelper.getTransactions(null, null, null, start.getTime(), end.getTime(), false);
            ArrayList<Tag> preparedTags = prepareTags(txnList, tags);
            return preparedTags;
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<Tag>>() {
                    @Override
                    public void accept(ArrayList<Tag> list) throws Exception {
                        Log.d(TAG, "got list of txns "+list.size());
                        // The adapter holds this same mTagsList instance, so the list is cleared
                        // and refilled in place before the adapter is notified.
                        mTagsList.clear();
                        mTagsList.addAll(list);
                        mTagsAdapterRecycler.notifyDataSetChanged();
                    }
                }, e -> e.printStackTrace()));
    }

    /**
     * Returns one fresh Tag per distinct name, carrying only the name from the database plus a
     * count of matching transactions and a total of their expense amounts. Names are matched
     * exactly. A transaction tag that is not among the stored tags is ignored, and tags with no
     * transactions stay in the list.
     */
    private ArrayList<Tag> prepareTags(ArrayList<ShortSms> txnList, ArrayList<Tag> tags) {
        ArrayList<Tag> preparedTags = new ArrayList<>();
        Map<String, Tag> tagNamesMap = new HashMap<>();
        for (Tag tag : tags) {
            // Only the first entry of a repeated name is kept, so each name is counted once.
            if (tagNamesMap.containsKey(tag.getTag())) {
                continue; //Duplicate tags
            } else {
                Tag newTag = new Tag();
                newTag.setTag(tag.getTag());
                tagNamesMap.put(tag.getTag(), newTag);
                preparedTags.add(newTag);
            }
        }
        if (txnList != null) {
            for (ShortSms sms : txnList) {
                if (sms == null) {
                    continue;
                }
                // Every non-null entry is cast to Transaction, so getTransactions must return
                // Transaction objects here.
                Transaction txn = (Transaction) sms;
                if (TextUtils.isEmpty(txn.getTxnTags())) {
                    continue;
                }
                // Transaction tags are stored comma-separated, which is why new tag names have
                // their commas stripped before saving.
                String[] txnTags = txn.getTxnTags().split(",");
                for (String txnTag : txnTags) {
                    Tag mTagUp = tagNamesMap.get(txnTag);
                    if (mTagUp != null) {
                        // Every tagged transaction adds to the count, but only expense-account
                        // transactions not flagged as non-expense add to the amount. Example: two
                        // tagged transactions of 100 and 40, where the 40 is flagged not an
                        // expense, give amount 100 and count 2.
                        if (!txn.isNotAnExpense() && txn.isExpenseAccount()) {
                            mTagUp.setAmount(mTagUp.getAmount()+txn.getAmount());
                        }
                        mTagUp.setCount(mTagUp.getCount()+1);
                    }
                }
            }
            // Sorts ascending by amount with ties broken by count, and the reverse then gives
            // descending order. Example: A (500, 2), B (500, 5) and C (900, 1) end as C, B, A.
            // When txnList is null no sort happens and the tags keep the database order.
            Collections.sort(preparedTags, new Comparator<Tag>() {
                @Override
                public int compare(Tag object1, Tag object2) {
                    if (object1.getAmount() == object2.getAmount()) {
                        if (object1.getCount() < object2.getCount()) {
                            return -1;
                        } else if (object1.getCount() > object2.getCount()) {
                            return 1;
                        }
                        return 0;
                    }
                    return Double.compare(object1.getAmount(), object2.getAmount());
                }
            });
            Collections.reverse(preparedTags);
        }
        return preparedTags;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "------- onCreateOptionsMenu------- ");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_tag, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Add tag and settings fall through to the superclass. Home finishes the activity and
        // consumes the event, and any other item also finishes the activity.
        switch (itemId) {
            case R.id.action_add_tag:
                showAddTagDialog();
                break;
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
            case R.id.action_settings:
                Intent mStartSettingsActivity = new Intent(this, AppSettingsActivity.class);
                mStartSettingsActivity.setAction("SettingTags");
                // onActivityResult matches request code 4447 to reload after settings change.
                startActivityForResult(mStartSettingsActivity, 4447);
                break;
            default:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAddTagDialog() {
        // The flag blocks a second dialog while one is open, and onDismiss clears it.
        if (mTagDialogShown){
            return;
        }
        mTagDialogShown = true;

        // The duplicate check uses this snapshot, taken when the dialog opens.
        final ArrayList<Tag> mTags = mDbHelper.getAllTags();
        View mView = getLayoutInflater().inflate(R.layout.show_tags_adding_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(mView)
                .setTitle(R.string.add_transaction_tag_label_new_tag)
                .setPositiveButton(R.string.add, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        final EditText newTagET = (EditText) mView.findViewById(R.id.new_tag);
        newTagET.setHint("Tag Name");
        // The field starts with # and the cursor after it. Both submit paths drop the first
        // character, so they rely on it being #.
        newTagET.setText("#");
        newTagET.setSelection(1);
        newTagET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // If the user deletes the leading #, it is put back and the cursor is moved to the
                // end. setText triggers this watcher again, and the second call sees the # and
                // stops.
                if(s.toString().startsWith("#") == false){
                    newTagET.setText("#"+newTagET.getText());
                    newTagET.setSelection(newTagET.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        final AlertDialog alertDialog =  alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mInputMethodManager.showSoftInput(newTagET, 0);
                // The positive button was given a null listener. Its click handler is replaced
                // here, once the dialog is shown and the button exists, so the dialog closes only
                // when the code below dismisses it.
                Button mAddButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                mAddButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Spaces and commas are removed and the leading # is dropped; for example,
                        // "#my food," becomes "myfood". An empty name just closes the dialog.
                        String nTag = newTagET.getText().toString().replace(" ", "").replace(",", "");
                        nTag = nTag.substring(1);
                        boolean exists = false;
                        if (!TextUtils.isEmpty(nTag)) {
                            for(Tag mTag : mTags){
                                // Names that differ only in case count as existing here. An
                                // existing name is skipped without saving, and the dialog still
                                // closes.
                                if(mTag.getTag().equalsIgnoreCase(nTag)){
                                    exists = true;
                                    break;
                                }
                            }
                            if(!exists) {
                                mDbHelper.addTag(nTag);
                                WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
                                refreshView();
                            }

                            if (!isFinishing() && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                        } else {
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTagDialogShown = false;
            }
        });

        if (!isFinishing()) {
            alertDialog.show();
        }
        // Pressing Done on the keyboard saves the tag the same way as Add, but it also hides the
        // keyboard and compares names exactly, including case. It leaves the dialog open when the
        // name is empty. Returning false lets the default Done handling run too.
        newTagET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String nTag = v.getText().toString().replace(" ", "").replace(",", "");
                    nTag = nTag.substring(1);
                    mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    if (!TextUtils.isEmpty(nTag)) {
                        boolean exists = false;
                        for(Tag mTag : mTags){
                            if(TextUtils.equals(mTag.getTag(), nTag)){
                                exists = true;
                            }
                        }
                        if (exists == false) {
                            mDbHelper.addTag(nTag);
                            WalnutApp.getInstance().sendAppStatsHit("TagAdded", TAG, 1);
                            refreshView();
                        }

                        if (!isFinishing() && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "---------- onStart-----------");

    }

    @Override
    protected void onActivityResult(int reqstCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult resultCode:" + resultCode + " reqstCode:" + reqstCode);

        // Both reloads also set a ReloadData result, so the screen that opened this one reloads
        // after finish.
        switch (reqstCode) {
            case 4447:
                if (resultCode == RESULT_OK){
                    refreshView();
                    setResultInfo(new Intent("ReloadData"), RESULT_OK);
                }
                break;
            case 4532:
                // From the tag's transaction list, only a ReloadData action triggers a reload.
                // This case then falls into default, which only breaks.
                if (resultCode == RESULT_OK && TextUtils.equals(data.getAction(), "ReloadData")){
                    refreshView();
                    setResultInfo(new Intent("ReloadData"), RESULT_OK);
                }
            default:
                break;
        }
    }

    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter stores its holder as each row view's tag, and rows without a holder or
            // tag are ignored.
            TagAdapterRecycler.TagHolder holder = (TagAdapterRecycler.TagHolder) v.getTag();
            if( holder != null && holder.tag != null ){
                Calendar calendar = Calendar.getInstance();
                // The month label is taken from the raw mStartPoint, not from mStartCal. With the
                // 0 sentinel it names the month of the epoch in the device time zone. The raw
                // points, sentinels included, are passed on to the next screen.
                calendar.setTimeInMillis(mStartPoint);
                Intent intent = TagTxnListActivity.launchIntent(TagsListActivity.this, holder.tag.getTag(),
                        mStartPoint, mEndPoint, "#"+holder.tag.getTag(),
                        calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
                // Request code 4532 routes the result to the reload case in onActivityResult.
                startActivityForResult(intent, 4532);
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The raw points are saved so that onCreate restores the same range.
        outState.putLong("StartPoint", mStartPoint);
        outState.putLong("EndPoint", mEndPoint);
    }

    public void setResultInfo(Intent intent, int resultCode){
        mResultIntent = intent;
        mResultCode = resultCode;
    }

    @Override
    public void finish(){
        setResult(mResultCode, mResultIntent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "---------- onDestroy-----------");
        // Pairs with the registration in onCreate.
        mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
    }

    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mWalnutReceiver : " + intent.getAction());
            // An app-wide update marks the result as ReloadData and reloads the tags.
            if ("walnut.app.WALNUT_UPDATE".equals(intent.getAction())) {
                mResultIntent = new Intent();
                mResultIntent.setAction("ReloadData");
                mResultCode = RESULT_OK;

                refreshView();
            }
        }
    };

}
