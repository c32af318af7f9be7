package com.evdevio.walnut.app.services;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Contact;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.util.ArrayList;
import java.util.Date;

public class WalnutService extends Service {
	private static final String TAG;
	private DBHelper dbhelper;
	private WalnutApp walnutApp;
	private LocalBroadcastManager localBroadcastManager;
	private SharedPreferences sp;
	final Context context = this;

	private final Object mFSCountLockObj = new Object();
	private int mForegroundServiceCount = 0;

	private class WalnutServiceHandler extends Handler {
		private final String TAG = WalnutServiceHandler.class.getSimpleName();

		private WalnutService service;

		private void handleReadSentSmsDataAction(int startId, Intent intent) {
			Log.e(TAG, "----- START Send Sms -----1 ");
			boolean stopForegroundSent = intent.getBooleanExtra("StopForeground", false);

			// 1 - prioritization in progress, 2 - prioritization completed
			int prioritizeSentFlag = sp.getInt("Pref-SentSmsPrioritized", 0);
			// Flag 1 means another full scan is running or was left unfinished. This request still
			// releases its foreground hold and its startId.
			if (prioritizeSentFlag == 1) {
				if (stopForegroundSent) {
					// Several requests share the foreground state. stopForeground runs only when
					// the last holder releases it, and the count is changed only under
					// mFSCountLockObj.
					synchronized (mFSCountLockObj) {
						mForegroundServiceCount--;
						if (mForegroundServiceCount == 0) {
							stopForeground(true);
						}
					}
				}
				service.stopSelf(startId);
				Log.e(TAG, "----- END Send Sms -----1 ");
				return;
			}

			// The flag is set before the scan, so a request arriving during the scan returns early
			// at the check above.
			sp.edit().putInt("Pref-SentSmsPrioritized", 1).apply();

			ArrayList<Integer> accIdList = new ArrayList<>();
			Cursor cur = null;
			Date smsDate;
			int impCount = 0, unImpCount = 0, spamCount = 0, totalDupSmsCount = 0;
			boolean dateNotPresent = false;

			boolean creatorPresent = isCreatorColumnPresent();
			// dateSent prefers date_sent and falls back to date when date_sent is 0. For example,
			// date_sent 0 and date 1500 give dateSent 1500. When the creator column is absent, _ID
			// takes that slot and smsCreator stays null.
			String[] PROJ = new String[]{Telephony.Sms._ID,
					Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
					Telephony.Sms.DATE_SENT, Telephony.Sms.DATE,
					Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID,
					"case when " + Telephony.Sms.DATE_SENT + " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else "
							+ Telephony.Sms.DATE + " END as dateSent"};

			try {
				try{
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, PROJ, null, null, "dateSent DESC");
				}catch(SQLiteException e){
					// Retry without the date_sent column
					PROJ = new String[]{Telephony.Sms._ID,Telephony.Sms.BODY,
							Telephony.Sms.ADDRESS,Telephony.Sms.DATE,
							Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID};
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI,
							PROJ, null, null, "date DESC");
					dateNotPresent = true;
				}
			}catch (SecurityException e){//Permission to read sms was not given
				cur = null;
				WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
			}

			// Without a cursor (no permission, or the provider returned null), the scan is marked
			// done so delta scans may run. The foreground hold is still released.
			if (cur == null) {
				sp.edit().putInt("Pref-SentSmsPrioritized", 2).apply();
				if (stopForegroundSent) {
					synchronized (mFSCountLockObj) {
						mForegroundServiceCount--;
						if (mForegroundServiceCount == 0) {
							stopForeground(true);
						}
					}
				}
				service.stopSelf(startId);
				return;
			}

			int size = cur.getCount();
			// Rules are set up only when there are rows to parse.
			if (cur.getCount() > 0) {
				Log.i(TAG, "Parsing " + size + " SMSs");
				walnutApp.setupRules();
			}
			cur.moveToFirst();
			long smsDateTime = 0, lastScanTime= -1;
			float threshMid = ShortSms.getPriorityThreshold(context);
			float threshLow = ShortSms.getSpamThreshold(context);

