/*
 * Sends the text typed in the compose box as a new message to the activity's contact. It needs
 * READ_PHONE_STATE permission, non-blank text and the app being the default SMS app; otherwise it
 * asks for the permission or the role and sends nothing. The message is built as an outgoing
 * personal draft and written to the database to get its id. It is then put into the list and
 * handed to SmsUtil.sendSms with sent and delivered broadcasts keyed by that id.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.SimUtil;
import com.evdevio.walnut.app.prioritysms.components.PersonalSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

import java.util.Calendar;

class SmsSenderActivity$20
implements View.OnClickListener {
    final SmsSenderActivity activity;

    SmsSenderActivity$20(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
            // Text that is only whitespace is ignored, and the box keeps what was typed.
            if (this.activity.mSmsET.getText().toString().trim().isEmpty()) {
                return;
            }
            if (!SmsUtil.isDefaultSmsApp(this.activity)) {
                if (!SmsUtil.isDefaultSmsAppDialogShown(this.activity)) {
                    SmsUtil.askToBeDefaultSmsApp(this.activity);
                } else {
                    Snackbar.make(this.activity.mList, "Make Walnut as default SMS App for better experience", Snackbar.LENGTH_LONG).setAction("Yes", actionView -> SmsUtil.askToBeDefaultSmsApp(this.activity)).show();
                }
                return;
            }
            // The body is saved in smsBody before the box is cleared, and that same value is
            // passed to sendSms later.
            this.activity.smsBody = this.activity.mSmsET.getText().toString();
            this.activity.mSmsET.setText(null);
            // mAccount.getName() is used both as the first constructor argument here and as the
            // destination passed to sendSms below.
            this.activity.sms = new PersonalSms(this.activity.mAccount.getName(), this.activity.smsBody, Calendar.getInstance().getTime());
            this.activity.sms.setAccountType(98);
            this.activity.sms.setProbability(3.0);
            this.activity.sms.setPersonal(true);
            this.activity.sms.setOutgoing(true);
            this.activity.sms.setAccountId(this.activity.mAccount.get_id());
            // Marked as a draft that is sending; in the row tap handler, a message that reports
            // isInDraft is sent again when tapped.
            this.activity.sms.setDraft(true);
            this.activity.sms.setSending(true);
            if (this.activity.mSelectedSim != null) {
                this.activity.sms.setSimSubscriptionId(this.activity.mSelectedSim.mSubscriptionId);
                // Slot ids are stored one-based, so slot 0 is saved as 1.
                this.activity.sms.setSimSlotId(1 + this.activity.mSelectedSim.mSlotId);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && SimUtil.doesSupportMultipleSIM(this.activity)) {
                this.activity.sms.setSimSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
            }
            // The id returned by the database write must be set before the intents below are
            // built, because their request codes and Id extras use it.
            this.activity.sms.set_id(this.activity.mDBHelper.writeSmsToDb(this.activity, this.activity.mAccount, this.activity.sms, false));
            // Inserted one place before the end, so the item that was last in mSmsList stays last.
            // For example, with 5 items the message goes to index 4 and the former index 4 moves
            // to 5.
            this.activity.mSmsList.add(this.activity.mSmsList.size() - 1, this.activity.sms);
            this.activity.mList.scrollToPosition(this.activity.mSmsList.size() - 1);
            this.activity.mSmsAdapter.notifyDataSetChanged();
            // first message sent to this contact: raise the priority of its messages
            if (this.activity.mDBHelper.getSentMsgCountOfAccount(this.activity.mAccount.get_id()) == 1) {
                this.activity.mDBHelper.updatePrioritySmsProbabilityOfAccount(this.activity, this.activity.mAccount.get_id(), 3.0, true);
                // The header's long-press tip reads mProbabilityType and shows its Not Important
                // wording when the value is 2.
                this.activity.mProbabilityType = 2;
            }
            // Uses the same request codes as sending a draft again from a row tap: id + 8000 for
            // sent and id + 10000 for delivered.
            PendingIntent sentIntent = PendingIntent.getBroadcast(this.activity, (int)(8000 + this.activity.sms.get_id()), new Intent("InboxSmsSent").putExtra("Id", this.activity.sms.get_id()).setPackage(this.activity.getPackageName()), 0);
            PendingIntent deliveredIntent = PendingIntent.getBroadcast(this.activity, (int)(10000 + this.activity.sms.get_id()), new Intent("InboxSmsDelivered").putExtra("Id", this.activity.sms.get_id()).setPackage(this.activity.getPackageName()), 0);
            SmsUtil.sendSms(this.activity, this.activity.mSelectedSim, this.activity.mAccount.getName(), this.activity.smsBody, sentIntent, deliveredIntent);
            this.activity.mSmsRemainingCount.setText(null);
            this.activity.mSmsRemainingCount.setVisibility(View.GONE);
            if (TextUtils.equals(this.activity.mAccount.getPan(), this.activity.mAccount.getDisplayPan())) {
                WalnutApp.getInstance().sendAppStatsHit("SmsSent", "NewContact", 0L);
            } else {
                WalnutApp.getInstance().sendAppStatsHit("SmsSent", "ExistingContact", 0L);
            }
            this.activity.sendSmsInProgress = true;
        } else {
            this.activity.hasPhoneStatePermission();
        }
    }
}
