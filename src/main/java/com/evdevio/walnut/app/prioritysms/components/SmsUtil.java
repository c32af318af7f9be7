/*
 * Sends SMS through the platform SmsManager, picking a per-SIM manager when the device and API
 * level allow it. It also writes rows into the Telephony SMS provider's sent and inbox tables and
 * marks them read. Deletion removes a message from the provider and then from the app's local
 * database; the provider delete needs a thread id, looked up several ways. It checks for and
 * requests the default-SMS-app role. Several flags live in the default SharedPreferences, and two
 * status values are derived from integer preferences set elsewhere.
 */
package com.evdevio.walnut.app.prioritysms.components;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.ShortSms;
import com.evdevio.walnut.app.components.SimUtil;

import java.util.ArrayList;

public class SmsUtil {

    private static final String TAG = SmsUtil.class.getSimpleName();

    /**
     * Splits the text with divideMessage. For a multipart message it builds parallel intent lists
     * in which only the last slot carries the caller's sent and delivery intents. For example, 3
     * parts give [null, null, sentIntent], so each callback fires for the final part only.
     */
    public static void sendSms(final Context context, SimUtil.SIM selectedSim, String contactId, String message, final PendingIntent sentIntent, final PendingIntent deliveryIntent) {
        SmsManager sms = SmsManager.getDefault();
        ArrayList<String> parts = sms.divideMessage(message);
        int numParts = parts.size();
        Log.d(TAG, "numparts " + numParts);

        int partNum = 0;
        ArrayList<PendingIntent> addSentIntent = new ArrayList<>();
        ArrayList<PendingIntent> addDeliveredIntent = new ArrayList<>();
        // For a single part the lists stay empty; they are unused because that case goes through
        // sendTextMessage with the intents passed directly.
        if(numParts > 1) {
            while (partNum < numParts) {
                if (partNum == numParts - 1) {
                    addSentIntent.add(sentIntent);
                    addDeliveredIntent.add(deliveryIntent);
                } else {
                    addSentIntent.add(null);
                    addDeliveredIntent.add(null);
                }
                partNum++;
            }
        }

        //sending sms
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) || (SimUtil.doesSupportMultipleSIM(context) == false)) {
            // Below API 22, or on a device without multi-SIM support, the default manager sends
            // and any selectedSim is ignored.
            if (numParts == 1)
                sms.sendTextMessage(contactId, null, message, sentIntent, deliveryIntent);
            else
                sms.sendMultipartTextMessage(contactId, null, parts, addSentIntent, addDeliveredIntent);
        } else {
            // A chosen SIM routes the send through the manager bound to that SIM's subscription
            // id.
            if(selectedSim != null) {
                if (numParts == 1)
                    SmsManager.getSmsManagerForSubscriptionId(selectedSim.mSubscriptionId).sendTextMessage(contactId, null, message, sentIntent, deliveryIntent);
                else
                    SmsManager.getSmsManagerForSubscriptionId(selectedSim.mSubscriptionId).sendMultipartTextMessage(contactId, null, parts, addSentIntent, addDeliveredIntent);
            }
            else
            {
                // With no SIM chosen, API 24+ sends on the system's default SMS subscription;
                // older levels fall back to the default manager.
                SmsManager defaultSubSms = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        ? SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()) : sms;
                if (numParts == 1)
                    defaultSubSms.sendTextMessage(contactId, null, message, sentIntent, deliveryIntent);
                else
                    defaultSubSms.sendMultipartTextMessage(contactId, null, parts, addSentIntent, addDeliveredIntent);
            }
        }
    }

    /**
     * Sends a message whose row is already stored. The row id goes in the "InboxSmsSent" and
     * "InboxSmsDelivered" intents, so SmsSentReceiver and SmsDeliveredReceiver update that row;
     * request codes are offset by the id, e.g. id 42 gives 8042 and 10042.
     */
    public static void sendSms(SimUtil.SIM selectedSim, String number, String message, ShortSms sms) {
        Context context = WalnutApp.getInstance();
        // Flags 0 make getBroadcast return an already existing matching PendingIntent unchanged.
        // setPackage keeps the broadcast inside this app.
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, (int) (sms.get_id() + 8000),
                new Intent("InboxSmsSent").putExtra("Id", sms.get_id()).setPackage(context.getPackageName()), 0);
        PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, (int) (sms.get_id() + 10000),
                new Intent("InboxSmsDelivered").putExtra("Id", sms.get_id()).setPackage(context.getPackageName()), 0);
        sendSms(context, selectedSim, number, message, sentIntent, deliveredIntent);
    }

    public static Uri writeSmsToSent(Context context, String number, String body, long dateSent) {
        try {
            ContentValues values = new ContentValues();
            values.put(Sms.ADDRESS, number);
            values.put(Sms.BODY, body);
            values.put(Sms.READ, "1");
            values.put(Sms.DATE_SENT, dateSent);

            Uri returnedUri = context.getContentResolver().insert(Sms.Sent.CONTENT_URI, values);

            if(returnedUri != null && !returnedUri.getPath().startsWith(Sms.Sent.CONTENT_URI.getPath())){
                returnedUri = returnedUri.buildUpon().path(Sms.Sent.CONTENT_URI.getPath() + returnedUri.getPath()).build();
            }
            Log.e(TAG, "returnedUri " + returnedUri);
            return getFormattedUri(returnedUri.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as writeSmsToSent, but it stores the row unread in the Inbox table with the given
     * subscription id, and rewrites the returned path under the Inbox path.
     */
    public static Uri writeSmsToInbox(Context context, String number, String body, long dateSent, int subscriptionId) {
        try {
            ContentValues values = new ContentValues();
            values.put(Sms.ADDRESS, number);
            values.put(Sms.BODY, body);
            values.put(Sms.READ, "0");
            values.put(Sms.DATE_SENT, dateSent);
            values.put(Sms.SUBSCRIPTION_ID, subscriptionId);

            Uri returnedUri = context.getContentResolver().insert(Sms.Inbox.CONTENT_URI, values);

            if(returnedUri != null && !returnedUri.getPath().startsWith(Sms.Inbox.CONTENT_URI.getPath())){
                returnedUri = returnedUri.buildUpon().path(Sms.Inbox.CONTENT_URI.getPath() + returnedUri.getPath()).build();
            }
            Log.e(TAG, "returnedUri " + returnedUri);
            return getFormattedUri(returnedUri.toString());

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets read=1 on the row at the message's stored URI and returns the count of updated rows. It
     * returns -1 when the URI is null or the update throws.
     */
    public static int markSmsAsRead(Context context, ShortSms shortSms) {
        try {
            ContentValues values = new ContentValues();
            values.put(Sms.READ, 1);



            if (shortSms.getUri() != null) {
                int updateId = context.getContentResolver().update(Uri.parse(shortSms.getUri()), values, null, null);
                Log.e(TAG, "markSmsAsRead >> updateId " + updateId + " " + Uri.parse(shortSms.getUri()));
                return updateId;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Deletes nothing, not even local rows, unless the app holds the default SMS role. Returns
     * true if at least one deleteSms call succeeded, so an empty list or a non-default app gives
     * false.
     */
    public static boolean deleteThread(Context context, ArrayList<ShortSms> shortSmses) {

        Log.d(TAG, "deleteThread start " + shortSmses.size());
        boolean isDeleted = false;
        if(isDefaultSmsApp(context)){
            for(ShortSms sms : shortSmses) {
                boolean isDelete = deleteSms(context, sms);
                if(isDelete)
                    isDeleted = true;
            }
        }

       return isDeleted;
    }

    /**
     * Removes the provider row matching both thread_id and the URI's row id. It tries up to four
     * thread ids in turn and stops at the first delete that affects a row: the cached one (only if
     * > 0), one looked up from the number, one from the number with hyphens stripped, and one from
     * the body. The local database delete runs afterwards, whatever happened.
     */
    public static boolean deleteSms(Context context, ShortSms sms) {
        boolean isSuccessFull = false;

        try {
            int deletedInt = 0;
            Log.d(TAG, "deleteSms start " + sms.getNumber() + " sms " + sms.getUri());

            if (sms.getUri() != null) {
                long id = ContentUris.parseId(Uri.parse(sms.getUri()));
                if (sms.getThreadId() > 0) {
                    deletedInt = context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=? AND _id=?",
                                new String[]{String.valueOf(sms.getThreadId()), String.valueOf(id)});
                    Log.i(TAG, "Deleted by cached threadId ? "+ deletedInt);
                }
                if(deletedInt == 0) {
                    // The lookup yields 0 when no thread matches, and the delete is then tried
                    // with thread_id 0.
                    long payment_threadId = findThreadIdFromAddress(context, sms.getNumber());
                    deletedInt = context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=? AND _id=?",
                            new String[]{String.valueOf(payment_threadId), String.valueOf(id)});
                    Log.i(TAG, "Deleted by threadId from provider : deletedInt : " + deletedInt);
                }
                if (deletedInt == 0) {
                    long payment_threadId = findThreadIdFromAddress(context, sms.getNumber().replaceAll("-", ""));
                    deletedInt = context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=? AND _id=?",
                            new String[]{String.valueOf(payment_threadId), String.valueOf(id)});
                    Log.i(TAG, "Deleted by new threadId from provider : deletedInt : " + deletedInt);
                }
                if(deletedInt == 0) {
                    // Last provider fallback: the thread id of a row whose body matches this
                    // message's body.
                    long payment_threadId = findThreadIdFromBody(context, sms.getBody());
                    deletedInt = context.getContentResolver().delete(Uri.parse("content://sms"), "thread_id=? AND _id=?",
                            new String[]{String.valueOf(payment_threadId), String.valueOf(id)});
                    Log.i(TAG, "Deleted by threadId from body : deletedInt : " + deletedInt);
                }
            }

            // This overwrites the provider count, so the returned flag reflects only the local
            // deletion. It also runs when the message has no URI.
            deletedInt = WalnutApp.getInstance().getDbHelper().deleteMessage(sms.get_id());
            Log.i(TAG, " Local : deletedInt : " + deletedInt);

            isSuccessFull = (deletedInt > 0);
        } catch (Exception e) {
            Log.e(TAG, "Could not delete SMS from inbox: " + e.getMessage());
        }

        return isSuccessFull;
    }

    /**
     * Runs the body as a LIKE pattern, so any % or _ in it act as wildcards. Returns the thread_id
     * of the first row in the provider's default order, or 0 when there is no match. The cursor is
     * closed in finally, but query exceptions still reach the caller.
     */
    public static long findThreadIdFromBody(Context context, String body) {
        long threadId = 0l;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://sms/"),
                    new String[]{"thread_id"}, "body LIKE ? ", new String[]{body}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = 0;
                threadId = cursor.getLong(columnIndex);
                Log.e(TAG, " threadId :: " + threadId);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadId;
    }

    public static long findThreadIdFromAddress(Context context, String number) {
        long threadId = 0l;
        Uri.Builder sBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
        sBuilder.appendQueryParameter("recipient", number);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(sBuilder.build(), new String[]{BaseColumns._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = 0;
                threadId = cursor.getLong(columnIndex);
                Log.e(TAG, " threadId :: " + threadId);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return threadId;
    }

    // Ask to set to default SMS app
    public static void askToBeDefaultSmsApp(final Activity activity) {

        // Only on KitKat+ and only when another package holds the role, it opens the system
        // change-default dialog for this package with request code 4525. The shown flag is stored
        // right after launch, before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!TextUtils.equals(Sms.getDefaultSmsPackage(activity), activity.getPackageName())) {
                // default SMS app is different.
                Log.d(TAG, "showing the dialog");
                Intent intent = new Intent();
                intent.setAction(Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
                activity.startActivityForResult(intent, 4525);
                setDefaultSmsAppDialogShown(activity, true);
            }
        }
    }

    /**
     * Returns true below KitKat, where the role check is skipped. On KitKat+ a positive result
     * also sets Pref-WasDefaultSmsAppSet to true; this method never clears it.
     */
    public static boolean isDefaultSmsApp(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (TextUtils.equals(Sms.getDefaultSmsPackage(context), context.getPackageName())) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("Pref-WasDefaultSmsAppSet", true)
                        .apply();
                return true;
            } else {
                // isnt default SMS app
                return false;
            }
        }
        return true;
    }

    private static Uri getFormattedUri(String str) {
        return Uri.parse("content://" + (str.replace("content://", "").replace("//", "/")));
    }

    public static void setDefaultSmsAppDialogShown(Context context, boolean wasShown) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-defaultSmsAppDialogShown", wasShown)
                .apply();
    }

    public static boolean isDefaultSmsAppDialogShown(Context context) {
        // Reads false until setDefaultSmsAppDialogShown has stored a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Pref-defaultSmsAppDialogShown", false);
    }

    public static void setShowLowPriorityNotification(Context context, boolean wasShown) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-showNotImportantNotification", wasShown)
                .apply();
    }

    public static boolean shouldShowLowPriorityNotification(Context context) {
        // Reads true until setShowLowPriorityNotification stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Pref-showNotImportantNotification", true);
    }

    public static void setShowSpamNotification(Context context, boolean wasShown) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-showSpamNotification", wasShown)
                .apply();
    }

    public static boolean shouldShowSpamNotification(Context context) {
        // Also reads true by default, so spam notifications are on until explicitly switched off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Pref-showSpamNotification", true);
    }

    /**
     * Combines three integer preferences that default to 0: it returns 0 if all are 0, 2 if all
     * are 2, otherwise 1. For example, values 2, 2, 0 give 1.
     */
    public static int getPrioritizingStatus(SharedPreferences pref) {
        boolean isNotStarted = (pref.getInt("Pref-WalnutDbSmsPrioritized", 0) == 0) &&
                               (pref.getInt("Pref-ReceivedSmsPrioritized", 0) == 0) &&
                               (pref.getInt("Pref-SentSmsPrioritized", 0) == 0);

        boolean isFinished = (pref.getInt("Pref-WalnutDbSmsPrioritized", 0) == 2) &&
                              (pref.getInt("Pref-ReceivedSmsPrioritized", 0) == 2) &&
                              (pref.getInt("Pref-SentSmsPrioritized", 0) == 2);

        if (isNotStarted)
            return 0;
        else if (isFinished)
            return 2;
        else
            return 1;
    }

    /**
     * Reads two integer preferences defaulting to 0 and returns 0 if both are 0, or 2 if both are
     * 2. Otherwise it returns 3 if either is 3, and 1 for everything else. For example, 2 and 3
     * give 3, while 0 and 2 give 1.
     */
    public static int getWordsRegexStatus(SharedPreferences pref) {
        boolean isNotStarted = (pref.getInt("Pref-PriorityWordsFetched", 0) == 0) &&
                (pref.getInt("Pref-PriorityRegexFetched", 0) == 0);

        boolean isFinished = (pref.getInt("Pref-PriorityWordsFetched", 0) == 2) &&
                (pref.getInt("Pref-PriorityRegexFetched", 0) == 2);

        boolean hasFailed = (pref.getInt("Pref-PriorityWordsFetched", 0) == 3) ||
                (pref.getInt("Pref-PriorityRegexFetched", 0) == 3);

        if (isNotStarted)
            return 0;
        else if (isFinished)
            return 2;
        else if (hasFailed)
            return 3;
        else
            return 1;
    }
}
