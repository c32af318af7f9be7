/*
 * Shows a diagnostic dialog when a message row is long-pressed. The message comes from the row's
 * view holder tag and is passed through ParseSms.setProbability to build a description. The
 * current probability and the message's flags are then appended to that description. Because
 * setProbability can change the message's flag and probability, both are read first and written
 * back afterwards. Dismissing the dialog clears mOptionsActionInProgress.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evdevio.walnut.app.adapters.SmsRecyclerAdapter;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;

import com.evdevio.walnut.app.R;
class SmsSenderActivity$15
implements View.OnLongClickListener {
    final SmsSenderActivity activity;

    SmsSenderActivity$15(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        ShortSms sms = null;
        if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsSentViewHolder) {
            sms = ((SmsRecyclerAdapter.SmsSentViewHolder)v.getTag()).sms;
        } else if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsReceivedViewHolder) {
            sms = ((SmsRecyclerAdapter.SmsReceivedViewHolder)v.getTag()).sms;
        }
        int flag = sms.getSmsFlag();
        double prob = sms.getProbability();
        Log.d(SmsSenderActivity.TAG, "sms " + sms.getBody());
        String message = ParseSms.setProbability(this.activity, sms);
        message = message + "\n\nCurrent Probability > " + prob + "\nIs outgoing " + sms.isOutgoing() + "\nIs personal " + sms.isPersonal() + "\nIs parsed " + sms.isParsed() + "\nIs Blacklisted " + sms.isBlacklisted() + "\nIs prioritized by user " + sms.isPrioritizedByUser() + "\nIs prioritized by previous SMS " + sms.isPrioritizedByPreviousSms() + "\nIs prioritized by Sender being in Priority " + sms.isPrioritizedBySenderInPrio();
        // restore the values changed by setProbability
        sms.setSmsFlag(flag);
        sms.setProbability(prob);
        new AlertDialog.Builder(this.activity, R.style.AlertDialogTheme).setMessage(message).setPositiveButton("Close", null).setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss listener runs however the dialog closes, whether through Close or by
                // being cancelled.
                activity.mOptionsActionInProgress = false;
            }
        }).show();
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
