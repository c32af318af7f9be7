/*
 * Lists spam SMS grouped by sender, with a header card, an unread count and three toolbar actions:
 * mark all spam as read, delete all spam, and toggle spam notifications. refreshView loads the
 * data on a new thread through DBHelper.getSpam, turns it into Sender rows and applies them on the
 * main thread. Local broadcasts about new or unread SMS, and RESULT_OK from an opened sender
 * screen, trigger a reload. Marking and deleting need the app to be the default SMS app. If it is
 * not, the activity asks to become default, remembers the pending action in a flag, and
 * onActivityResult resumes that action when REQ_CODE_LAUNCH_AS_DEFAULT_SMS_APP_ACTIVITY returns
 * and the app is now default. Rx work is collected in mDisposable, which is disposed in onDestroy.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SenderAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Sender;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.PriorityList;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.evdevio.walnut.app.views.WalnutEmptyState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class SmsSpamActivity extends AppCompatActivity {
    static final String TAG = "SmsSpamActivity";

    private CompositeDisposable mDisposable;
    private RecyclerView mList;
    private DBHelper mDBHelper;
    /**
     * Backing list of the adapter. After a non-empty load it holds a type 0 header placeholder
     * first, followed by one type 4 entry per spam sender; it is empty when there is no spam.
     */
    private ArrayList<Sender> mSenderList;
    private SenderAdapter mSenderAdapter;
    private TextView mUnreadCnt;
    private WalnutEmptyState mNoSpamSenderWES;

    private LocalBroadcastManager mLocalBroadcastManager;

    private ImageView mDeleteAll, mMarkAsRead, mNotificationPref;
    /**
     * Pending actions to resume in onActivityResult once the app has become the default SMS app;
     * both are cleared if it has not.
     */
    private boolean mShowDeleteSpamDialog = false, mIsMarkAsRead = false;
    /**
     * Set when the activity is launched with the "DeleteAllSpams" action. The first load that
     * finds spam clears it and opens the delete confirmation, so this happens only once.
     */
    private boolean mDeleteAllSpams = false;


    /**
     * Both totals are reset at the start of refreshView, summed on the loader thread and read on
     * the main thread after the list arrives; the header title shows mSpamCount.
     */
    private int mUnreadCntValue;
    int mSpamCount;


    /**
     * The single progress dialog shared by markAsRead and deleteSpam, null when none is shown.
     * markAsRead and showDeleteSpamSMSesDialog refuse to start while it is set.
     */
    AlertDialog mDialog;
    private SharedPreferences mSp;

    public static Intent launchIntent(Context context) {
        Intent intent = new Intent(context, SmsSpamActivity.class);
        return intent;
    }

    /**
     * Uses the same activity as launchIntent but adds an action that makes onCreate set
     * mDeleteAllSpams, so the delete confirmation opens after spam has loaded.
     */
    public static Intent launchIntentForDeleteAllSpam(Context context) {
        Intent intent = new Intent(context, SmsSpamActivity.class);
        intent.setAction("DeleteAllSpams");
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_spam);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.deep_orange_800));
        }

        if((getIntent() != null) && (TextUtils.equals(getIntent().getAction(), "DeleteAllSpams"))) {
            mDeleteAllSpams = true;
        }

        mDisposable = new CompositeDisposable();
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        final TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText("Spam");

        mUnreadCnt = (TextView) findViewById(R.id.toolbar_unread_count);

        mNoSpamSenderWES = (WalnutEmptyState) findViewById(R.id.empty_state);
        mNoSpamSenderWES.setMessage("No Spam messages!", false);

        mList = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mList.setLayoutManager(llm);

        mSenderList = new ArrayList<>();
        mSenderAdapter = new SenderAdapter(this, mSenderList, mItemClickListener);
        // The header is inflated here, before any load. This is needed because the loader result
        // calls the header creator's refreshView, which uses the title view set in getView.
        mSenderAdapter.setHeaderView(mSpamHeaderViewCreator.getView(mList));
        mList.setAdapter(mSenderAdapter);

        // When the app is not the default SMS app, the first time it asks directly; after the
        // request has been shown once, it offers a snackbar whose action asks again.
        if(!SmsUtil.isDefaultSmsApp(this)) {
            if(!SmsUtil.isDefaultSmsAppDialogShown(this)) {
                SmsUtil.askToBeDefaultSmsApp(this);
            } else {
                final SmsSpamActivity context = this;
                Snackbar.make(mList, "Make Walnut as default SMS App for better experience", Snackbar.LENGTH_LONG)
                        .setAction("Yes", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SmsUtil.askToBeDefaultSmsApp(context);
                            }
                        })
                        .show();
            }
        }

        mDeleteAll = (ImageView) findViewById(R.id.toolbar_delete_all);
        mDeleteAll.setVisibility(View.GONE);
        // Deleting needs the default SMS app. If the app is not default, it asks to become default
        // and sets mShowDeleteSpamDialog, so onActivityResult can open the confirmation
        // afterwards.
        RxView.clicks(mDeleteAll).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if(!SmsUtil.isDefaultSmsApp(SmsSpamActivity.this)) {
                    SmsUtil.askToBeDefaultSmsApp(SmsSpamActivity.this);
                    mShowDeleteSpamDialog = true;
                } else {
                    showDeleteSpamSMSesDialog();
                }
            }
        });

        final SmsSpamActivity activity = this;
        mMarkAsRead = (ImageView) findViewById(R.id.toolbar_mark_as_read);
        mMarkAsRead.setVisibility(View.VISIBLE);
        // Same pattern as delete: without default-app status, mIsMarkAsRead is set so markAsRead
        // runs from onActivityResult after the request succeeds.
        RxView.clicks(mMarkAsRead).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if(!SmsUtil.isDefaultSmsApp(activity)) {
                    mIsMarkAsRead = true;
                    SmsUtil.askToBeDefaultSmsApp(activity);
                } else {
                    markAsRead();
                }
            }
        });

        mNotificationPref = (ImageView) findViewById(R.id.toolbar_notification_pref);
        if(SmsUtil.shouldShowSpamNotification(this)) {
            mNotificationPref.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stat_notifications_active));
        } else {
            mNotificationPref.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stat_notifications_off));
        }
        mNotificationPref.setVisibility(View.VISIBLE);
        // Reads the current setting, shows the icon and toast for the opposite state, and then
        // stores that flipped value.
        RxView.clicks(mNotificationPref).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                boolean isNotificationEnabled = SmsUtil.shouldShowSpamNotification(activity);
                if(isNotificationEnabled) {
                    mNotificationPref.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stat_notifications_off));
                    Toast.makeText(activity, "Spam SMS notification disabled", Toast.LENGTH_SHORT).show();
                    WalnutApp.getInstance().sendAppStatsHit("SpamNotification", "Disabled", (long) 1);
                } else {
                    mNotificationPref.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stat_notifications_active));
                    Toast.makeText(activity, "Spam SMS notification enabled", Toast.LENGTH_SHORT).show();
                    WalnutApp.getInstance().sendAppStatsHit("SpamNotification", "Enabled", (long) 1);
                }
                SmsUtil.setShowSpamNotification(activity, !isNotificationEnabled);
            }
        });
        refreshView();

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("walnut.app.WALNUT_UPDATE_NEW_SMS");
        filter.addAction("walnut.app.WALNUT_UPDATE_SMS_UNREAD");
        mLocalBroadcastManager.registerReceiver(mWalnutReceiver, filter);

        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // The same preference is written again in onDestroy, so it holds the time the spam screen
        // was last opened or closed.
        mSp.edit().putLong("Pref-LastSpamSeenTime", System.currentTimeMillis()).apply();

        WalnutApp app = (WalnutApp) SmsSpamActivity.this.getApplication();
        Tracker tracker = app.getTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Marks every unread spam SMS as read on a new thread, keeps the progress dialog up for at
     * least 3000 ms, then reloads the list and sets RESULT_OK.
     */
    private void markAsRead() {
        // An open progress dialog means a mark or delete is in progress, so this call is dropped.
        if(mDialog != null){
            return;
        }

        // Cleared first so a later default-app result does not run the mark a second time.
        mIsMarkAsRead = false;
        mDialog = Util.showProgressDialog(this, R.color.deep_orange_600, "Marking as read");

        long startTime = System.currentTimeMillis();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(5018);

        final SmsSpamActivity activity = this;
        mDisposable.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean smsMarkedAsRead = false;

                // The SMS provider is updated only for messages that are unread and have a URI;
                // the app database is updated for every returned message.
                ArrayList<ShortSms> smses = mDBHelper.getSpamUnreadSms(SmsSpamActivity.this);
                for (ShortSms sms : smses) {
                    // call SMS provider API
                    if (sms.isUnread() && sms.getUri() != null) {
                        SmsUtil.markSmsAsRead(activity, sms);
                    }

                    mDBHelper.markSmsAsRead(sms);
                }

                // True when at least one message was returned. An empty list gives false, which
                // closes the dialog immediately instead of waiting out the 3000 ms.
                if (!smses.isEmpty()) {
                    smsMarkedAsRead = true;
                }
                return smsMarkedAsRead;
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean state) throws Exception {
                if(!activity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                    long endTime = System.currentTimeMillis();
                    long diff = endTime - startTime;
                    // A short run is padded to 3000 ms. For example, if marking took 500 ms, the
                    // dismissal is posted to run 2500 ms later, and the state is checked again
                    // before dismissing.
                    if(diff > 3000 || !state) {
                        mDialog.dismiss();
                        mDialog = null;
                    } else {
                        mMarkAsRead.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!activity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                                    try {
                                        mDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, "caught " + e);
                                    } finally {
                                        mDialog = null;
                                    }
                                }
                            }
                        }, 3000 - diff);
                    }
                }
                // Runs for every delivered result, even when the dialog checks above failed, so
                // the unread count is reloaded.
                setResult(RESULT_OK);
                refreshView();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On error the dialog is dismissed and cleared, so mDialog no longer blocks later
                // actions.
                throwable.printStackTrace();
                if(mDialog != null) {
                    try {
                        mDialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, "caught " + e);
                    } finally {
                        mDialog = null;
                    }
                }
            }
        }));

        WalnutApp.getInstance().sendAppStatsHit("MarkAllAsRead", "Spam", (long) 1);
    }

    /**
     * getView inflates the header and wires its empty-spam button to deleteAllSpamSMSes.
     * refreshView writes the title from mSpamCount, so it must run after getView and after a load.
     */
    private SenderAdapter.HeaderViewCreator mSpamHeaderViewCreator = new SenderAdapter.HeaderViewCreator() {
        private View mSpamHeaderView;
        private TextView mTitle, mEmptySpamBtn;
        private CardView mHeaderCV;

        public View getView(ViewGroup parent) {
            mSpamHeaderView = LayoutInflater.from(SmsSpamActivity.this).inflate(R.layout.sender_item_header_view, parent, false);
            mHeaderCV = (CardView) mSpamHeaderView.findViewById(R.id.cv_sender_item_header_view);
            mTitle = (TextView) mSpamHeaderView.findViewById(R.id.title);

            mEmptySpamBtn = (TextView) mSpamHeaderView.findViewById(R.id.empty_spam);
            mEmptySpamBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAllSpamSMSes();
                }
            });
            return mSpamHeaderView;
        }

        public void refreshView() {
            // Picks the singular or plural word: a count of 1 gives "SMS", and a count of 5 gives
            // "SMSes".
            mTitle.setText(getString(R.string.sms_spam_desc, String.valueOf(mSpamCount), mSpamCount == 1 ? "SMS" : "SMSes"));
        }
    };

    /**
     * Rebuilds the sender list from the database on a new thread. Each PriorityList becomes one
     * Sender whose count is its SMS count. The unread and spam totals are summed along the way,
     * and the adapter, empty state and counters are updated on the main thread.
     */
    private void refreshView() {
        mUnreadCntValue = 0;
        mSpamCount = 0;

        final SmsSpamActivity activity = this;
        mDisposable.add(Observable.fromCallable(new Callable<ArrayList<Sender>>() {
            @Override
            public ArrayList<Sender> call() throws Exception {
                // The last argument to getSpam is true exactly when this app is not the default
                // SMS app.
                boolean syncedWithProvider = !SmsUtil.isDefaultSmsApp(activity);
                ArrayList<PriorityList> priioritySenders = mDBHelper.getSpam(activity, null, null, null, syncedWithProvider);
                ArrayList<Sender> senderList = new ArrayList<>();
                for (PriorityList list : priioritySenders) {
                    Sender sender = new Sender();
                    sender.accountUUID = list.account.getUuid();
                    sender.sender = list.account.getDisplayName();
                    sender.date = list.mostRecent.getDate().getTime();
                    sender.count = list.sms.size();
                    sender.unreadCnt = list.unreadCnt;
                    sender.description = list.mostRecent.getBody();
                    sender.smses = list.sms;
                    sender.mostRecentSMS = list.mostRecent;
                    // Every loaded sender gets type 4; the header placeholder added later uses
                    // type 0, which deleteSpam skips.
                    sender.type = 4;
                    sender.account = list.account;
                    sender.senderName = list.accountRefName;
                    senderList.add(sender);
                    // Summed per sender. For example, senders with 2 and 3 unread messages give an
                    // unread total of 5, shown in the toolbar as "(5)".
                    mUnreadCntValue += list.unreadCnt;
                    mSpamCount += sender.smses.size();

                }
                return senderList;
            }
        }).subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ArrayList<Sender>>() {
            @Override
            public void accept(ArrayList<Sender> senderList) throws Exception {
                // The list is cleared and rebuilt in full on each load, so repeated broadcasts do
                // not duplicate rows.
                mSenderList.clear();
                // The header row and the list are shown only when spam senders exist; otherwise
                // the empty-state view replaces the list.
                if (senderList.size() > 0) {
                    // header row
                    Sender sender = new Sender();
                    sender.type = 0;
                    mSenderList.add(sender);

                    mNoSpamSenderWES.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);

                    mSpamHeaderViewCreator.refreshView();
                    // The flag is cleared before the delete starts, so later reloads do not open
                    // the confirmation again.
                    if(mDeleteAllSpams) {
                        mDeleteAllSpams = false;
                        deleteAllSpamSMSes();
                    }
                } else {
                    mList.setVisibility(View.GONE);
                    mNoSpamSenderWES.setVisibility(View.VISIBLE);
                }

                // Added after the optional header, so the header stays at index 0.
                mSenderList.addAll(senderList);
                mSenderAdapter.notifyDataSetChanged();

                mUnreadCnt.setText("(" + mUnreadCntValue + ")");
            }

        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        }));
    }

    /**
     * Only views tagged with a SenderViewHolder open the sender screen; any other click is
     * ignored.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() != null) {
                if(view.getTag() instanceof SenderAdapter.SenderViewHolder) {
                    SenderAdapter.SenderViewHolder senderHolder = (SenderAdapter.SenderViewHolder) view.getTag();
                    Sender sender = senderHolder.sender;
                    // Opened for a result; RESULT_OK from that screen reloads this list in
                    // onActivityResult.
                    startActivityForResult(SmsSenderActivity.launchIntent(SmsSpamActivity.this, sender.accountUUID, 0),
                            REQ_CODE_SHOW_SMS_PRIORITY_SENDER_ACTIVITY);
                }
            }
        }
    };

    /**
     * Shared entry point for the header's empty button and the "DeleteAllSpams" launch. It either
     * shows the confirmation or first asks to become the default SMS app, leaving the confirmation
     * pending.
     */
    final void deleteAllSpamSMSes() {
        if(!SmsUtil.isDefaultSmsApp(this)) {
            SmsUtil.askToBeDefaultSmsApp(SmsSpamActivity.this);
            mShowDeleteSpamDialog = true;
        } else {
            showDeleteSpamSMSesDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private static final int REQ_CODE_SHOW_SMS_PRIORITY_SENDER_ACTIVITY = 4524;
    private static final int REQ_CODE_LAUNCH_AS_DEFAULT_SMS_APP_ACTIVITY = 4525;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SHOW_SMS_PRIORITY_SENDER_ACTIVITY:
                if(resultCode == RESULT_OK) {
                    refreshView();
                    setResult(RESULT_OK);
                }
                break;

            case REQ_CODE_LAUNCH_AS_DEFAULT_SMS_APP_ACTIVITY:
                // After becoming default, it cancels notification 54326, resets the stored
                // non-default spam count to 0 and starts three background services. It then
                // resumes one pending action, with mark-as-read taking precedence when both flags
                // are set.
                if (SmsUtil.isDefaultSmsApp(this)) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        nm.cancel(54326);
                    }
                    mSp.edit().putInt("Pref-NonDefaultSpamCount", 0).apply();
                    WalnutApp.startServiceToSetProbabilities(true, false);
                    WalnutApp.startServiceToReadReceivedSms(false, false);
                    WalnutApp.startServiceToReadSentSms(false, true);
                    if(mIsMarkAsRead) {
                        markAsRead();
                    } else if(mShowDeleteSpamDialog) {
                        showDeleteSpamSMSesDialog();
                    }
                } else {
                    // The request was declined, so both pending actions are dropped.
                    mIsMarkAsRead = false;
                    mShowDeleteSpamDialog = false;
                }
                break;

            default:
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mWalnutReceiver);
        }
        if(mDisposable != null) {
            mDisposable.dispose();
        }

        // mSp is assigned in onCreate, so this relies on onCreate having run to that point.
        mSp.edit().putLong("Pref-LastSpamSeenTime", System.currentTimeMillis()).apply();
    }

    /**
     * Asks for confirmation before deleting all spam. It returns early while a progress dialog is
     * open. It clears the pending flag, and on "Yes" it calls deleteSpam unless the activity is
     * finishing.
     */
    private void showDeleteSpamSMSesDialog() {

        if(mDialog != null) {
            return;
        }
        mShowDeleteSpamDialog = false;

        final Context context = this;
        android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        builder.setMessage("Delete all spam SMSes ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!isFinishing()) {
                    deleteSpam();
                }
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        builder.show();
    }

    /**
     * Deletes the SMS threads of every listed spam sender on a new thread. It reports the outcome
     * in a toast once the progress dialog has been up for at least 3000 ms, then reloads.
     */
    private void deleteSpam() {
        WalnutApp.getInstance().sendAppStatsHit("SmsDeletedAll", "Spam", (long) 0);
        mDialog = Util.showProgressDialog(this, R.color.deep_orange_600, "Deleting all spam SMSes");

        long startTime = System.currentTimeMillis();

        // The copy is taken on the main thread, so a refresh that clears and refills mSenderList
        // does not change the list being iterated on the worker thread.
        final ArrayList<Sender> list = new ArrayList<>(mSenderList);

        final SmsSpamActivity activity = this;
        mDisposable.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // True if at least one sender's thread was deleted. A list holding only the
                // header, or one where every deletion fails, returns false.
                boolean deleteState = false;

                for (Sender sender : list) {
                    if (sender.type == 0) {
                        // do nothing
                    } else {
                        if (SmsUtil.deleteThread(activity, sender.smses)) {
                            deleteState = true;
                        }
                    }
                }
                return deleteState;
            }
        })
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(final Boolean state) throws Exception {
                if(!activity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                    long endTime = System.currentTimeMillis();
                    long diff = endTime - startTime;
                    // Same 3000 ms rule as markAsRead. For example, a delete finishing in 1000 ms
                    // shows its toast and closes the dialog 2000 ms later.
                    if(diff > 3000 || !state) {
                        mDialog.dismiss();
                        mDialog = null;
                        if(state) {
                            Toast.makeText(SmsSpamActivity.this, "Spam SMSes deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SmsSpamActivity.this, "Delete failed", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(!activity.isFinishing() && mDialog != null && mDialog.isShowing()) {
                                    if(state) {
                                        Toast.makeText(activity, "Spam SMSes deleted", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(activity, "Delete failed", Toast.LENGTH_SHORT).show();
                                    }
                                    try {
                                        mDialog.dismiss();
                                    } catch (Exception e) {
                                        Log.e(TAG, "caught " + e);
                                    } finally {
                                        mDialog = null;
                                    }
                                }
                            }
                        }, 3000 - diff);
                    }
                    // Unlike markAsRead, the result is set and the list reloaded only when the
                    // dialog check above passed.
                    setResult(RESULT_OK);
                    refreshView();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                if(mDialog != null) {
                    try {
                        mDialog.dismiss();
                    } catch (Exception e) {
                        Log.e(TAG, "caught " + e);
                    } finally {
                        mDialog = null;
                    }
                }
            }
        }));
    }

    /**
     * Registered in onCreate for exactly these two actions and unregistered in onDestroy; either
     * action triggers a full reload.
     */
    private final BroadcastReceiver mWalnutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_NEW_SMS") ||
                TextUtils.equals(intent.getAction(), "walnut.app.WALNUT_UPDATE_SMS_UNREAD")) {
                refreshView();
            }
        }
    };
}
