package com.evdevio.walnut.app.services;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import com.evdevio.walnut.app.BillReviewActivity;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.MapATMActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.ReminderViewActivity;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.AtmInfo;
import com.evdevio.walnut.app.components.AtmSearchApi;
import com.evdevio.walnut.app.components.ChainingRule;
import com.evdevio.walnut.app.components.Event;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Statement;
import com.evdevio.walnut.app.components.SummaryNotification;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.loc.components.LoanApplication;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalnutService extends Service {
	final Context context = this;
	private DBHelper dbhelper;
	private SharedPreferences sp;
	private WalnutApp walnutApp;

	private static final String TAG;

	private WalnutServiceHandler mServiceHandler;

	private void showBillNotification(Statement stmt) {
		Log.d(TAG, "Found Statement");

		if(! stmt.showNotification()) return;

		int actionCount = 0;
		// Bit 2 is the bit updateStatement sets when a chaining rule marks a statement deleted, so
		// such statements get no notification. A statement with id -1 is skipped because its id
		// becomes both the notification id and the request code.
		if (! isStatementValid(stmt, false) || stmt.get_id() == -1
				|| ! stmt.isAccountEnabled() || (stmt.getFlags() & 2) != 0) {
			return;
		}

		Intent reviewIntent = new Intent(context, BillReviewActivity.class);
		reviewIntent.putExtra("startPoint", stmt.getDueDate().getTime());
		reviewIntent.putExtra("accountID", stmt.getAccountId());
		reviewIntent.putExtra("stmtID", stmt.get_id());
		reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		LoanApplication app = WalnutApp.getInstance().getDbHelper().getMostRecentLoanApplication();

		boolean primeNotification = stmt.showEmiOption(this, app);

		SummaryNotification not = Statement.buildNotification(stmt, this);
		not.setNotificationId((int)stmt.get_id());

		if(primeNotification) {
			Intent primeIntent = new Intent(context, MainActivity.class);
			primeIntent.setAction("LocDisbursal");
			primeIntent.putExtra("StmtUUID", stmt.getUUID());
			primeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(primeIntent)
					.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			not.addLineToBigView(Html.fromHtml(app.getPrimeBillMessage(context)).toString());
			not.addAction(R.drawable.ic_stat_prime, "Prime", pIntent);
			++actionCount;
		}

		if(SmsUtil.isDefaultSmsApp(this)) {
			addShowSmsAction(stmt, not);
			++actionCount;
		}

		if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) && actionCount >= 3) {
			// no more actions
		} else {
			Intent reviewActionIntent = new Intent(context, BillReviewActivity.class);
			reviewActionIntent.putExtra("startPoint", stmt.getDueDate().getTime());
			reviewActionIntent.putExtra("accountID", stmt.getAccountId());
			reviewActionIntent.putExtra("stmtID", stmt.get_id());
			reviewActionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(reviewActionIntent)
					.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			not.addAction(R.drawable.ic_stat_review, getString(R.string.bill_not_action_review), pIntent);
		}

		// This content intent and the review action both target BillReviewActivity with the same
		// request code, so the system treats them as one PendingIntent. With FLAG_UPDATE_CURRENT
		// this later call overwrites the extras, so keep the two sets of extras identical.
		PendingIntent pIntent = TaskStackBuilder.create(context)
				.addNextIntentWithParentStack(reviewIntent)
				.getPendingIntent((int)stmt.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);
		not.setContentIntent(pIntent);
		not.show();
	}

	private void showEventNotification(Event event) {
		// Bit 1 is the bit updateEvent sets on a deleted child or parent event, so deleted events
		// raise nothing.
		if(event.showNotification() && ((event.getFlags() & 1) == 0)) {

			Log.d(TAG, "Found Event");

			Intent viewRemindersIntent = new Intent(context, ReminderViewActivity.class);
			viewRemindersIntent.setAction("ShowBills");
			viewRemindersIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			viewRemindersIntent.putExtra("walnut.service.WALNUT_EXTRAS_EVENT_DUE_DATE", event.getDueDate().getTime());

			PendingIntent pIntent = TaskStackBuilder.create(context)
					.addNextIntentWithParentStack(viewRemindersIntent)
					.getPendingIntent((int) event.get_id(), PendingIntent.FLAG_UPDATE_CURRENT);

			SummaryNotification not = Event.buildNotification(event, this);
			not.setNotificationId((int) event.get_id());
			not.setContentIntent(pIntent);

			// show call button when the contact is a phone number
			if (((event.getFlags() & 8) == 0)
					&& !TextUtils.isEmpty(event.getContact()) && event.getAmount() == 0.0) {
				// Spaces are stripped before matching, and the whole string must be an optional
				// '+' followed by 10 to 12 digits. For example, "98765 43210" becomes "9876543210"
				// and matches, while "(022) 1234" does not.
				String contact = event.getContact().replace(" ", "");
				Pattern pattern = Pattern.compile("(\\+)?\\d{10,12}");
				Matcher matcher = pattern.matcher(contact);
				if (matcher.matches()) {
					contact = "tel:" + contact;
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(contact));
					// Without an app that can handle ACTION_DIAL, no Call action is added, so the
					// button cannot lead nowhere.
					ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
					if (resolveInfo != null) {
						// This shares the event's request code with the content intent. It still
						// stays a separate PendingIntent because its action and data differ.
						PendingIntent call = PendingIntent.getActivity(context, (int) event.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
						not.addAction(R.drawable.ic_stat_call_button, "Call", call);
					}
				}
			}

			// show add sms action if this is default sms app
			if (SmsUtil.isDefaultSmsApp(this)) {
				addShowSmsAction(event, not);
			}

			not.show();
		}
	}

	public static void showOtpValidateNotification(Context context, String msg, String title) {
        String chanId="1008";
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, chanId)
                .setContentTitle(title)      // title for notification
                .setSmallIcon(R.drawable.ic_logo)
                .setAutoCancel(true);     // clear notification after click
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under tag msg and id 54324 is cancelled again by the last line
        // of this method.
        nm.notify(msg, 54324, nb.build());
        // Only a title equal to the validation-failed string clears notification 5010. A null
        // title skips this.
        if (title != null && title.equals(context.getString(R.string.ap_validation_failed))) {
            int otpFailedId = 5010;
            nm.cancel(otpFailedId);
        }
	    nm.cancel(msg,54324);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service destroyed");
		super.onDestroy();

		// mServiceHandler must be set before the service is destroyed. The message is sent after
		// super.onDestroy().
		Message msg = mServiceHandler.obtainMessage();
		msg.what = 10;
		mServiceHandler.sendMessage(msg);
	}

	private void updateTransaction(Transaction child, Transaction parent) {
		Log.d(TAG, "updateTransaction");

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean incompleteParent = false;
		boolean deleteChild = false;
		boolean incompleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				// getParentOverride() is iterated without a null check, so it must return a list,
				// possibly empty, whenever getParentMatch() is non-null. A flag only ever turns on
				// here: once any criterion asks for delete or incomplete, it stays set.
				for(ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if(matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
					}

					if(matchingCriteria.isOverrideIncomplete()) {
						incompleteParent = matchingCriteria.isOverrideIncomplete();
					}
				}

				ArrayList<ChainingRule.MatchingCriteria> childOverrideArray = parentMatch.getChildOverride();
				if(childOverrideArray != null) {
					for(ChainingRule.MatchingCriteria matchingCriteria : childOverrideArray) {
						if(matchingCriteria.isOverrideDeleted()) {
							deleteChild = matchingCriteria.isOverrideDeleted();
						}

						if(matchingCriteria.isOverrideIncomplete()) {
							incompleteChild = matchingCriteria.isOverrideIncomplete();
						}

						// Fields are copied in list order, so when two criteria name the same
						// child field, the later one wins.
						String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
						child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
					}
				}
			}
		}

		// Both child bits are recomputed from the rule, so an earlier 0x10 or 0x100 is cleared
		// when no criterion asks for it. The child is changed in memory only; this method writes
		// just the parent row and the child's message row.
		int newTxnFlags = child.getFlags();

		if(deleteChild) {
			newTxnFlags |= 0x10;
		} else {
			newTxnFlags &= ~0x10;
		}

		if(incompleteChild) {
			newTxnFlags |= 0x100;
		} else {
			newTxnFlags &= ~0x100;
		}
		child.setFlags(newTxnFlags);

		// set new flags
		newTxnFlags = parent.getFlags();
		if(incompleteParent) {
			newTxnFlags |= 0x100;
		} else {
			newTxnFlags &= ~0x100;
		}

		// For example, parent flags 0x101 with deleteParent and no incomplete become 0x001, then
		// 0x011. A deleted parent keeps its WalnutSmsId. Otherwise the parent is repointed to the
		// child's SMS.
		if(deleteParent) {
			newTxnFlags |= 0x10;
			parent.setFlags(newTxnFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newTxnFlags);
			dbhelper.updateTransaction(parent, cv);

		} else {
			newTxnFlags &= ~0x10;
			parent.setFlags(newTxnFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newTxnFlags);
			cv.put("WalnutSmsId", child.getSmsId());
			dbhelper.updateTransaction(parent, cv);
		}

		// The parent's message must exist, because its UUID is read without a check. It links the
		// child's message back through previousUUID.
		long smsId = parent.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		ContentValues cv = new ContentValues();
		cv.put("previousUUID", parentMessage.getSmsUUID());
		dbhelper.updateMessage(child.getSmsId(), cv);
   }

	private void updateEvent(Event child, Event parent) {
		Log.d(TAG, "updateEvent");

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean deleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				// Both loops stop at the first delete criterion. In the child loop, fields of that
				// criterion and of any later ones are not copied. getChildOverride() is also used
				// here without a null check.
				for (ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if (matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
						break;
					}
				}
				for (ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getChildOverride()) {
					if (matchingCriteria.isOverrideDeleted()) {
						deleteChild = matchingCriteria.isOverrideDeleted();
						break;
					}
					String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
					child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
				}
			}
		}

		if(deleteChild) {
			child.setFlags(child.getFlags() | 1);
		} else {
			child.setFlags(child.getFlags() & ~1);
		}

		// Deleted parents get bits 4 and 1. Unlike transactions and statements, the parent row and
		// the message link are written only when the parent is deleted.
		if(deleteParent) {

			int newFlags = parent.getFlags() | 4 | 1;

			parent.setFlags(newFlags);
			ContentValues cv = new ContentValues();
			cv.put("flags", newFlags);
			dbhelper.updateEvent(parent, cv);

			long smsId = parent.getSmsId();
			ShortSms parentMessage = dbhelper.getSmsById(smsId);
			ContentValues cv2 = new ContentValues();
			cv2.put("previousUUID", parentMessage.getSmsUUID());
			dbhelper.updateMessage(child.getSmsId(), cv2);
		}
	}

	private void updateStatement(Statement child, Statement parent) {

		ChainingRule chainingRule = child.getChainingRule();
		boolean deleteParent = false;
		boolean deleteChild = false;
		if(chainingRule != null) {
			ChainingRule.ParentMatchStatus parentMatch = chainingRule.getParentMatch();
			if(parentMatch != null) {
				for(ChainingRule.MatchingCriteria matchingCriteria : parentMatch.getParentOverride()) {
					if(matchingCriteria.isOverrideDeleted()) {
						deleteParent = matchingCriteria.isOverrideDeleted();
					}
				}

				ArrayList<ChainingRule.MatchingCriteria> childOverrideArray = parentMatch.getChildOverride();
				if(childOverrideArray != null) {
					for(ChainingRule.MatchingCriteria matchingCriteria : childOverrideArray) {
						if(matchingCriteria.isOverrideDeleted()) {
							deleteChild = matchingCriteria.isOverrideDeleted();
						}

						String parentFieldValue = parent.getFieldValue(matchingCriteria.getParentField());
						child.setFieldValue(matchingCriteria.getChildField(), parentFieldValue);
					}
				}
			}
		}

		int newStmtFlags = child.getFlags();
		if(deleteChild) {
			newStmtFlags |= 2;
		} else {
			newStmtFlags &= ~2;
		}
		child.setFlags(newStmtFlags);


		// set new flags
		if(deleteParent) {
			newStmtFlags |= 2;
			parent.setFlags(newStmtFlags);
			ContentValues cv = new ContentValues();
			// Statements keep their flags in the "status" column, not "flags".
			cv.put("status", newStmtFlags);
			dbhelper.updateStatement(parent, cv);

		} else {
			newStmtFlags &= ~2;
			parent.setFlags(newStmtFlags);
			ContentValues cv = new ContentValues();
			cv.put("status", newStmtFlags);
			cv.put("WalnutSmsId", child.getSmsId());
			dbhelper.updateStatement(parent, cv);
		}

		long smsId = parent.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		ContentValues cv = new ContentValues();
		cv.put("previousUUID", parentMessage.getSmsUUID());
		dbhelper.updateMessage(child.getSmsId(), cv);
	}

	private void cancelNotification(ShortSms child, int notificationID, ShortSms parentData) {

		long smsId = child.getSmsId();
		ShortSms parentMessage = dbhelper.getSmsById(smsId);
		String addressParent = parentMessage.getBody();
		String addressChild = parentData.getBody();

		// This cancels unless the looked-up message and parentData have equal bodies and equal
		// timestamps. TextUtils.equals treats two nulls as equal. The body is passed as the
		// notification tag.
		if(!TextUtils.equals(addressParent, addressChild) || (TextUtils.equals(addressParent, addressChild) &&
				parentMessage.getDate().getTime() != parentData.getDate().getTime())) {
			SummaryNotification.cancelNotification(context, addressParent, notificationID);
		}
	}

	// Asks for access unless this is the default SMS app
	private void showUserNotificationAccessNotification() {
		// Notification listener access exists only from API 18 (JELLY_BEAN_MR2). The default SMS
		// app does not need it.
		if(SmsUtil.isDefaultSmsApp(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		NotificationCompat.Builder notificationBuilder = null;

		notificationBuilder = new NotificationCompat.Builder(context, "1008")
				.setContentTitle(getString(R.string.notification_sms_permission_title))
				.setSmallIcon(R.drawable.ic_logo)
				.setContentText(getString(R.string.notification_sms_permission_body))
				.setAutoCancel(true)
				.setColor(ContextCompat.getColor(context, R.color.primary));
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(getString(R.string.notification_sms_permission_body));
		notificationBuilder.setStyle(bigTextStyle);

		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("ShowTab", 0);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// 4471 serves as both the request code and the notification id, so re-showing this
		// replaces the earlier notification and its intent.
		PendingIntent pendingIntent = stackBuilder.addNextIntentWithParentStack(intent).getPendingIntent(4471, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();
		if (notification != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(4471, notification);
		}
	}

	private void shareAtmNotification(Context context, Intent intent){

		Bundle bundle = intent.getExtras();
		String uuid = bundle.getString("TxnUUID");

		// AtmInfo reads and writes in sp are all done under the WalnutApp instance lock in this
		// class, so a read-modify-store cannot interleave. The intent must carry extras, or
		// getExtras() returns null here.
		synchronized (WalnutApp.getInstance()) {
			AtmInfo atmInfo = AtmInfo.Get(sp, uuid);

			if(atmInfo != null) {
				showAtmQueueNotification(context, atmInfo, true);
			}
		}
	}

	/**
	 * Each action uses its own request code (90011, 90012, 90013) so the PendingIntents do not
	 * collapse into one. The notification id is the transaction id cast to int. The share, status
	 * and more-info notifications for one transaction therefore replace each other.
	 */
	private void showAtmQueueNotification(Context context, final AtmInfo atmInfo, boolean shareStatus){
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "1008")
				.setSmallIcon(R.drawable.ic_logo)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.primary));

		if(shareStatus) {

			showToast("share selected ");
			String title = context.getResources().getString(R.string.walnut_share_atms_title);
			String message = context.getResources().getString(R.string.walnut_share_atms_text);

			notificationBuilder.setContentTitle(title)
			.setContentText(message)
			.setTicker(title + " " + message);

			Intent mapAtmIntent = getMapAtmIntent(atmInfo);
			mapAtmIntent.setAction("StaTxnShareAtmInfo");
			PendingIntent pendingIntent;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90013, PendingIntent
					.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, getString(R.string.action_share), pendingIntent);
			notificationBuilder.setContentIntent(pendingIntent);

		}
		else {
			String message = context.getResources().getString(R.string.walnut_update_atm_status_text);
			String title = context.getResources().getString(R.string.walnut_update_atm_status_title);

			notificationBuilder.setContentTitle(title)
					.setContentText(message)
					.setTicker(title + " " + message);

			Intent shortQueueIntent = new Intent(this, MapATMActivity.class);
			shortQueueIntent.setAction("walnut.service.ShortQueue");
			shortQueueIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
			shortQueueIntent.putExtra("StaTxnId", atmInfo.mTxnId);

			PendingIntent pendingIntent;
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(shortQueueIntent).getPendingIntent(90012, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_status_short), pendingIntent);

			Intent longQueueIntent = new Intent(this, MapATMActivity.class);
			longQueueIntent.setAction("walnut.service.LongQueue");
			longQueueIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
			longQueueIntent.putExtra("StaTxnId", atmInfo.mTxnId);

			stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(longQueueIntent).getPendingIntent(90011, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_status_long), pendingIntent);


			Intent mapAtmIntent = getMapAtmIntent(atmInfo);
			mapAtmIntent.setAction("StaTxnShareAtmInfo");
			stackBuilder = TaskStackBuilder.create(context);
			pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90013, PendingIntent
					.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(pendingIntent);
		}

		Notification notification = notificationBuilder.build();

		int atmQueueNotifyID = (int) atmInfo.mTxnId;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(atmQueueNotifyID, notification);
	}

	private android.content.Intent getMapAtmIntent(AtmInfo atmInfo) {
		Intent mapAtmIntent = MapATMActivity.launchIntent(this);
		mapAtmIntent.putExtra("TxnUUID", atmInfo.mTxnUUID);
		mapAtmIntent.putExtra("StaTxnId", atmInfo.mTxnId);
		mapAtmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return  mapAtmIntent;
	}

	private void showShareMoreAtmInfoNotification(Context context, Intent intent){
		String title = context.getResources().getString(R.string.display_notification_share_atm_info_title);
		String message = context.getResources().getString(R.string.display_notification_share_atm_info_message);

		final String queueStatus;
		// Any action other than ShortQueue counts as "long".
		if(TextUtils.equals(intent.getAction(), "walnut.service.ShortQueue")) {
			queueStatus = "short";
		} else {
			queueStatus = "long";
		}

		final String uuid = intent.getExtras().getString("TxnUUID", null);

		walnutApp.sendBackgroundStatsHit("AtmQueueStatusReported", queueStatus, 0L);

		showToast("Queue selected " + queueStatus + " UUID " + uuid);

		final boolean update;
		final AtmInfo atmInfo;
		// State 0 only stores the queue status. State 2 stores it and reports it. State 1 defers
		// until the ATM reaches state 2. Any other state, or a missing AtmInfo, does nothing.
		synchronized (WalnutApp.getInstance()) {
			atmInfo = AtmInfo.Get(sp, uuid);
			if (atmInfo != null && atmInfo.mState == 0) {
				atmInfo.mQueueStatus = queueStatus;
				AtmInfo.StoreAndGet(sp, atmInfo);
				update = false;
			} else if (atmInfo != null && atmInfo.mState == 2) {
				atmInfo.mQueueStatus = queueStatus;
				AtmInfo.StoreAndGet(sp, atmInfo);
				update = true;
			} else {
				update = false;
				if (atmInfo != null && atmInfo.mState == 1) {
					// report the queue status once the newly detected ATM reaches the update state
					sp.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                            if (TextUtils.equals(key, "Pref-NewlyDetectedAtm")) {
                                // The listener removes itself on the first change of this key,
                                // even if the ATM has not reached state 2 yet. It is one-shot.
                                sp.unregisterOnSharedPreferenceChangeListener(this);
                                boolean fire = false;
                                AtmInfo new_AtmInfo;
                                synchronized (WalnutApp.getInstance()) {
                                    new_AtmInfo = AtmInfo.Get(sp, uuid);
                                    if (new_AtmInfo != null && new_AtmInfo.mState == 2) {
                                        fire = true;
                                    }
                                }

                                if (fire && (new_AtmInfo != null)) {
                                    new_AtmInfo.mQueueStatus = queueStatus;
                                    AtmInfo.StoreAndGet(sp, new_AtmInfo);
                                    AtmSearchApi.reportATM(WalnutApp.getInstance(), new_AtmInfo.mTxnUUID, null);
                                }
                            }
						}
					});
				}
			}
		}

		// Reporting is done outside the lock.
		if ((update == true) && (atmInfo != null)) {
			AtmSearchApi.reportATM(context, uuid, null);
		}

		// The stats hit above is sent even when no AtmInfo exists and no notification follows.
		if (atmInfo == null) {
			return;
		}

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context, "1008")
						.setContentText(message)
				        .setSmallIcon(R.drawable.ic_logo)
				        .setAutoCancel(true)
				        .setColor(context.getResources().getColor(R.color.primary));

		notificationBuilder.setContentTitle(title)
		.setTicker(title + " " + message);

		// Done routes back to this service with action NoMoreInfo rather than opening an activity.
		Intent noMoreInfoIntent = new Intent(this, WalnutService.class);
		noMoreInfoIntent.setAction("walnut.service.NoMoreInfo");
		noMoreInfoIntent.putExtra("TxnUUID", uuid);
		PendingIntent pendingIntent = PendingIntent.getService(context, 90014, noMoreInfoIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.addAction(0, context.getResources().getString(R.string.action_done), pendingIntent);

		Intent mapAtmIntent = getMapAtmIntent(atmInfo);
		mapAtmIntent.setAction("MoreAtmInfo");
		mapAtmIntent.putExtra("TxnUUID", uuid);
		// The same map intent is built twice: 90015 as a plain activity for the action, and 90016
		// with its parent stack for the content tap.
		pendingIntent = PendingIntent.getActivity(context, 90015, mapAtmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.addAction(0, context.getResources().getString(R.string.atm_show_more), pendingIntent);

		mapAtmIntent = getMapAtmIntent(atmInfo);
		mapAtmIntent.setAction("MoreAtmInfo");
		mapAtmIntent.putExtra("TxnUUID", uuid);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		pendingIntent = stackBuilder.addNextIntentWithParentStack(mapAtmIntent).getPendingIntent(90016,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder.setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();

		int atmQueueNotifyID = (int) atmInfo.mTxnId;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(atmQueueNotifyID, notification);
	}

	private boolean isLocationAvailable() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		// Each provider is checked in its own try, so an exception from one still lets the other
		// count. This returns true if either is enabled.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception ex) {
		}

		return (gps_enabled || network_enabled);
	}

	private void cancelNotification(Context context, Intent intent){
		final Bundle bundle = intent.getExtras();
		// A missing extra reads as 0 and notification 0 is cancelled; only an explicit -1 skips
		// the cancel.
		int notifyId = bundle.getInt("NotificationId");

		if(notifyId != -1) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notifyId);
		}
	}

	}
