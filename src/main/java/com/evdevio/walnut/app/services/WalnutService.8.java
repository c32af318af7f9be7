package com.evdevio.walnut.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.ContactsUtil;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ParseSms;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class WalnutService extends Service {
    private static final String TAG;
    final Context context = this;
    private SharedPreferences sp;
    private WalnutApp walnutApp;
    private LocalBroadcastManager localBroadcastManager;

    private DBHelper dbhelper;

    private final Object mFSCountLockObj = new Object();
    private int mForegroundServiceCount = 0;

    private class WalnutServiceHandler extends Handler {
        private final String TAG = WalnutServiceHandler.class.getSimpleName();

        private WalnutService service;

        private void assignProbabilities(int startid, Intent intent) {
            Log.e(TAG, "----- START assignProbabilities ----- ");

            boolean isStopForegroundService = intent.getBooleanExtra("StopForeground", false);

            // State 1 means another start of this handler is already prioritizing. This start only
            // releases its foreground count and its start id. State 2 marks a finished run, and
            // only state 1 is skipped.
            if (sp.getInt("Pref-WalnutDbSmsPrioritized", 0) == 1) {
                // prioritization already in progress
                if(isStopForegroundService) {
                    // Several starts may hold foreground mode at once. The shared counter is
                    // changed only under this lock, and the notification is removed only when the
                    // last holder releases it. A start without the StopForeground extra never
                    // touches the counter.
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                // stopSelf with this start id stops the service only if no newer start has arrived
                // since.
                service.stopSelf(startid);
                Log.e(TAG, "----- END assignProbabilities ----- ");
                return;
            }
            long timeStarted = System.currentTimeMillis();
            sp.edit().putLong("Pref-CleanSmsParseTime", System.currentTimeMillis()).apply();

            int priorityCount = 0;
            int lowPriorityCount = 0;
            int spamCount = 0;

            // The in-progress state is written before the slow loop so that a start arriving
            // meanwhile takes the early return above.
            sp.edit().putInt("Pref-WalnutDbSmsPrioritized", 1).apply();
            ArrayList<ShortSms> smsWithoutProbabilitySet = dbhelper.getSmsWithoutProbabilitySet();

            int totalSmses = smsWithoutProbabilitySet.size();
            float priorityThreshold = ShortSms.getPriorityThreshold(context);
            float spamThreshold = ShortSms.getSpamThreshold(context);

            for (ShortSms SmsObj : smsWithoutProbabilitySet) {
                double prob;
                // Parsed messages get 2.0 and blacklisted ones 3.0 directly, without calling
                // ParseSms. Only the rest are scored.
                if (SmsObj.isParsed()) {
                    prob = 2.0D;
                    SmsObj.setProbability(prob);
                } else if (SmsObj.isBlacklisted()) {
                    prob = 3.0D;
                    SmsObj.setProbability(prob);
                } else {
                    ParseSms.setProbability(context, SmsObj);
                    prob = SmsObj.getProbability();
                    //check if the sender is in prio category list
                    if(SmsObj.getProbability() < ShortSms.getSpamThreshold(context)) {
                        if (dbhelper.getPriorityAndPersonalSenders(context,
                                SmsObj.getAccountId(), 0L, false, false).size() > 0) {
                            if (prob >= ShortSms.getSuperSpamThreshold(context)) {
                                // The new probability is the midpoint of the two thresholds. With
                                // priority 0.8 and spam 0.4 it becomes 0.6. If the priority
                                // threshold is the higher one, the message falls in the
                                // low-priority band and is no longer spam.
                                prob = (float)(ShortSms.getPriorityThreshold(context) +
                                        ShortSms.getSpamThreshold(context)) / 2;
                                SmsObj.setProbability(prob);
                                SmsObj.setPrioritizedBySenderInPrio(true);
                            }
                        }
                    }
                }
                dbhelper.updateSmsFlagAndProbability(SmsObj);

                if(SmsObj.getProbability() >= priorityThreshold) {
                    priorityCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            priorityCount, priorityCount + lowPriorityCount + spamCount, 2);
                } else if(SmsObj.getProbability() >= spamThreshold) {
                    lowPriorityCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            lowPriorityCount, priorityCount + lowPriorityCount + spamCount, 1);
                } else {
                    spamCount++;
                    WalnutApp.broadcastProgressForWalnutDB(localBroadcastManager,
                            spamCount, priorityCount + lowPriorityCount + spamCount, 0);
                }
                // Every 100 messages the loop stops early unless this is the default SMS app.
                // totalSmses still holds the full list size, so stored totals can exceed the sum
                // of the three counts.
                if(((priorityCount + lowPriorityCount + spamCount) % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        break;
                    }
                }
            }
            WalnutApp.broadcastFinishWalnutDB(localBroadcastManager);

            // These counts are read back by the received-SMS pass to offset its progress numbers.
            // State 2 marks this pass as done.
            sp.edit().putInt("Pref-WalnutDBTotalSmsCnt", totalSmses)
                    .putInt("Pref-WalnutDBPrioritySmsCnt", priorityCount)
                    .putInt("Pref-WalnutDBLowPrioritySmsCnt", lowPriorityCount)
                    .putInt("Pref-WalnutDBSpamSmsCnt", spamCount)
                    .putInt("Pref-WalnutDbSmsPrioritized", 2).apply();

            Log.e(TAG, "Smses cnt " + smsWithoutProbabilitySet.size() + " Difference " +
                    (System.currentTimeMillis() - timeStarted));
            Log.e(TAG, "----- END assignProbabilities ----- ");

            //stopping the service
            if(isStopForegroundService) {
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount--;
                    if (mForegroundServiceCount == 0) {
                        stopForeground(true);
                    }
                }
            }
            service.stopSelf(startid);
        }

        private void handleReadReceivedSmsDataAction(int startid, Intent intent) {
            Log.e(TAG, "----- START Received Sms ----- ");
            ArrayList<ShortSms> smsList;
            final String selectionReceivedS = "dateSent > ";
            final String selectionReceived = Telephony.Sms.DATE + " > ";

            boolean isStopForegroundService = intent.getBooleanExtra("StopForeground", false);

            // State 1 means a run is in progress and blocks another run. States 0 and 2 both allow
            // a new run, so this pass repeats on each start while this is the default SMS app.
            if(SmsUtil.isDefaultSmsApp(context) &&
                    sp.getInt("Pref-ReceivedSmsPrioritized", 0) != 1) {
                //Prioritize received sms from the lastprioritizedsmsdate
                sp.edit().putInt("Pref-ReceivedSmsPrioritized", 1).apply();
            } else {
                if(isStopForegroundService) {
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                service.stopSelf(startid);

                Log.e(TAG, "----- END Received Sms ----- ");
                return;
            }

            Cursor cursor = null;
            int queryType;
            // When the creator column is missing, _ID fills its slot so both projections keep the
            // same column count. creator then stays null for every row.
            boolean isCreatorColumnPresent = isCreatorColumnPresent();

            final String[] PROJECTION_SDK_ABOVE_19 = {
                    Telephony.Sms._ID,
                    Telephony.Sms.Inbox.BODY,
                    Telephony.Sms.Inbox.ADDRESS,
                    Telephony.Sms.Inbox.DATE_SENT,
                    Telephony.Sms.Inbox.DATE,
                    Telephony.Sms.Inbox.READ,
                    Telephony.Sms.Inbox.THREAD_ID,
                    isCreatorColumnPresent ? Telephony.Sms.Inbox.CREATOR :
                            Telephony.Sms._ID,
                    "case when " + Telephony.Sms.DATE_SENT +
                            " IS NOT 0 then " + Telephony.Sms.DATE_SENT + " else " +
                            Telephony.Sms.DATE + " END as dateSent"
            };

            final String[] PROJECTION_BELOW_SDK_19 = {
                    Telephony.Sms._ID,
                    Telephony.Sms.Inbox.BODY,
                    Telephony.Sms.Inbox.ADDRESS,
                    Telephony.Sms.Inbox.DATE,
                    Telephony.Sms.Inbox.READ,
                    Telephony.Sms.Inbox.THREAD_ID,
                    isCreatorColumnPresent ? Telephony.Sms.Inbox.CREATOR :
                            Telephony.Sms._ID,
            };

            long lastPrioritizedSmsTime = sp.getLong("Pref-ReadReceivedSmsLastTime", 0);

            try {
                // The selection and sort use the "dateSent" alias from the projection. It takes
                // date_sent when that is non-zero and date otherwise, so ordering and the resume
                // point follow the same time as lastDate below.
                cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                        PROJECTION_SDK_ABOVE_19,
                        selectionReceivedS + lastPrioritizedSmsTime,
                        null, "dateSent ASC");
                queryType = 0;
            } catch (SQLiteException ex1) {
                // fall back to the plain date column
                try {
                    cursor = getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                            PROJECTION_BELOW_SDK_19,
                            selectionReceived + lastPrioritizedSmsTime,
                            null, Telephony.Sms.Inbox.DATE + " ASC");
                    queryType = 1;
                } catch (SecurityException ex) {
                    queryType = 0;
                    WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
                }
            } catch (SecurityException ex) {
                queryType = 0;
                WalnutApp.broadcastReadSmsPermissionRequest(localBroadcastManager);
            }

            // Storing state 2 here releases the in-progress guard set above. Otherwise every later
            // start would return early at the guard.
            if (cursor == null) {
                sp.edit().putInt("Pref-ReceivedSmsPrioritized", 2).apply();
                if(isStopForegroundService) {
                    synchronized (mFSCountLockObj) {
                        mForegroundServiceCount--;
                        if (mForegroundServiceCount == 0) {
                            stopForeground(true);
                        }
                    }
                }
                service.stopSelf(startid);
                return;
            }

            int totalSmses = cursor.getCount();

            if (cursor.getCount() > 0) {
                Log.i(TAG, "Parsing " + totalSmses + " SMSs");
                // Parsing rules are set up only when there is at least one row to parse.
                walnutApp.setupRules();
            }

            int priorityCount = 0;
            int lowPriorityCount = 0;
            int spamCount = 0;

            // counts from the earlier Walnut DB prioritization
            int walnutDbPriorityCount = sp.getInt("Pref-WalnutDBPrioritySmsCnt", 0);
            int walnutDbLowPriorityCount = sp.getInt("Pref-WalnutDBLowPrioritySmsCnt", 0);
            int walnutDbSpamCount = sp.getInt("Pref-WalnutDBSpamSmsCnt", 0);

            long lastDate = lastPrioritizedSmsTime;
            int duplicateTotalSmses = 0;

            cursor.moveToFirst();
            long id;
            smsList = new ArrayList<>();

            // The pattern is compiled once and shared. It matches senders ending in ten digits
            // plus optional spaces, such as "+11234567890", and those take the personal-message
            // path below.
            if(ParseSms.personalRegex1Pattern == null) {
                ParseSms.personalRegex1Pattern = Pattern.compile("(?i).*[0-9]{10}\\s*");
            }

            while (!cursor.isAfterLast()) {
                long currentDate;

                final String SENDER_INDEX = Telephony.Sms.Inbox.ADDRESS;
                final String BODY_INDEX = Telephony.Sms.Inbox.BODY;
                final String THREADID_INDEX = Telephony.Sms.Inbox.THREAD_ID;
                final String CREATOR_INDEX = Telephony.Sms.Inbox.CREATOR;
                String creator = null;
                final String dbBody = cursor.getString(cursor.getColumnIndexOrThrow(BODY_INDEX));
                final String dbSender = cursor.getString(cursor.getColumnIndexOrThrow(SENDER_INDEX));
                final int dbThreadId = cursor.getInt(cursor.getColumnIndexOrThrow(THREADID_INDEX));
                if(isCreatorColumnPresent) {
                    creator = cursor.getString(cursor.getColumnIndexOrThrow(CREATOR_INDEX));
                }

                if (queryType == 0) {
                    currentDate = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.Inbox.DATE_SENT));
                } else {
                    currentDate = 0;
                }

                // This mirrors the dateSent alias: date_sent when present and positive, otherwise
                // date. Rows come in ascending order, so lastDate ends as the newest time read.
                // The next run's "> lastDate" selection skips rows at exactly that time.
                if (queryType == 0 && currentDate > 0) {
                    lastDate = currentDate;
                } else {
                    currentDate = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox.DATE));
                    lastDate = currentDate;
                }

                final int ID = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox._ID));
                final boolean isUnread = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.Inbox.READ)) == 0;

                id = ID;
                Date date = new Date(lastDate);

                // A row with an empty sender is reported and skipped. A row with a null body is
                // skipped silently.
                if(TextUtils.isEmpty(dbSender)) {
                    //report an exception if for some reason sender is empty.
                    IllegalAccessException ex = new IllegalAccessException();
                    Log.e(TAG, "Sms from: " + dbSender + " body: " + dbBody, ex);
                    Crashlytics.logException(ex);
                } else {
                    if(dbBody != null) {
                        ShortSms sms = new ShortSms(dbSender, dbBody,
                                date, creator, dbThreadId, id, isUnread);
                        smsList.add(sms);
                    }
                }

                // On an early stop the list is cleared, so the parsing loop below processes
                // nothing from this run. An empty list also satisfies the modulo check, so the
                // default-app check runs then too.
                if((smsList.size() % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        smsList.clear();
                        break;
                    }
                }

                cursor.moveToNext();
            }
            // Every field used later is already copied into smsList, so the cursor is closed
            // before the parsing and database writes.
            cursor.close();
            int fetched = 0;
            ArrayList<ShortSms> personal = null;

            float priorityThreshold = ShortSms.getPriorityThreshold(context);
            float spamThreshold = ShortSms.getSpamThreshold(context);

            for (ShortSms sms : smsList) {
                double probability;
                final String sender = sms.getNumber();
                final String body = sms.getBody();
                final Date date = sms.getDate();
                final long smsId = sms.getSmsId();

                // Personal messages are matched as duplicates by content URI and body. Other
                // messages are matched by body or sender and timestamp.
                if(ParseSms.personalRegex1Pattern.matcher(sender).matches()) {
                    boolean isDuplicate = dbhelper.isDuplicatePersonalReceived(
                            Telephony.Sms.Inbox.CONTENT_URI + "" + "/" + smsId, body);
                    if (!isDuplicate) {
                        probability = Double.MIN_VALUE;
                        try {
                            personal = parseAndStoreToDB(sender, body, date, sms.getCreator(),
                                    smsId, sms.getThreadId(), null,
                                    Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId, false,
                                    sms.isUnread(), -1, -1);

                            // A known contact is forced to personal with the fixed value 3.0.
                            // Others get a computed probability. Only the last entry's probability
                            // is counted, and an empty result leaves the message uncounted.
                            for (ShortSms ss : personal) {
                                if (ContactsUtil.contactNameLookup(context, sender) == null) {
                                    ParseSms.setProbability(context, ss);
                                } else {    // Is a known contact
                                    ss.setPersonal(true);
                                    ss.setProbability(3.0D);
                                }
                                dbhelper.updateSmsFlagAndProbability(ss);
                                probability = ss.getProbability();
                            }
                        } catch (RuntimeException e) {
                            String logToPrint = date + " : " + sender + " " + body;
                            Log.e(TAG, "*** Exception while Parsing SMS from provider: " + logToPrint, e);
                            Log.logCrashlyticsException(e);
                        }
                    } else if(sms.isUnread()) {
                    	//to check if any smses marked read
                    	dbhelper.markSMSUnreadPersonalReceived(Telephony.Sms.Inbox.CONTENT_URI + ""
                    			+ "/" + smsId, body);
                    	probability = Double.MIN_VALUE;
                    } else {
                        duplicateTotalSmses ++;
                        WalnutApp.broadcastProgressForDuplicate(localBroadcastManager,
                                duplicateTotalSmses);
                        probability = Double.MIN_VALUE;
                    }
                } else {
                    ShortSms duplicateObj;
                    // Blacklisted bodies are matched by sender and time, and the stored body is
                    // replaced with the provider's text. Other bodies are matched by body and
                    // time.
                    if(ParseSms.isBlackListed(WalnutService.this, body, false)) {
                        duplicateObj = dbhelper.isDuplicateOTPReceived(sender, date.getTime());
                        if(duplicateObj != null) {
                            duplicateObj.setBody(body);
                            dbhelper.updateSmsBody(duplicateObj);
                        }
                    } else {
                        duplicateObj = dbhelper.isDuplicateReceived(body, date.getTime());
                    }

                    if (duplicateObj == null) {
                        probability = Double.MIN_VALUE;
                        try {
                            ArrayList<ShortSms> smsObjArray;
                            smsObjArray = ParseSms.Parse(WalnutService.this, sender, body,
                                    date, true);
                            if (smsObjArray == null || smsObjArray.isEmpty()) {
                                probability = Double.MIN_VALUE;
                            } else {
                                for (ShortSms smsObj : smsObjArray) {
                                    if (smsObj == null) {
                                        continue;
                                    }
                                    smsObj.setUri(Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId);
                                    smsObj.setUnread(sms.isUnread());
                                    smsObj.setSmsId(smsId);
                                    smsObj.setThreadId(sms.getThreadId());
                                    smsObj.setCreator(sms.getCreator());
                                    // A parsed message with no category is filed under "Messages"
                                    // for its number.
                                    if (smsObj.getCategory() == null) {
                                        smsObj.setCategories(smsObj.getNumber(), "Messages");
                                    }
                                    storeToDB(smsObj, null, false);
                                    probability = smsObj.getProbability();
                                }
                            }
                        } catch (RuntimeException e) {
                            String logToPrint = date + " : " + sender + " " + body;
                            Log.e(TAG, "*** Exception while Parsing SMS from provider: " + logToPrint, e);
                            Log.logCrashlyticsException(e);
                        }
                    } else {
                        // An existing row gets only missing values: an empty URI, a thread id of
                        // zero or less, or a different unread flag. It is written once, and only
                        // if something changed.
                        boolean itemsToUpdate = false;

                        if (TextUtils.isEmpty(duplicateObj.getUri())) {
                            duplicateObj.setUri(Telephony.Sms.Inbox.CONTENT_URI + "/" + smsId);
                            itemsToUpdate = true;
                        }
                        if (duplicateObj.getThreadId() <= 0) {
                            duplicateObj.setThreadId(sms.getThreadId());
                            itemsToUpdate = true;
                        }
                        if (sms.isUnread() != duplicateObj.isUnread()) {
                            duplicateObj.setUnread(sms.isUnread());
                            itemsToUpdate = true;
                        }
                        if (itemsToUpdate) {
                            dbhelper.updateSmsUriThreadIdAndFlags(duplicateObj);
                        }
                        probability = Double.MIN_VALUE;
                    }
                }
                fetched++;
                // progress includes the counts from the Walnut DB prioritization
                if(probability != Double.MIN_VALUE) {
                    if(probability >= priorityThreshold) {
                        priorityCount++;
                        // The progress numbers add this run's counts to the ones saved by the
                        // earlier Walnut DB pass. For example, 40 saved plus 3 new priority
                        // messages broadcasts 43.
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                priorityCount + walnutDbPriorityCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 2);
                    } else if(probability >= spamThreshold) {
                        lowPriorityCount++;
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                lowPriorityCount + walnutDbLowPriorityCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 1);
                    } else {
                        spamCount++;
                        WalnutApp.broadcastProgressForReceived(localBroadcastManager,
                                spamCount + walnutDbSpamCount,
                                priorityCount + walnutDbPriorityCount + lowPriorityCount + walnutDbLowPriorityCount
                                        + spamCount + walnutDbSpamCount, 0);
                    }
                }

                if((fetched % 100) == 0) {
                    // stop early unless this is the default SMS app
                    if(!SmsUtil.isDefaultSmsApp(context)) {
                        break;
                    }
                }
            }

            // The stored counts cover only this run, not the Walnut DB counts added in the
            // progress broadcasts.
            sp.edit().putInt("Pref-ReceivedPrioritySmsCnt", priorityCount)
                    .putInt("Pref-ReceivedLowPrioritySmsCnt", lowPriorityCount)
                    .putInt("Pref-ReceivedSpamSmsCnt", spamCount)
                    .putInt("Pref-ReceivedTotalSmsCnt", totalSmses)
                    .putInt("Pref-ReceivedDuplicateTotalSmsCnt",
                            duplicateTotalSmses)
                    .putInt("Pref-ReceivedSmsPrioritized", 2)
                    .putLong("Pref-ReadReceivedSmsLastTime", lastDate).apply();
            WalnutApp.broadcastFinishReceived(localBroadcastManager);
            if(isStopForegroundService) {
                synchronized (mFSCountLockObj) {
                    mForegroundServiceCount--;
                    if (mForegroundServiceCount == 0) {
                        stopForeground(true);
                    }
                }
            }

            Log.e(TAG, "----- END Received Sms ----- ");
            service.stopSelf(startid);
        }
    }
}
