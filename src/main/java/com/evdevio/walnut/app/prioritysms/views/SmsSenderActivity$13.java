package com.evdevio.walnut.app.prioritysms.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.adapters.SmsRecyclerAdapter;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;

class SmsSenderActivity$13
implements View.OnClickListener {
    final SmsSenderActivity this$0;

    SmsSenderActivity$13(SmsSenderActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public void onClick(View v) {
        // Taps on the header row return early, which also skips the refresh and the multi-select
        // action setup at the end.
        if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.HeaderViewHolder) {
            return;
        }
        ShortSms sms = null;
        if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsSentViewHolder) {
            sms = ((SmsRecyclerAdapter.SmsSentViewHolder)v.getTag()).sms;
        } else if (v.getTag() != null && v.getTag() instanceof SmsRecyclerAdapter.SmsReceivedViewHolder) {
            sms = ((SmsRecyclerAdapter.SmsReceivedViewHolder)v.getTag()).sms;
        }
        if (sms != null) {
            // In multi-select mode a tap toggles selection. Deselecting the last message leaves
            // the mode and sets the list to null.
            if (this.this$0.mMultiSelectMode) {
                sms.selected = !sms.selected;
                if (sms.selected) {
                    this.this$0.mMultiSelectedSms.add(sms);
                } else {
                    this.this$0.mMultiSelectedSms.remove(sms);
                    if (this.this$0.mMultiSelectedSms.size() == 0) {
                        this.this$0.mMultiSelectedSms = null;
                        this.this$0.mMultiSelectMode = false;
                    }
                }
            } else if (sms.isInDraft()) {
                // A draft is sent on tap only when this app is the default SMS app. Otherwise the
                // first tap asks to become the default, later taps offer a snackbar prompt, and
                // nothing is sent.
                if (!SmsUtil.isDefaultSmsApp(this.this$0)) {
                    if (!SmsUtil.isDefaultSmsAppDialogShown(this.this$0)) {
                        SmsUtil.askToBeDefaultSmsApp(this.this$0);
                    } else {
                        Snackbar.make(this.this$0.mList, "Make Walnut as default SMS App for better experience", 0).setAction("Yes", actionView -> SmsUtil.askToBeDefaultSmsApp(this.this$0)).show();
                    }
                    return;
                }
                // Without SEND_SMS permission the draft stays unsent and only the list is
                // refreshed.
                if (ContextCompat.checkSelfPermission(this.this$0, "android.permission.SEND_SMS") == 0) {
                    PendingIntent sentIntent;
                    sms.setSending(true);
                    Intent sentSmsIntent = new Intent("InboxSmsSent").putExtra("Id", sms.get_id()).setPackage(this.this$0.getPackageName());
                    Intent deliveredSmsIntent = new Intent("InboxSmsDelivered").putExtra("Id", sms.get_id()).setPackage(this.this$0.getPackageName());
                    // request codes are derived from the message id so each message gets its own intents
                    sentIntent = PendingIntent.getBroadcast(this.this$0, (int)(sms.get_id() + 8000), sentSmsIntent, 0);
                    // Example: id 42 gives request code 8042 for the sent intent and 10042 for the
                    // delivered intent.
                    PendingIntent deliveredIntent = PendingIntent.getBroadcast(this.this$0, (int)(sms.get_id() + 10000), deliveredSmsIntent, 0);
                    SmsUtil.sendSms(this.this$0, this.this$0.mSelectedSim, sms.getNumber(), sms.getBody(), sentIntent, deliveredIntent);
                    // A contact whose pan equals its display pan is counted as a new contact in
                    // the stats.
                    if (TextUtils.equals(this.this$0.mAccount.getPan(), this.this$0.mAccount.getDisplayPan())) {
                        WalnutApp.getInstance().sendAppStatsHit("SmsSent", "NewContact", 0L);
                    } else {
                        WalnutApp.getInstance().sendAppStatsHit("SmsSent", "ExistingContact", 0L);
                    }
                    this.this$0.mSmsAdapter.notifyDataSetChanged();
                }
            } else {
                // On the first ordinary tap, the tap tip is hidden and its preference is turned
                // off.
                if (this.this$0.mSp.getBoolean("Pref-ShowSMSTapTip", true)) {
                    this.this$0.mTipHeaderViewCreator.hideTapTip();
                    this.this$0.mSp.edit().putBoolean("Pref-ShowSMSTapTip", false).apply();
                }
                Intent intent = SmsViewActivity.launchIntent(this.this$0, sms.get_id());
                this.this$0.startActivity(intent);
            }
        }
        this.this$0.mSmsAdapter.notifyDataSetChanged();
        // Multi-select actions are set up only when the search container is not visible.
        if (this.this$0.mSearchContainerLL.getVisibility() != 0) {
            this.this$0.setupMultiSelectActions();
        }
    }
}
