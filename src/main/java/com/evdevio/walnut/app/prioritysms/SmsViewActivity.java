/*
 * Shows the body of one stored SMS. The smsId comes from the launching intent, or from the saved
 * state after recreation. The layout is inflated and checked by hand for its alert and body views
 * before the binding is built. The activity closes itself when no id is given or the database has
 * no message for it, and onSaveInstanceState stores the id so a recreated activity reloads the
 * same message.
 */
package com.evdevio.walnut.app.prioritysms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsTracker;

import bindings.ViewBindings;

import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.database.WalnutDatabase;

import databinding.SmsViewBinding;

import events.EventsManager;

import logging.AppLogger;

public class SmsViewActivity extends AppCompatActivity {

    public SmsViewBinding binding;
    public TextView smsBodyView;
    public EventsManager eventsManager;

    public long smsId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info("SmsViewActivity","---------- OnCreate-----------");

        View view = getLayoutInflater().inflate(R.layout.activity_sms_view, null, false);
        // id tracks the view being checked, so the exception at the end names whichever required
        // view was missing.
        int id = R.id.ASVAlertMsg;
        if (ViewBindings.findChildViewById(view, id) != null) {
            id = R.id.ASVSmsBody;
            TextView smsBody = (TextView) ViewBindings.findChildViewById(view, id);
            if (smsBody != null) {
                LinearLayout root = (LinearLayout) view;
                binding = new SmsViewBinding(root, smsBody);
                setContentView(root);
                eventsManager = AnalyticsTracker.getInstance(this);

                if(savedInstanceState == null) {
                    // Check calling intent
                    Intent intent = getIntent();
                    // -1 marks an absent id and is checked below.
                    smsId = intent.getLongExtra("smsId", -1L);
                } else {
                    smsId = savedInstanceState.getLong("smsId", -1L);
                }
                if(smsId == -1L) {
                    finish();
                    return;
                }

                WalnutDatabase todoDatabase = WalnutDatabase.getInstance(this);
                smsBodyView = binding.smsBody;

                ShortSms sms = todoDatabase.getShortSms(smsId);
                if(sms == null) {
                    finish();
                    return;
                }

                smsBodyView.setText(sms.getBody());
                return;
            }
        }
        // Reached only when the alert view or the body TextView is missing from the layout.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this back whenever savedInstanceState is not null.
        outState.putLong("smsId", smsId);
    }
}
