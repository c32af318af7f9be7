/*
 * Shows the body of one stored SMS, looked up by a numeric id that arrives in the launching Intent
 * or is restored from saved state. Callers build that Intent with launchIntent. If the id is
 * missing (-1) or no stored row matches it, the activity finishes without showing anything. It
 * also reports a screen view to the analytics tracker, and sends an app-stats hit when the body is
 * long-pressed.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SmsViewActivity extends AppCompatActivity {

    private static final String TAG = SmsViewActivity.class.getSimpleName();
    /**
     * The same key is used for the Intent extra and the saved-state Bundle entry, so the id
     * round-trips through either path.
     */
    private static String EXTRA_SMS_ID = "smsId";
    private DBHelper mDBHelper;

    // SMS id passed in
    private long mSmsId;

    private TextView mSmsBody;
    /***
     * Static Activity methods
     ***/
    public static Intent launchIntent(Context context, long slot) {
        // The parameter named slot is stored as the SMS id that onCreate reads back; passing -1
        // makes the activity finish at once.
        Intent intent = new Intent(context,SmsViewActivity.class);
        intent.putExtra(EXTRA_SMS_ID, slot);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_sms_view);

        // A fresh launch reads the id from the Intent, while a recreated activity reads the value
        // written by onSaveInstanceState.
        if (savedInstanceState == null) {
            mSmsId = this.getIntent().getLongExtra(EXTRA_SMS_ID, -1);
        } else {
            mSmsId = savedInstanceState.getLong(EXTRA_SMS_ID, -1);
        }

        if (mSmsId == -1) {
            finish();
            return;
        }

        mDBHelper = WalnutApp.getInstance().getDbHelper();
        mSmsBody = (TextView) findViewById(R.id.sms_body);
        // The lookup runs synchronously on the main thread, and a null result means no row exists
        // for this id.
        ShortSms sms = mDBHelper.getSmsById(mSmsId);

        if (sms == null) {
            finish();
            return;
        }

        mSmsBody.setText(sms.getBody());
        mSmsBody.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WalnutApp.getInstance().sendAppStatsHit("SmsPartialCopied");
                // Returning false leaves the long click unconsumed, so the TextView's default
                // long-click handling still runs after the hit is sent.
                return false;
            }
        });
// Log the view
        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /*
     * Save the state of this activity
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the id so a recreated activity can reload the same message without relying on
        // its original Intent.
        outState.putLong(EXTRA_SMS_ID, mSmsId);
    }
}
