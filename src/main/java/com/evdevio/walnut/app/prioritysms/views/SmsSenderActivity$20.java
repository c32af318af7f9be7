package com.evdevio.walnut.app.prioritysms.views;

import android.app.PendingIntent;
import android.content.Intent;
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
    final SmsSenderActivity this$0;

    SmsSenderActivity$20(SmsSenderActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View v) {
        // Sending needs READ_PHONE_STATE. Without it, hasPhoneStatePermission is called instead.
        if (ContextCompat.checkSelfPermission(this.this$0, "android.permission.READ_PHONE_STATE") == 0) {
            // Input that is empty or only whitespace is ignored, and the field keeps its text.
            if (this.this$0.mSmsET.getText().toString().trim().isEmpty()) {
                return;
            }
            // This is the same default-app gate as for drafts: nothing is written or sent unless
            // this app is the default.
            if (!SmsUtil.isDefaultSmsApp(this.this$0)) {
                if (!SmsUtil.isDefaultSmsAppDialogShown(this.this$0)) {
                    SmsUtil.askToBeDefaultSmsApp(this.this$0);
                } else {
                    Snackbar.make(this.this$0.mList, "Make Walnut as default SMS App for better experience", 0).setAction("Yes", actionView -> SmsUtil.askToBeDefaultSmsApp(this.this$0)).show();
                }
                return;
            }
            // The body is taken untrimmed before the field is cleared.
            this.this$0.smsBody = this.this$0.mSmsET.getText().toString();
            this.this$0.mSmsET.setText(null);
            // The message is built as an outgoing personal draft marked as sending. It is written
            // to the database so its id exists before the intents are built.
            this.this$0.sms = new PersonalSms(this.this$0.mAccount.getName(), this.this$0.smsBody, Calendar.getInstance().getTime());
            this.this$0.sms.setAccountType(98);
            this.this$0.sms.setProbability(3.0);
            this.this$0.sms.setPersonal(true);
            this.this$0.sms.setOutgoing(true);
            this.this$0.sms.setAccountId(this.this$0.mAccount.get_id());
            this.this$0.sms.setDraft(true);
            this.this$0.sms.setSending(true);
            if (this.this$0.mSelectedSim != null) {
                this.this$0.sms.setSimSubscriptionId(this.this$0.mSelectedSim.mSubscriptionId);
                // The slot is stored one-based, so slot 0 is saved as 1.
                this.this$0.sms.setSimSlotId(1 + this.this$0.mSelectedSim.mSlotId);
            } else if (Build.VERSION.SDK_INT >= 22 && SimUtil.doesSupportMultipleSIM(this.this$0)) {
                this.this$0.sms.setSimSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
            }
            this.this$0.sms.set_id(this.this$0.mDBHelper.writeSmsToDb(this.this$0, this.this$0.mAccount, this.this$0.sms, false));
            // The message is inserted before the last list entry, so that entry stays at the end.
            this.this$0.mSmsList.add(this.this$0.mSmsList.size() - 1, this.this$0.sms);
            this.this$0.mList.scrollToPosition(this.this$0.mSmsList.size() - 1);
            this.this$0.mSmsAdapter.notifyDataSetChanged();
            // first message sent to this contact: raise the priority of its messages
            if (this.this$0.mDBHelper.getSentMsgCountOfAccount(this.this$0.mAccount.get_id()) == 1) {
                this.this$0.mDBHelper.updatePrioritySmsProbabilityOfAccount(this.this$0, this.this$0.mAccount.get_id(), 3.0, true);
                this.this$0.mProbabilityType = 2;
            }
            // Request codes follow the tap path: id 42 gives 8042 here and 10042 for delivery.
            PendingIntent sentIntent = PendingIntent.getBroadcast(this.this$0, (int)(8000 + this.this$0.sms.get_id()), new Intent("InboxSmsSent").putExtra("Id", this.this$0.sms.get_id()).setPackage(this.this$0.getPackageName()), 0);
            PendingIntent deliveredIntent = PendingIntent.getBroadcast(this.this$0, (int)(10000 + this.this$0.sms.get_id()), new Intent("InboxSmsDelivered").putExtra("Id", this.this$0.sms.get_id()).setPackage(this.this$0.getPackageName()), 0);
            SmsUtil.sendSms(this.this$0, this.this$0.mSelectedSim, this.this$0.mAccount.getName(), this.this$0.smsBody, sentIntent, deliveredIntent);
            this.this$0.mSmsRemainingCount.setText(null);
            this.this$0.mSmsRemainingCount.setVisibility(8);
            if (TextUtils.equals(this.this$0.mAccount.getPan(), this.this$0.mAccount.getDisplayPan())) {
                WalnutApp.getInstance().sendAppStatsHit("SmsSent", "NewContact", 0L);
            } else {
                WalnutApp.getInstance().sendAppStatsHit("SmsSent", "ExistingContact", 0L);
            }
            this.this$0.sendSmsInProgress = true;
        } else {
            this.this$0.hasPhoneStatePermission();
        }
    }
}