			// Progress counts add this scan's counts to the totals stored by earlier DB and
			// received-SMS passes, so the broadcast shows running totals.
			int walnutImpDbCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0) + sp.getInt("Pref-ReceivedPrioritySmsCnt", 0);
			int walnutUnImpDbCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0) + sp.getInt("Pref-ReceivedLowPrioritySmsCnt", 0);
			int walnutSpamDbCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0) + sp.getInt("Pref-ReceivedSpamSmsCnt", 0);
			int walnutTotalDbCount = sp.getInt("Pref-WalnutDBTotalSmsCnt", 0);
			int walnutTotalReceiveCount = sp.getInt("Pref-ReceivedTotalSmsCnt", 0);
			int walnutDuplicateTotalReceiveCount = sp.getInt("Pref-ReceivedDuplicateTotalSmsCnt", 0);

			while (!cur.isAfterLast()) {
				String body = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
				String sender = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
				int threadId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));
				String smsCreator = creatorPresent ? cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.CREATOR)) : null;
				if (!dateNotPresent)
					smsDateTime = cur.getLong(cur.getColumnIndex(Telephony.Sms.DATE_SENT));

				// A date_sent of 0 or less falls back to the row's DATE.
				if (dateNotPresent || smsDateTime <=0)
					smsDateTime = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));
				long smsId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms._ID));
				smsDate = new Date(smsDateTime);
				if(lastScanTime == -1){
					lastScanTime = smsDateTime;
				}
				// Double.MIN_VALUE is the smallest positive double. Here it means "nothing
				// parsed", so the row is left out of the counts below.
				double probability = Double.MIN_VALUE;
				if (TextUtils.isEmpty(sender)) {
					IllegalAccessException e = new IllegalAccessException();
					Log.e(TAG, "Sms from: " + sender + " body: " + body, e);
					Crashlytics.logException(e);
					probability = Double.MIN_VALUE;
				} else {
					if (body != null) {
						// A sender that is not a phone number is resolved first from the thread
						// and then from contacts by name. Only the first contact match is used.
						if (!Util.isPhoneNo(sender)) {
							String phoneNo = dbhelper.getSenderForThreadId(threadId);
							if (phoneNo != null) {
								sender = phoneNo;
							} else {
								ArrayList<Contact> results = ContactsUtil.getContactsWithName(context, sender);
								if (results.size() > 0) {
									sender = results.get(0).contactInfo.phoneNo;
								}
							}
						}
						// A row is a duplicate when it has the same content URI and body.
						// Duplicates are counted and not parsed again.
						if (!dbhelper.isDuplicateSent(Telephony.Sms.Sent.CONTENT_URI + "/" + smsId, body)) {
							try {
								String smsUri = Telephony.Sms.Sent.CONTENT_URI + "/" + smsId;
								ArrayList<ShortSms> result = parseAndStoreToDB(sender, body, smsDate, smsCreator, smsId, threadId, null, smsUri, false, false, -1, -1);
								for (ShortSms parsedSms : result) {
									parsedSms.setThreadId(threadId);

									parsedSms.setOutgoing(true);
									// Every parsed sent message gets probability 3.0, so the
									// bucket chosen below is where 3.0 falls against the two
									// thresholds.
									parsedSms.setProbability(3.0);
									parsedSms.setUnread(false);
									dbhelper.updateSmsProbabilityUriDateAndFlags(parsedSms);
									probability = parsedSms.getProbability();
									if (!accIdList.contains(parsedSms.getAccountId())) {
										accIdList.add(parsedSms.getAccountId());
									}
								}
							} catch (RuntimeException e) {
								String msg = "*** Exception while Parsing SMS from provider: " + smsDate + " : " + sender + " " + body;
								Log.e(TAG, msg, e);
								Log.logCrashlyticsException(e);
							}
						}else{
							totalDupSmsCount++;
							WalnutApp.broadcastProgressForDuplicate(localBroadcastManager, walnutDuplicateTotalReceiveCount + totalDupSmsCount);
						}
					}
				}
				cur.moveToNext();

				if (probability != Double.MIN_VALUE) {
					if (probability >= threshMid) {
						impCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutImpDbCount + impCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 2);
					} else if (probability >= threshLow) {
						unImpCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutUnImpDbCount + unImpCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 1);
					} else {
						spamCount++;
						WalnutApp.broadcastProgressForSentSms(localBroadcastManager, walnutSpamDbCount + spamCount, walnutImpDbCount + impCount + walnutUnImpDbCount + unImpCount + walnutSpamDbCount + spamCount, 0);
					}
				}
			}
			// The cursor is newest first, so this is the newest sent time. With no rows it stays
			// -1, and the next delta query "dateSent > -1" then selects every sent row.
			sp.edit().putLong("Pref-SentSmsLastScanTime", lastScanTime).apply();
			cur.close();

			// Each account that received a parsed message has its priority SMS probability set to
			// 3.0. Account type 98 is passed as the isWalnutKR flag.
			for (int accountId : accIdList) {
				Account acc = dbhelper.getAccountById(accountId);
				boolean isWalnutKR = false;
				if(acc!=null && acc.getType() == 98){
					isWalnutKR = true;
				}
				dbhelper.updatePrioritySmsProbabilityOfAccount(context, accountId, 3.0, isWalnutKR);
			}

			// The total is the cursor size, so it includes duplicates and rows skipped for an
			// empty sender or null body.
			sp.edit()
					.putInt("Pref-SentPrioritySmsCnt", impCount)
					.putInt("Pref-SentLowPrioritySmsCnt", unImpCount)
					.putInt("Pref-SentSpamSmsCnt", spamCount)
					.putInt("Pref-SentTotalSmsCnt", size)
					.putInt("Pref-SentDuplicateTotalSmsCnt", totalDupSmsCount)
					.putInt("Pref-SentSmsPrioritized", 2)
					.apply();

			if (stopForegroundSent) {
				synchronized (mFSCountLockObj) {
					mForegroundServiceCount--;
					if (mForegroundServiceCount == 0) {
						stopForeground(true);
					}
				}
			}
			WalnutApp.broadcastFinishSent(localBroadcastManager);

			// Notification 54325 is shown only when this is the default SMS app. Otherwise any
			// earlier one with that id is cancelled.
			if(SmsUtil.isDefaultSmsApp(context)) {
				showCleaningSmsInboxFinishNotification(context);
				logCleanSMSFirebaseEvents();
			}else {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(54325);
			}

			createInboxAppShortcut(context);

			Log.e(TAG, "----- END Send Sms ----- ");
			service.stopSelf(startId);
		}
		private void handleReadDeltaSentSmsData() {
			Log.e(TAG, "----- handleReadDeltaSentSmsData ----- default: " + SmsUtil.isDefaultSmsApp(WalnutApp.getInstance()) +" prioritized : " + sp.getInt("Pref-SentSmsPrioritized", 0));
			boolean isDefaultApp = SmsUtil.isDefaultSmsApp(WalnutApp.getInstance());
			// The delta scan runs only when this is the default SMS app and the full scan has
			// finished (flag 2). A flag of 0 or 1 means the full scan still owns the sent box.
			if(!isDefaultApp || sp.getInt("Pref-SentSmsPrioritized", 0) != 2)
				return;

			long lastScanTime = sp.getLong("Pref-SentSmsLastScanTime", 0);
			boolean creatorPresent = isCreatorColumnPresent();

			Log.e(TAG, "lastScanTime  :: " + lastScanTime);
			// The first query puts lastScanTime into the text and passes no args. selectionArgs is
			// bound only to the "?" in the fallback selection.
			String selection = "dateSent > " + lastScanTime;
			String[] selectionArgs =  {String.valueOf(lastScanTime)};
			String[] projection = new String[]{Telephony.Sms._ID,
					Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
					Telephony.Sms.DATE_SENT, Telephony.Sms.DATE,
					Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID,
					"case when " + Telephony.Sms.DATE_SENT + " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else "
							+ Telephony.Sms.DATE + " END as dateSent"};

			boolean dateNotPresent = false;

			Cursor cur = null;
			try {
				try{
					// Rows come oldest first, so lastScanTime ends at the newest row's time.
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, projection, selection, null, "dateSent ASC");
				}catch(SQLiteException e){
					// Retry without the date_sent column
					projection = new String[]{Telephony.Sms._ID,
							Telephony.Sms.BODY, Telephony.Sms.ADDRESS,
							Telephony.Sms.DATE,
							Telephony.Sms.THREAD_ID, creatorPresent ? Telephony.Sms.CREATOR : Telephony.Sms._ID};

					selection = Telephony.Sms.DATE + " > ? ";
					cur = getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, projection, selection, selectionArgs, "date ASC");
					dateNotPresent = true;
				}
			}catch (SecurityException e){//Permission to read sms was not given
				cur = null;
				WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
			}

			Log.i(TAG, "lastScanTime :: date not present  :: "+ dateNotPresent);

			if (cur==null){
				return;
			}

			long smsDateTime = 0;
			cur.moveToFirst();
			boolean isScanDone = false;
			while (!cur.isAfterLast()) {
				String body = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.BODY));
				String sender = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
				String smsCreator = creatorPresent ? cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.CREATOR)) : null;
				int threadId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID));

				if (!dateNotPresent)
					smsDateTime = cur.getLong(cur.getColumnIndex(Telephony.Sms.DATE_SENT));

				if (dateNotPresent || smsDateTime <=0)
					smsDateTime = cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));

				Log.i(TAG, "lastScanTime :: smsDate  :: " + smsDateTime );

				long smsId = cur.getInt(cur.getColumnIndexOrThrow(Telephony.Sms._ID));
				Date smsDate = new Date(smsDateTime);
				if (TextUtils.isEmpty(sender)) {
					IllegalAccessException e = new IllegalAccessException();
					Log.e(TAG, "Sms from: " + sender + " body: " + body, e);
					Crashlytics.logException(e);
				} else {
					if (body != null) {
						if (!Util.isPhoneNo(sender)) {
							String phoneNo = dbhelper.getSenderForThreadId(threadId);
							if (phoneNo != null) {
								sender = phoneNo;
							} else {
								ArrayList<Contact> results = ContactsUtil.getContactsWithName(context, sender);
								if (results.size() > 0) {
									sender = results.get(0).contactInfo.phoneNo;
								}
							}
						}
						if (!dbhelper.isDuplicateSent(Telephony.Sms.Sent.CONTENT_URI + "/" + smsId, body)) {
							try {
								String smsUri = Telephony.Sms.Sent.CONTENT_URI + "/" + smsId;
								ArrayList<ShortSms> result = parseAndStoreToDB(sender, body, smsDate, smsCreator, smsId, threadId, null, smsUri, false, false, -1, -1);
								for (ShortSms parsedSms : result) {
									parsedSms.setThreadId(threadId);
									parsedSms.setOutgoing(true);
									parsedSms.setProbability(3.0);
									parsedSms.setUnread(false);
									dbhelper.updateSmsProbabilityUriDateAndFlags(parsedSms);
								}
								isScanDone = true;
							} catch (RuntimeException e) {
								String msg = "*** Exception while Parsing SMS from provider: " + smsDate + " : " + sender + " " + body;
								Log.e(TAG, msg, e);
								Log.logCrashlyticsException(e);
							}
						}
					}
				}
				cur.moveToNext();

				// lastScanTime moves past every row, including rows that were skipped, duplicated
				// or failed to parse, so those rows are not tried again on the next delta scan.
				lastScanTime = smsDateTime;
			}
			cur.close();
			sp.edit().putLong("Pref-SentSmsLastScanTime", lastScanTime).apply();
			// The finish broadcast is sent only if at least one new message was parsed and stored.
			if(isScanDone)
				WalnutApp.broadcastFinishSentScan(localBroadcastManager);

			Log.e(TAG, "----- handleReadDeltaSentSmsData end ----- ");
		}

		private void createInboxAppShortcut(Context context) {
			Util.createInboxAppShortcut(context, false);
		}

		private void logCleanSMSFirebaseEvents() {
			// The stats event is sent once. The flag is cleared before sending, so a failed send
			// is not repeated.
			boolean logCleanSmsStats = sp.getBoolean("Pref-LogCleanSmaStats", true);
			if(logCleanSmsStats) {
				sp.edit().putBoolean("Pref-LogCleanSmaStats", false).apply();
				int spamCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0)
						+ sp.getInt("Pref-ReceivedSpamSmsCnt", 0)
						+ sp.getInt("Pref-SentSpamSmsCnt", 0);

				int unImpCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0)
						+ sp.getInt("Pref-ReceivedLowPrioritySmsCnt", 0)
						+ sp.getInt("Pref-SentLowPrioritySmsCnt", 0);

				int impCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0)
						+ sp.getInt("Pref-ReceivedPrioritySmsCnt", 0)
						+ sp.getInt("Pref-SentPrioritySmsCnt", 0);

				int totalSms = impCount + unImpCount + spamCount;
				// This is elapsed seconds since Pref-CleanSmsParseTime; for example, 90000 ms
				// gives 90. If the key was never set, the result is seconds since the epoch.
				long totalParseTime = (System.currentTimeMillis() - sp.getLong("Pref-CleanSmsParseTime", 0L))/1000;
				Log.d(TAG, "totalParseTime:" + totalParseTime + " spamCount:" + spamCount + " unImpCount:" + unImpCount + " impCount:" + impCount + " totalCount: " + totalSms);
				Bundle params = new Bundle();
				params.putInt("total_count", (totalSms));
				params.putInt("spam_count", (spamCount));
				params.putInt("imp_count", (impCount));
				params.putInt("un_imp_count", (unImpCount));
				params.putLong("value", totalParseTime);
				WalnutApp.getInstance().sendFirebaseEvent("SmsCleanStats", params);
			}
		}

		private void showCleaningSmsInboxFinishNotification(Context context) {
			int spamCount = WalnutApp.getInstance().getDbHelper().getSpamCount(context, null, null);

			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("ShowTab", 0);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context, "1008")
							.setContentTitle(getString(R.string.notification_spam_sms_spam_title))
							.setContentText(spamCount + " spam messages found")
							.setSmallIcon(R.drawable.ic_notification_small)
							.setAutoCancel(true)
							.setContentIntent(contentIntent);

			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(54325, builder.build());
		}
	}
}
