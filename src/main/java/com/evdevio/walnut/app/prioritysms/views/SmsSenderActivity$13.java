/*
 * Handles a tap on a row of the activity's message list, finding the tapped message through the
 * view holder stored in the view's tag. Header rows are ignored. In multi-select mode the tap
 * toggles the message in the activity's selection. An unsent draft is sent again through SmsUtil
 * with sent and delivered broadcasts, and any other message opens SmsViewActivity. After every tap
 * that is not on a header, the adapter is refreshed and, unless the search bar is visible, the
 * multi-select actions are set up again.
 */
package com.evdevio.walnut.app.prioritysms.views;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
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
    final SmsSenderActivity activity;

    SmsSenderActivity$13(SmsSenderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Header rows carry no message, so the tap returns before the shared refresh at the end.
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
            // Selection state is kept in two places, the message's selected flag and
            // mMultiSelectedSms, and both are updated together here.
            if (this.activity.mMultiSelectMode) {
                sms.selected = !sms.selected;
                if (sms.selected) {
                    this.activity.mMultiSelectedSms.add(sms);
                } else {
                    this.activity.mMultiSelectedSms.remove(sms);
                    // Deselecting the last message leaves multi-select mode and sets the list
                    // field to null rather than to an empty list.
                    if (this.activity.mMultiSelectedSms.size() == 0) {
                        this.activity.mMultiSelectedSms = null;
                        this.activity.mMultiSelectMode = false;
                    }
                }
            } else if (sms.isInDraft()) {
                // Sending a draft again needs the app to be the default SMS app. If SmsUtil
                // reports that its prompt has not been shown yet, it asks directly; otherwise a
                // snackbar offers to ask again. Either way nothing is sent on this tap.
                if (!SmsUtil.isDefaultSmsApp(this.activity)) {
                    if (!SmsUtil.isDefaultSmsAppDialogShown(this.activity)) {
                        SmsUtil.askToBeDefaultSmsApp(this.activity);
                    } else {
                        Snackbar.make(this.activity.mList, "Make Walnut as default SMS App for better experience", Snackbar.LENGTH_LONG).setAction("Yes", actionView -> SmsUtil.askToBeDefaultSmsApp(this.activity)).show();
                    }
                    return;
                }
                // Without SEND_SMS permission the draft is left as it is and only the shared
                // refresh below runs.
                if (ContextCompat.checkSelfPermission(this.activity, "android.permission.SEND_SMS") == PackageManager.PERMISSION_GRANTED) {
                    PendingIntent sentIntent;
                    sms.setSending(true);
                    Intent sentSmsIntent = new Intent("InboxSmsSent").putExtra("Id", sms.get_id()).setPackage(this.activity.getPackageName());
                    Intent deliveredSmsIntent = new Intent("InboxSmsDelivered").putExtra("Id", sms.get_id()).setPackage(this.activity.getPackageName());
                    // request codes are derived from the message id so each message gets its own intents
                    sentIntent = PendingIntent.getBroadcast(this.activity, (int)(sms.get_id() + 8000), sentSmsIntent, 0);
                    // Request codes and the Id extra both come from the message id: with id 42 the
                    // sent intent uses code 8042 and the delivered intent uses code 10042.
                    PendingIntent deliveredIntent = PendingIntent.getBroadcast(this.activity, (int)(sms.get_id() + 10000), deliveredSmsIntent, 0);
                    SmsUtil.sendSms(this.activity, this.activity.mSelectedSim, sms.getNumber(), sms.getBody(), sentIntent, deliveredIntent);
                    // A PAN equal to the display PAN is counted as a new contact in the stats hit;
                    // a different one is counted as an existing contact.
                    if (TextUtils.equals(this.activity.mAccount.getPan(), this.activity.mAccount.getDisplayPan())) {
                        WalnutApp.getInstance().sendAppStatsHit("SmsSent", "NewContact", 0L);
                    } else {
                        WalnutApp.getInstance().sendAppStatsHit("SmsSent", "ExistingContact", 0L);
                    }
                    this.activity.mSmsAdapter.notifyDataSetChanged();
                }
            } else {
                // The first tap on a normal message hides the tap tip in the header and stores
                // false in the preference, so the tip is not shown again.
                if (this.activity.mSp.getBoolean("Pref-ShowSMSTapTip", true)) {
                    this.activity.mTipHeaderViewCreator.hideTapTip();
                    this.activity.mSp.edit().putBoolean("Pref-ShowSMSTapTip", false).apply();
                }
                Intent intent = SmsViewActivity.launchIntent(this.activity, sms.get_id());
                this.activity.startActivity(intent);
            }
        }
        // Runs for every non-header tap, including taps whose tag held no message.
        this.activity.mSmsAdapter.notifyDataSetChanged();
        if (this.activity.mSearchContainerLL.getVisibility() != View.VISIBLE) {
            this.activity.setupMultiSelectActions();
        }
    }
}
