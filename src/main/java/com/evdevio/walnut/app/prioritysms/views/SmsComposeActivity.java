/*
 * onCreate wires the back and continue buttons. On a first creation with a data URI, it fills the
 * number from the first recipient parsed out of that URI and the body from the intent extras. The
 * continue listener checks the number, creates a type-98 account for it, builds the
 * SmsSenderActivity intent with the body, launches it in compose mode and closes this screen.
 * Every creation also reports a screen view to the analytics tracker.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * New-message screen: the inbox FAB opens it, and so does any app that sends an sms: or smsto:
 * intent while Walnut is the default SMS app. The recipient and body come prefilled from such an
 * intent ("sms_body" or EXTRA_TEXT). Continuing opens the personal conversation of that number
 * with the body in its send box, where the message is sent.
 */
public class SmsComposeActivity extends AppCompatActivity {

    private static final String TAG = SmsComposeActivity.class.getSimpleName();

    private EditText mNumberET;
    private EditText mBodyET;

    /**
     * A bare launch with no data URI, so the screen opens with both fields empty.
     */
    public static Intent launchIntent(Context context) {
        return new Intent(context, SmsComposeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "---------- OnCreate-----------");
        setContentView(R.layout.activity_sms_compose);

        mNumberET = findViewById(R.id.compose_number);
        mBodyET = findViewById(R.id.compose_body);
        findViewById(R.id.back_bt).setOnClickListener(v -> finish());
        findViewById(R.id.sendBtn).setOnClickListener(mSendClickListener);

        Intent intent = getIntent();
        // Prefill runs only on the first creation, so a recreation does not overwrite what the
        // user has typed since.
        if (savedInstanceState == null && intent != null && intent.getData() != null) {
            String[] recipients = Util.parseRecipientsFromSmsMmsUri(intent.getData());
            // Only the first parsed recipient is used; any others are dropped.
            if (recipients != null) {
                mNumberET.setText(recipients[0]);
            }
            String body = intent.getStringExtra("sms_body");
            // sms_body wins over EXTRA_TEXT when both are present. With neither, setText receives
            // null, which leaves the field empty.
            if (body == null) {
                body = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
            mBodyET.setText(body);
            // With a recipient already filled in, focus goes straight to the body.
            if (recipients != null) {
                mBodyET.requestFocus();
            }
        }

        Tracker t = ((WalnutApp) getApplication()).getTracker();
        t.setScreenName(TAG);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * The number is normalized and formatted the way personal accounts (type 98) are named, so an
     * existing conversation with it is reused.
     */
    private View.OnClickListener mSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // normalizeNumber strips formatting before validation, so "+1 (555) 010-0000" becomes
            // "+15550100000". A blank or invalid result stops here with a toast.
            String number = PhoneNumberUtils.normalizeNumber(mNumberET.getText().toString().trim());
            if (TextUtils.isEmpty(number) || !Util.isPhoneNo(number)) {
                Toast.makeText(SmsComposeActivity.this, "Enter a valid phone number", Toast.LENGTH_SHORT).show();
                return;
            }
            number = Util.getFormattedPhoneNo(number);
            // createAccount runs on the UI thread on every continue, with the name "Messages" and
            // type 98. The conversation screen is opened with the uuid of the account it returns.
            Account account = WalnutApp.getInstance().getDbHelper().createAccount(number, "Messages", 98);
            Intent intent = SmsSenderActivity.launchIntent(SmsComposeActivity.this, account.getUuid(), 2);
            String body = mBodyET.getText().toString();
            // An empty body adds nothing to the intent.
            if (!TextUtils.isEmpty(body)) {
                SmsSenderActivity.addBody(intent, body);
            }
            // openCompose wraps the intent before it starts. This screen then returns RESULT_OK
            // and finishes, so leaving the conversation does not come back here.
            startActivity(SmsSenderActivity.openCompose(intent));
            setResult(Activity.RESULT_OK);
            finish();
        }
    };
}
