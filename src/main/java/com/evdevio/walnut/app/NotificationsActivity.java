/*
 * Shows the stored notifications in a vertical list, can scroll to one whose UUID arrives as an
 * intent extra, and adds a synthetic auto-backup status entry. onCreate loads the rows from the
 * database and filters them. It places the backup entry according to the sync and preference
 * state, then wires the adapter's favourite and action callbacks. An action click either launches
 * the action's intent or first routes through phone OTP verification, resuming in onActivityResult
 * through the remembered mAction. Favouriting sends the flag to the backend on a background thread
 * and then writes the notification to the local database.
 */
package com.evdevio.walnut.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMarkfavNotification;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.adapters.NotificationAdapterRecycler;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Notification;
import com.evdevio.walnut.app.components.NotificationInfo;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {
    private static final String TAG = NotificationsActivity.class.getSimpleName();

    private Toolbar                     mToolbar;
    private RecyclerView                mList;
    private NotificationAdapterRecycler mNotificationAdapter;
    private ArrayList<Notification>     mNotifications;
    /**
     * Stays null unless the activity was started with launchIntentWithHighlight.
     */
    private String                      mSelectedNotificationUUID = null;
    private DBHelper                    mDBHelper;
    private SharedPreferences           sp;

    /**
     * Action waiting on the OTP verification result; it is set on click and cleared when request
     * 4481 returns.
     */
    private NotificationInfo.Action mAction;

    /**
     * True only between onStart and onStop, and public so other code can check whether this screen
     * is showing.
     */
    public boolean isRunning = false;

    public static Intent launchIntent(Context context) {
        Intent mainIntent = new Intent(context, NotificationsActivity.class);
        return mainIntent;
    }

    /**
     * Puts the notification's UUID under the "NotificationUUID" extra, which onCreate reads back
     * to choose the row to scroll to.
     */
    public static Intent launchIntentWithHighlight(Context context, Notification notification) {
        Intent mainIntent = new Intent(context, NotificationsActivity.class);
        mainIntent.putExtra("NotificationUUID", notification.getUUID());
        return mainIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);

        // The status bar colour setter exists only from Lollipop on, so older devices keep the
        // theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.alerts_cardbar_message_background));
        }

        mSelectedNotificationUUID = getIntent().getStringExtra("NotificationUUID");

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_grey_bg));

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mList = findViewById(R.id.notifications_list);
        mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mNotifications = new ArrayList<>();

        // Rows keep database order, and the index is taken after the add, so it is a position in
        // the filtered list. For example, with types [0, 3, 5] and the UUID on the type-5 row, the
        // index is 1.
        for(Notification notification : WalnutApp.getInstance().getDbHelper().getNotifications()) {
            if(notification.getType() == 0) {
                // Notifications of type 0 are not listed
            } else {
                mNotifications.add(notification);
                if(mSelectedNotificationUUID != null && TextUtils.equals(notification.getUUID(), mSelectedNotificationUUID)) {
                    notificationIndex = mNotifications.indexOf(notification);
                }
            }
        }

        //This section of the code is to add an auto backup status at the end of the List...
        //or insert it at position 0 if sync or auto backup is OFF
        Notification autoBackup = new Notification();
        // Type 99 marks the auto-backup entry, which is built here and never read from the
        // database.
        autoBackup.setType(99);
        boolean syncStatus = ContentResolver.getMasterSyncAutomatically();
        // Auto backup counts as on when the preference has never been written.
        boolean autoBackupStatus = sp.getBoolean(getResources().getString(R.string.pref_auto_backup), true);

        // The entry is appended when both sync and auto backup are on. Otherwise it goes first,
        // shifting every real row down by one, so the saved index is bumped: a selection at 2
        // becomes 3, and "none" (-1) becomes 0.
        if(syncStatus && autoBackupStatus) {
            mNotifications.add(autoBackup);
        } else {
            mNotifications.add(0, autoBackup);
            notificationIndex ++;
        }

        mNotificationAdapter = new NotificationAdapterRecycler(this, mNotifications, R.layout.notification_item, new NotificationAdapterRecycler.OnFavoriteListener() {
            @Override
            public void OnFavorite(Notification notification) {
                //Mark a favorite notification on the server as well as the local database
                String deviceUuid = sp.getString("Pref-Device-Uuid", null);
                // The device UUID may be null if that preference was never stored, and it is
                // passed on unchanged.
                markNotificationFavorite(notification, deviceUuid);
            }

            });
        mNotificationAdapter.setActionClickListener(mActionClickListener);
        mList.setAdapter(mNotificationAdapter);

        // Scrolling happens only past position 0, since 0 is already at the top and -1 means no
        // selection. post defers the scroll until the list has been laid out with the adapter.
        if( notificationIndex > 0) {
            mList.post(new Runnable() {
                @Override
                public void run() {
                    mList.scrollToPosition(notificationIndex);
                }
            });
        }

        // All notifications seen at this point. Just put a false, in case it was true.
        sp.edit().putBoolean("Pref-LST-Unread-Notifications", false).apply();

        Tracker mTracker = ((WalnutApp)getApplication()).getTracker();
        mTracker.setScreenName(TAG);
        // The screen view is reported to analytics under the class's simple name.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isRunning = false;
        // Records the moment the screen leaves view as the last read time, rewritten on every
        // stop.
        sp.edit().putLong("Pref-LST-Notifications-Read-Time", System.currentTimeMillis()).apply();
    }

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NotificationInfo.Action action = (NotificationInfo.Action) v.getTag();
            if(action != null) {
                mAction = action;
                // The action is held in mAction so onActivityResult can launch it once
                // verification finishes. Without OTP, it launches directly only if some activity
                // resolves its intent; otherwise a toast is shown.
                if(action.isOtpVerificationRequired()&& Otp.isVerificationRequired(NotificationsActivity.this)) {
                    startActivityForResult(OtpActivity.launchIntentForPhoneVerification("com.evdevio.walnut.app.VALIDATE_OTP"), 4481);
                } else if(getPackageManager().resolveActivity(action.getIntent(), 0) != null) {
                    startActivity(action.getIntent());
                } else {
                    Toast.makeText(NotificationsActivity.this,"No match found",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4481:
                // Verification state is re-checked here rather than resultCode, so the action
                // launches only once Otp no longer needs verification. mAction is cleared in every
                // case so a later result cannot reuse it.
                if (!Otp.isVerificationRequired(this) && mAction != null) {
                    if(getPackageManager().resolveActivity(mAction.getIntent(), 0) != null) {
                        startActivity(mAction.getIntent());
                    } else {
                        Toast.makeText(NotificationsActivity.this,"No match found",Toast.LENGTH_SHORT).show();
                    }
                }
                mAction = null;
                break;
            // Deletes every notification's local temp file and clears its path so the same file is
            // not deleted twice.
            case 4456:
                if(mNotifications != null) {
                    for(Notification notification : mNotifications) {
                        if(notification != null && notification.getLocalTempFile() != null){
                            new File(notification.getLocalTempFile()).delete();
                            notification.setLocalTempFile(null);
                        }
                    }
                }
                break;
        }


        // The base class handles the result after this activity, so fragments still receive it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    int notificationListIndex = -1;
    /**
     * Position of the highlighted row in mNotifications, or -1 when there is none.
     */
    int notificationIndex     = -1;

    private void markNotificationFavorite(final Notification notifications, final String deviceUUID){

        // The network call runs off the main thread. The thread pool executor lets it run
        // alongside other AsyncTasks, and the three null params are ignored.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Send the device uuid and the favourite flag to the server, then store it locally
                    Walnut walnut = WalnutApp.getInstance().getWalnutApiService();
                    WalnutMMarkfavNotification markfav = new WalnutMMarkfavNotification();
                    markfav.setSubType(notifications.getSubType());
                    markfav.setDeviceUuid(deviceUUID);
                    // Sends the favourite flag as the notification object holds it now, together
                    // with its subtype and the device UUID.
                    markfav.setFavourite(notifications.isFavorite());
                    walnut.notification().markfav(markfav).execute();
                    // This is reached only after the server call returns without exception, so on
                    // an IOException or IllegalArgumentException the local database is left
                    // unchanged.
                    mDBHelper.updateNotification(notifications);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException is also reported to Crashlytics along with the
                    // selected account name.
                    com.crashlytics.android.Crashlytics.log("Selected Account "+WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    com.crashlytics.android.Crashlytics.logException(e);
                    Log.e(TAG, "Error Checking Walnut Rules ", e);
                } catch (IOException e) {
                    Log.e(TAG, "Error Checking Walnut Rules ", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }
}
