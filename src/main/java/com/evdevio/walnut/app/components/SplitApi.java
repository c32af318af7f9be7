/*
 * Runs each split-expense request to the walnut backend (group sync, group
 * create/update/leave/delete, split transactions, comments, settlements and settle reminders) as
 * an AsyncTask on one shared cached thread pool. Each public static entry point builds one task
 * and starts it with executeOnExecutor(getThreadPoolExecutor()), so several requests can run at
 * once. Every doInBackground reads the device UUID from default SharedPreferences, calls the
 * Walnut service, mirrors the result into the local DBHelper store and may broadcast a change. It
 * returns null on success or a message string on failure. onPostExecute turns that into OnComplete
 * code 0 or 1, with any message under "ErrorString", unless the task was cancelled.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBSGenericObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMGroupInfo;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMMultiSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPersonBalances;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSettle;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitSettleReminder;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade only: callers never hold task objects, they pass an OnCompleteListener and get the
 * outcome later on the main thread through AsyncTask's onPostExecute.
 */
public class SplitApi {
    private static final String TAG = "SplitApi";
    /**
     * Shared by every task started from this class; created on first use and recreated by
     * getThreadPoolExecutor whenever it is found shut down.
     */
    private static ExecutorService mSplitApiThreadPool = null;
    private static AsyncTask mGetGroupsTask = null;

    /**
     * Returns the shared pool, building a new cached pool when none exists or the old one is shut
     * down. A cached pool adds threads as needed, so a slow network call does not hold back other
     * queued tasks the way AsyncTask's default serial executor would.
     */
    public static Executor getThreadPoolExecutor() {
        if ((mSplitApiThreadPool == null) || mSplitApiThreadPool.isShutdown()) {
            mSplitApiThreadPool = Executors.newCachedThreadPool();
        }

        return mSplitApiThreadPool;
    }

    /**
     * Syncs the listed groups in order on the shared pool; isFirstFetch decides whether incoming
     * transactions mark the group as having new activity (see the loop in
     * getGroupTransactionsTask).
     */
    public static void getGroupTransactions(Context context,
                                            ArrayList<String> groupUUIDs,
                                            DBHelper dbHelper,
                                            LocalBroadcastManager mLocalBroadcastManager,
                                            OnCompleteListener listener,
                                            boolean isFirstFetch) {
        new getGroupTransactionsTask(context, groupUUIDs, dbHelper, mLocalBroadcastManager, listener, isFirstFetch).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Sends a new group to the server and, on success, stores it locally; the listener gets the
     * local row id under "GroupId".
     */
    public static void createGroup(Context context, Group group, DBHelper dbHelper, OnCompleteListener listener) {
        new CreateGroupTask(context, group, dbHelper, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Pushes the group's current state to the server; with isLeaveGroup true the group and its
     * split transactions are then removed locally instead of being saved.
     */
    public static void updateGroup(Context context, Group group, boolean isLeaveGroup, DBHelper dbHelper, OnCompleteListenerHelper listener) {
        new UpdateGroupTask(context, group, isLeaveGroup, dbHelper, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Deletes a group by sending it with its deleted flag set, then removes it and its split
     * transactions from the local store.
     */
    public static void deleteGroup(Context context, Group group, DBHelper dbHelper, OnCompleteListener listener) {
        new deleteGroupTask(context, group, dbHelper, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Uploads a split transaction, saves the server-stamped copy locally and flags the linked
     * plain transaction as split.
     */
    public static void createTransaction(Context context, SplitTransaction splitTxn, DBHelper dbHelper, OnCompleteListener listener) {
        new CreateTransactionTask(context, splitTxn, dbHelper, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Does nothing, and never calls the listener, when the transaction is not flagged as split, so
     * a caller waiting for OnComplete must only call this for split transactions.
     */
    public static void deleteSplitTransaction(Context context, Transaction txn, OnCompleteListener listener) {
        if(txn.isTxnSplit())
            new DeleteSplitTransactionTask(context, txn, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Sends the split transaction's current fields to the server; the local store is not changed
     * by this call.
     */
    public static void updateSplitTransaction(Context context, SplitTransaction stxn, OnCompleteListener listener) {
        new UpdateSplitTransactionTask(context, stxn, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Marks a split transaction or a comment as deleted on the server, picking the endpoint by the
     * item's type, then deletes it locally.
     */
    public static void deleteSplitTransactionAndComment(Context context, SplitTransaction stxn, OnCompleteListener listener) {
        new DeleteSplitTransactionAndCommentTask(context, stxn, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Posts a comment, carried as a SplitTransaction, and stores it locally with the timestamp the
     * server returns.
     */
    public static void uploadComment(Context context, Group group, SplitTransaction stxn, DBHelper dbHelper, OnCompleteListener listener) {
        new sendCommentTask(context, group, stxn, dbHelper, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Settles one balance with one contact in one group; txnUUID is sent as the settle object's
     * UUID, and the sign of the contact's amount picks who pays.
     */
    public static void settleTransaction(Context context, String txnUUID, String groupUUID, Contact c, OnCompleteListener listener) {
        new settleTxnTask(context, txnUUID, groupUUID, c, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Sends all given split transactions as one multi-settle request, with the overall payment
     * going from `to` to the signed-in user for `amount`.
     */
    public static void settleFriend(Context context, ArrayList<SplitTransaction> stxns, WalnutMSplitUser to, double amount, OnCompleteListener listener) {
        new settleFriendTask(context, stxns, to, amount, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Asks the server to send one contact a settle reminder for a single group.
     */
    public static void settleTransactionReminder(Context context, String groupUUID, Contact c, String message, OnCompleteListener listener) {
        new settleTxnReminderTask(context, groupUUID, c, message, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Asks the server to send one contact a settle reminder covering several groups at once;
     * server error text is shown to the user when it can be parsed.
     */
    public static void settleFriendReminder(Context context, ArrayList<String> groupUUIDs, Contact c, String message, OnCompleteListener listener) {
        new settleFriendReminderTask(context, groupUUIDs, c, message, listener).executeOnExecutor(getThreadPoolExecutor());
    }

    /**
     * Callback contract for every task here. OnComplete gets result 0 for success or 1 for
     * failure, with an optional Bundle. OnProgress is called with 1 when work starts, by those
     * tasks that report progress.
     */
    public static interface OnCompleteListener {
        void OnComplete(int result, Bundle data);

        void OnProgress(int progress);
    }

    /**
     * No-op adapter so a caller can override only OnComplete or OnProgress; UpdateGroupTask
     * requires this type rather than the plain interface.
     */
    public static class OnCompleteListenerHelper implements OnCompleteListener {

        @Override
        public void OnComplete(int result, Bundle data) {

        }

        @Override
        public void OnProgress(int progress) {

        }
    }

    /**
     * Pulls a readable message out of a failure text that carries JSON. The text from the first
     * '{' onward must be an object whose "message" string is itself JSON with an "Error" key. Any
     * parse failure, a missing key, null or empty input, or input with no '{' gives null, so
     * callers must supply their own fallback.
     */
    private static String getErrorMessage(String errorMsg) {
        String err = null;
        if(!TextUtils.isEmpty(errorMsg)) {
            // Everything before the first brace (for example a status line prepended to the JSON
            // body) is dropped so JSONObject sees only the object.
            int index = errorMsg.indexOf("{");
            if(index >= 0) {
                try {
                    JSONObject jmessage = new JSONObject(errorMsg.substring(index));
                    String message = jmessage.getString("message");
                    // The "message" value is parsed a second time because it holds a JSON string
                    // rather than plain text; "Error" is read from that inner object.
                    jmessage = new JSONObject(message);
                    err = jmessage.getString("Error");
                } catch (JSONException e) {

                }
            }
        }

        // Null here means "no server text found"; settleFriendReminderTask then falls back to a
        // string resource.
        return err;
    }

    /**
     * Fetches each requested group from the server and merges its transactions, balances and sync
     * time into the local database. It broadcasts an "updating" signal before each group and a
     * finished signal after it, even on failure. The first group that fails stops the loop, and
     * its message becomes the task result.
     */
    private static class getGroupTransactionsTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private ArrayList<String> groupUUIDs;
        private OnCompleteListener mListener;
        private String mUUID;
        private SharedPreferences sp;
        private LocalBroadcastManager mLocalBroadcastManager;
        /**
         * When true (initial load), incoming transactions do not set the group's activity flag or
         * trigger a nav-drawer refresh.
         */
        private boolean mIsFirstFetch = false;
        private DBHelper dbHelper;

        /**
         * Rounds to two decimal places, half up, keeping null as null so missing server values
         * stay missing; for example 7.126 becomes 712.6, rounds to 713 and comes back as 7.13.
         */
        private Double convertTo2Decimal(Double value) {
            if(value == null)
                return null;
            return Math.round(value * 100) / 100.0;
        }

        private getGroupTransactionsTask(Context c,
                                         ArrayList<String> groupUUIDs,
                                         DBHelper dbHelper,
                                         LocalBroadcastManager localBroadcastManager,
                                         OnCompleteListener listener,
                                         boolean firstFetch) {
            this.mContext = c;
            this.groupUUIDs = groupUUIDs;
            this.mListener = listener;
            this.mIsFirstFetch = firstFetch;
            this.mLocalBroadcastManager = localBroadcastManager;

            // The preferences object is kept, not only read once, because doInBackground later
            // reads and writes "Pref-UnreadGroupsTime" through it.
            sp = PreferenceManager.getDefaultSharedPreferences(c);
            // Device UUID sent as the first argument of every group().get call; it is null if the
            // preference was never written.
            this.mUUID = sp.getString("Pref-Device-Uuid", null);
            this.dbHelper = dbHelper;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground getGroupTransactionsTask ");

            // A null or empty list makes the task finish with a null result, which onPostExecute
            // reports as success.
            if(groupUUIDs != null && groupUUIDs.size() > 0) {
                // Declared outside the loop, so once one group sets it, every later group in the
                // same run also triggers updateNavDrawerGroups.
                boolean hasChanges = false;
                Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                for(String groupUUID : groupUUIDs) {
                    WalnutMGroupInfo groupInfo = null;
                    // Only groups already stored locally are synced; an unknown UUID is skipped
                    // silently and gets neither broadcast.
                    Group group = dbHelper.getGroupByUUID(groupUUID);
                    if(group == null)
                        continue;

                    // Sent before the network call so the UI can show that this group is being
                    // refreshed; the matching finished broadcast is in the finally block.
                    WalnutApp.broadcastUpdatingGroup(mLocalBroadcastManager, group.getUUID());

                    try {
                        Log.d(TAG, "Calling getGroup lastSyncTime " + group.getLastSyncTime() +
                                    " name " + group.getName() + " UUID " + group.getUUID());
                        // Passes the group's stored lastSyncTime so the server can answer with
                        // only what changed since then; execute() blocks this pool thread until
                        // the reply arrives.
                        groupInfo = walnutService.group().get(mUUID, group.getUUID(), group.getLastSyncTime()).execute();

                        // Mark the group as fetched
                        group.setGroupUnfetched(false);
                        // The unfetched flag is cleared as soon as the call returns without an
                        // exception, even when groupInfo is null or reports no change.
                        dbHelper.updateGroupFlags(group);

                        if (groupInfo != null) {
                            Log.d(TAG, "GetGroup returned lastSyncTime " + groupInfo.getLastSyncTime() +
                                        " name " + group.getName() + " UUID " + group.getUUID());
                            // An identical sync time means nothing changed, so transactions,
                            // balances and the stored group are left as they are.
                            if (groupInfo.getLastSyncTime() != group.getLastSyncTime()) {
                                List<WalnutMTransaction> txns = groupInfo.getTransactions();
                                if(txns != null && txns.size() > 0) {
                                    for (WalnutMTransaction txn : txns) {
                                        // Server-side deletions arrive as ordinary entries with
                                        // deleted true; they are removed locally by UUID and skip
                                        // the insert and flag steps below.
                                        if ((txn.getDeleted() != null) && txn.getDeleted()) {
                                            dbHelper.deleteSplitTransactionByUUID(txn.getObjUuid());
                                            continue;
                                        }

                                        SplitTransaction sTxn = SplitTransaction.newInstanceFromWalnutMTransaction(
                                                mContext, txn);
                                        // The stored copy replaces sTxn because the next line
                                        // needs its txn UUID, taken from what the database holds.
                                        sTxn = dbHelper.createOrUpdateSplitTransaction(sTxn);
                                        // Flags the matching plain transaction as split so it
                                        // shows as shared everywhere it appears.
                                        dbHelper.updateTransactionSetSplitByUUID(sTxn.getTxnUUID(), true);

                                        if(!mIsFirstFetch) {
                                            // Sets bit 1 of the group flags with OR, keeping the
                                            // other bits; for example flags 4 become 5. The flag
                                            // is saved by dbHelper.updateGroup further down.
                                            group.setFlags(group.getFlags() | 1);
                                            hasChanges = true;
                                        }
                                    }
                                }

                                // Update unreadGroupsTime with the latest lastSyncTime of the group,
                                // writing only when it is newer than the stored value
                                long unreadGroupsTime = sp.getLong("Pref-UnreadGroupsTime", 0L);
                                // The stored value only ever moves forward; a group with an older
                                // sync time leaves it untouched, so it ends up as the largest sync
                                // time seen across all groups.
                                if(groupInfo.getLastSyncTime() > unreadGroupsTime)
                                    sp.edit().putLong("Pref-UnreadGroupsTime", groupInfo.getLastSyncTime()).apply();

                                WalnutMPersonBalances balances = groupInfo.getCallerBalances();

                                // Every amount from the server is rounded to two decimals before
                                // storing, so sums shown from the local copy match what the server
                                // reported to the cent.
                                group.setTotalSpends(convertTo2Decimal(groupInfo.getGroupTotal()));
                                group.setYourShare(convertTo2Decimal(balances.getYourShare()));
                                group.setYourContribution(convertTo2Decimal(balances.getYouContributed()));
                                group.setYouSettled(convertTo2Decimal(balances.getYouSettled()));
                                group.setYouReceived(convertTo2Decimal(balances.getYouReceived()));
                                group.setYouOwe(convertTo2Decimal(balances.getYouOwe()));
                                // Each member balance is rounded in place inside the server list,
                                // and that same list is then stored on the group.
                                if(groupInfo.getMagicBalances() != null)
                                        for(WalnutMBalance bal : groupInfo.getMagicBalances())
                                            bal.setAmount(convertTo2Decimal(bal.getAmount()));
                                group.setMemberBalances(groupInfo.getMagicBalances());

                                // The new sync time is saved only after transactions and balances
                                // are applied, so a crash before updateGroup makes the next sync
                                // ask for the same changes again.
                                group.setLastSyncTime(groupInfo.getLastSyncTime());
                                dbHelper.updateGroup(group);

                                // Nav-drawer refresh is skipped for background runs started
                                // without a broadcast manager.
                                if(mLocalBroadcastManager != null && hasChanges) {
                                    WalnutApp.getInstance().updateNavDrawerGroups(group);
                                }

                                int newtxncount = 0;
                                if(txns != null) newtxncount = txns.size();
                            }
                        }
                    } catch (GoogleJsonResponseException e) {
                        // GoogleJsonResponseException is a subclass of IOException, so this
                        // handler has to stay ahead of the IOException one or it would never be
                        // reached. The server's text is read from the "Error" key, as
                        // getErrorMessage reads it.
                        Log.e(TAG, "Error fetching transactions for a group ", e);
                        // A structured error body is tried first so the server's own wording
                        // reaches the user; if it is missing or is not the expected JSON, the
                        // generic network message is used.
                        if (e.getDetails() != null) {
                            try {
                                JSONObject obj = new JSONObject(e.getDetails().getMessage());
                                String error = obj.getString("Error");
                                // Returning from inside the try still runs the finally block, so
                                // the finished broadcast for this group goes out before the task
                                // ends.
                                return error;
                            } catch (JSONException ee) {

                            }
                        } else {
                            Log.e(TAG, "Error fetching transactions for a group ", e);
                        }
                        return "Check network settings and retry";
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Error fetching transactions for a group ", e);
                        // The selected account name is logged with the exception, because an
                        // IllegalArgumentException from the call is reported to Crashlytics for
                        // diagnosis.
                        Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                        Crashlytics.logException(e);
                        Log.e(TAG, "Error Getting groups ", e);
                        return "Check network settings and retry";
                    } catch (IOException e) {
                        Log.e(TAG, "Error fetching transactions for a group ", e);
                        return "Check network settings and retry";
                    } catch (SecurityException e) {
                        Log.e(TAG, "Error fetching transactions for a group ", e);
                        return "Check network settings and retry";
                    } catch (AssertionError e) {
                        Log.e(TAG, "Error fetching transactions for a group ", e);
                        return "Check network settings and retry";
                    } finally {
                        // Runs for success and failure alike, so a listener that got the updating
                        // broadcast always gets a finished one. groupInfo is null when the call
                        // failed, and then no sync time is sent.
                        if (mLocalBroadcastManager != null) {
                            if(groupInfo != null) {
                                WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, groupUUID, groupInfo.getLastSyncTime());
                            } else {
                                WalnutApp.broadcastUpdateGroup(mLocalBroadcastManager, false, groupUUID);
                            }
                        }
                    }
                }
            }

            // Reached only when every group was processed without an exception.
            return null;
        }

        @Override
        protected void onPostExecute(final String success) {
            super.onPostExecute(success);
            // A cancelled task reports nothing; the listener is not called at all.
            if(!isCancelled()) {
                // Null is success, with no bundle; anything else is passed to the listener as code
                // 1 with the text under "ErrorString".
                if (success == null) {
                    if(mListener != null)
                        mListener.OnComplete(0, null);
                } else {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", success);
                        mListener.OnComplete(1, b);
                    }

                }
            }
        }
    }

    /**
     * Creates a group on the server, adopts the UUID and sync time the server assigns, normalises
     * the type and saves the group locally. Progress 1 is published before the network call.
     */
    private static class CreateGroupTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private Group mGroup;
        private OnCompleteListener mListener;
        private String mUUID;
        private DBHelper mDBHelper;

        private CreateGroupTask(Context c, Group g, DBHelper dbHelper, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroup = g;
            this.mListener = listener;
            this.mDBHelper = dbHelper;

            // The device UUID is written into the group payload through toWalnutMGroup.
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
        }

        /**
         * Runs on the main thread for each publishProgress call, so the listener can update UI
         * from OnProgress directly.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];

            if(mListener != null)
                mListener.OnProgress(progress);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground CreateGroupTask  ");

            if(mGroup != null) {
                String error = null;
                Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                try
                {
                    // Tells the listener the upload is starting; it reaches OnProgress only after
                    // the main thread runs onProgressUpdate.
                    publishProgress(1);
                    WalnutMBSGenericObject respObj = walnutService.group().create(mGroup.toWalnutMGroup(mUUID)).execute();
                    // An empty group UUID in the reply is treated as failure even though the call
                    // itself succeeded; nothing is stored locally in that case.
                    if(!TextUtils.isEmpty(respObj.getGroupUuid())) {
                        mGroup.setUUID(respObj.getGroupUuid());
                        Log.d(TAG, "Group created successfully " + mGroup.getUUID() +
                                " lastSyncTime : " + mGroup.getLastSyncTime() +
                                " newSyncTime : " + respObj.getLastSyncTime());

                        // Prefers the server's sync time; without one the current clock value
                        // multiplied by 1000 is stored instead.
                        if(respObj.getLastSyncTime() != null)
                            mGroup.setLastSyncTime(respObj.getLastSyncTime());
                        else mGroup.setLastSyncTime(System.currentTimeMillis()*1000);

                        // Before saving, type 5 is stored as 1, 6 as 3 and 7 as 4; any other type
                        // is kept as sent.
                        if(mGroup.getType() == 5) {
                            mGroup.setType(1);
                        } else if(mGroup.getType() == 6) {
                            mGroup.setType(3);
                        } else if(mGroup.getType() == 7) {
                            mGroup.setType(4);
                        }

                        // Replaced by the stored copy so onPostExecute can report its local row
                        // id.
                        mGroup = mDBHelper.createOrUpdateGroup(mGroup);
                        // Broadcasts a general update only after the group is in the database, so
                        // receivers that reload find it.
                        WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(mContext));
                    } else {
                        // Returned directly rather than through error, since no exception
                        // occurred.
                        return "Group creation failed. Try again..";
                    }
                } catch (IllegalArgumentException e) {
                    // The account name is logged first so the Crashlytics exception report carries
                    // it.
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error Creating Group ", e);
                    error = "Group creation failed. Try again..";
                } catch (IOException e) {
                    Log.e(TAG, "Error Creating Group ", e);
                    error = "Group creation failed. Try again..";
                } catch (SecurityException e) {
                    Log.e(TAG, "Error Creating Group ", e);
                    error = "Group creation failed. Try again..";
                } catch (AssertionError e) {
                    Log.e(TAG, "Error Creating Group ", e);
                    error = "Group creation failed. Try again..";
                }

                // Null here means success; each catch above sets the same user-facing text.
                return error;
            }
            // A null group is not an error: nothing is sent and the task reports success.
            return null;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        // "GroupId" is the local database id of the stored group, not the server
                        // UUID.
                        b.putLong("GroupId", mGroup.get_id());
                        mListener.OnComplete(0, b);
                    }
                } else {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                    Log.d(TAG, errno);
                }
            }
        }
    }

    /**
     * Uploads one split transaction, stores the server-confirmed copy and marks the plain
     * transaction it came from as split. Progress 1 is published before the upload.
     */
    private static class CreateTransactionTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private SplitTransaction mSplitTxn;
        private OnCompleteListener mListener;
        private String mDeviceUUID;
        private DBHelper mDBHelper;

        public CreateTransactionTask(Context context, SplitTransaction stxn, DBHelper dbHelper, OnCompleteListener listener) {
            this.mContext = context;
            this.mSplitTxn = stxn;
            this.mListener = listener;
            mDBHelper = dbHelper;
            // Device UUID written into the uploaded transaction by toWalnutMTransaction.
            this.mDeviceUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];

            if(mListener != null)
                mListener.OnProgress(progress);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground CreateTransactionTask  ");

            Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
            try {
                if(mSplitTxn != null) {
                    // Reported through onProgressUpdate on the main thread before the blocking
                    // upload starts.
                    publishProgress(1);

                    // The payload is built once and used both for the request and the
                    // pretty-printed debug log.
                    WalnutMTransaction txn = mSplitTxn.toWalnutMTransaction(mDeviceUUID);
                    Walnut.Transaction.Add add = walnutService.transaction().add(txn);
                    Log.d(TAG, "Splitting transaction groupUUID " + mSplitTxn.getGroupUUID() + " pretty : " +  txn.toPrettyString());
                    WalnutMBSGenericObject respObj = add.execute();
                    // The local date is replaced by the server's sync time times 1000 (Date takes
                    // milliseconds), so ordering follows the server clock, not the device's.
                    mSplitTxn.setDate(new Date(respObj.getLastSyncTime()*1000));
                    // Replaced by the stored copy so onPostExecute can report its local id and
                    // group.
                    mSplitTxn = mDBHelper.createOrUpdateSplitTransaction(mSplitTxn);
                    Log.d(TAG,"SplitTransaction >>> " + mSplitTxn.toString() + " last sync : [" + respObj.getLastSyncTime() + "]");

                    // The plain transaction may not exist locally; then only the split copy is
                    // saved and nothing is flagged.
                    Transaction tTxn = mDBHelper.getTransactionByUUID(mSplitTxn.getTxnUUID());
                    if(tTxn != null) {
                        tTxn.setIsTxnSplit(true);
                        mDBHelper.updateTransactionDetails(tTxn);
                    }
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error Creating Transaction ", e);
                // Each failure returns right away; any local writes already made are not undone.
                return "Splitting transaction failed. Try again..";
            } catch (IOException e) {
                Log.e(TAG, "Error Creating Transaction ", e);
                return "Splitting transaction failed. Try again..";
            } catch (SecurityException e) {
                Log.e(TAG, "Error Creating Transaction ", e);
                return "Splitting transaction failed. Try again..";
            } catch (AssertionError e) {
                Log.e(TAG, "Error Creating Transaction ", e);
                return "Splitting transaction failed. Try again..";
            }

            // Also reached when mSplitTxn is null: nothing is sent and success is reported.
            return null;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        // The listener gets the group UUID and the local split-transaction id so
                        // it can open or refresh that exact entry.
                        b.putString("GroupUUID", mSplitTxn.getGroupUUID());
                        b.putLong("SplitTxnId", mSplitTxn.get_id());
                        mListener.OnComplete(0, b);
                    }
                } else {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                    Log.d(TAG, errno);
                }
            }
        }
    }

    /**
     * Either saves a changed group on the server and then locally, or, for a leave request, tells
     * the server and then wipes the group and its split transactions from the device. A 403 reply
     * to a leave request is treated like success locally.
     */
    private static class UpdateGroupTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private Group mGroup;
        /**
         * Narrower than the other tasks: only OnCompleteListenerHelper instances are accepted
         * here.
         */
        private OnCompleteListenerHelper mListener;
        private String mUUID;
        private boolean mLeaveGroup;
        private DBHelper mDBHelper;
        private LocalBroadcastManager localBroadcastManager;

        public UpdateGroupTask(Context c, Group g, boolean leaveGroup, DBHelper dbHelper, OnCompleteListenerHelper listener) {
            this.mContext = c;
            this.mGroup = g;
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
            this.mListener = listener;
            this.mDBHelper = dbHelper;
            this.mLeaveGroup = leaveGroup;
            // The broadcast manager is taken up front from the same context, for use from the
            // background thread.
            localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground updateGroupTask ");

            if(mGroup != null) {
                String error = null;
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();

                    // The whole current group is sent, so the server's copy ends up matching this
                    // object, not only the edited fields.
                    WalnutMGroup wg = mGroup.toWalnutMGroup(mUUID);
                    Walnut.Group.Update update = walnutService.group().update(wg);
                    // The reply is not read; success is shown only by the absence of an exception.
                    update.execute();

                    // A leave request sends the same update call as an edit; the local effect is
                    // what differs.
                    if(mLeaveGroup) {
                        mDBHelper.deleteGroupById(mGroup.get_id());

                        // Delete all split transactions for the group
                        ArrayList<SplitTransaction> stxns = mDBHelper.getSplitTransactionsByGroupUUID(mGroup.getUUID());
                        // The split transactions were read on the previous line before this
                        // delete, because afterwards there would be nothing left to find their
                        // linked transaction UUIDs.
                        mDBHelper.deleteSplitTransactionsByGroupUUID(mGroup.getUUID());
                        // Clears the split flag on each plain transaction that was shared into
                        // this group; entries with no txn UUID are skipped.
                        for(SplitTransaction stxn : stxns) {
                            if(stxn.getTxnUUID() != null)
                                mDBHelper.updateTransactionSetSplitByUUID(stxn.getTxnUUID(), false);
                        }

                        // A general update broadcast after leaving, since the group no longer
                        // exists to be refreshed on its own.
                        WalnutApp.broadcastUpdate(localBroadcastManager);

                    } else {
                        // Edits are saved locally only after the server accepted them, so a failed
                        // update leaves the stored group unchanged.
                        mDBHelper.createOrUpdateGroup(mGroup);
                        String updatedGroupUUID = mGroup == null ? null : mGroup.getUUID();
                        // true is passed along with the UUID so receivers refresh just this group.
                        WalnutApp.broadcastUpdateGroup(localBroadcastManager, true, updatedGroupUUID);
                    }

                } catch (GoogleJsonResponseException e) {
                    e.printStackTrace();
                    // Only 403 on a leave request takes this path; the same local removal then
                    // runs and the task reports success, since error stays null.
                    if(e.getStatusCode() == 403 && mLeaveGroup) {
                        // Server refused the leave request; remove the group locally
                        mDBHelper.deleteGroupById(mGroup.get_id());

                        // Delete all split transactions for the group
                        ArrayList<SplitTransaction> stxns = mDBHelper.getSplitTransactionsByGroupUUID(mGroup.getUUID());
                        mDBHelper.deleteSplitTransactionsByGroupUUID(mGroup.getUUID());
                        for(SplitTransaction stxn : stxns) {
                            if(stxn.getTxnUUID() != null)
                                mDBHelper.updateTransactionSetSplitByUUID(stxn.getTxnUUID(), false);
                        }

                        WalnutApp.broadcastUpdate(localBroadcastManager);
                    } else {
                        if (mLeaveGroup) {
                            // Any other server error picks the message by request kind; the local
                            // group is left as it was.
                            error = mContext.getString(R.string.exit_group_failure);
                        } else {
                            error = mContext.getString(R.string.update_group_failure);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // From here on every catch sets the same message pair; only the
                    // IllegalArgumentException branch also reports to Crashlytics.
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error Updating groups ", e);

                    if (mLeaveGroup) {
                        error = mContext.getString(R.string.exit_group_failure);
                    } else {
                        error = mContext.getString(R.string.update_group_failure);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error updating group ", e);

                    if (mLeaveGroup) {
                        error = mContext.getString(R.string.exit_group_failure);
                    } else {
                        error = mContext.getString(R.string.update_group_failure);
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "Error updating group ", e);

                    if (mLeaveGroup) {
                        error = mContext.getString(R.string.exit_group_failure);
                    } else {
                        error = mContext.getString(R.string.update_group_failure);
                    }
                } catch (AssertionError e) {
                    Log.e(TAG, "Error updating group ", e);

                    if (mLeaveGroup) {
                        error = mContext.getString(R.string.exit_group_failure);
                    } else {
                        error = mContext.getString(R.string.update_group_failure);
                    }
                }

                // Null means either a server success or a handled 403 on leave.
                return error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            Log.d(TAG, "onPostExecute");
            if(!isCancelled()) {
                if (errno == null) {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        // "GroupId" is read from the group passed in, which for a leave request is
                        // a row that has just been deleted.
                        b.putLong("GroupId", mGroup.get_id());
                        mListener.OnComplete(0, b);
                    }
                } else {
                    if(mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                    Log.d(TAG, errno);
                }
            }
        }
    }

    /**
     * Deletes a group by sending it back with its deleted flag set through the update endpoint,
     * then removes the group, its split transactions and their split flags locally. OnProgress(1)
     * is sent from onPreExecute.
     */
    public static class deleteGroupTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private Group mGroup;
        private OnCompleteListener mListener;
        private String mUUID;
        private DBHelper mDBHelper;

        public deleteGroupTask(Context c, Group g, DBHelper dbHelper, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroup = g;
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
            this.mDBHelper = dbHelper;
            this.mListener = listener;
        }

        /**
         * Runs on the main thread before any work, so the listener's progress UI appears at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.OnProgress(1);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground deleteGroupTask ");

            if(mGroup != null) {
                String error = null;
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();

                    WalnutMGroup wg = mGroup.toWalnutMGroup(mUUID);
                    // Mark Group as deleted
                    wg.setDeleted(true);

                    // Uses the update endpoint; the deletion is carried by the flag set on the
                    // payload above.
                    Walnut.Group.Update update = walnutService.group().update(wg);
                    update.execute();

                    //After delete from server, delete locally
                    mDBHelper.deleteGroupById(mGroup.get_id());

                    // Delete all split transactions for the group
                    ArrayList<SplitTransaction> stxns = mDBHelper.getSplitTransactionsByGroupUUID(mGroup.getUUID());
                    // Split transactions are read before being deleted so the loop below can still
                    // clear their linked transactions' split flags.
                    mDBHelper.deleteSplitTransactionsByGroupUUID(mGroup.getUUID());
                    for(SplitTransaction stxn : stxns) {
                        mDBHelper.updateTransactionSetSplitByUUID(stxn.getTxnUUID(), false);
                    }

                    // Sent only after every local change is written, so receivers that reload see
                    // the group gone.
                    WalnutApp.broadcastUpdate(LocalBroadcastManager.getInstance(mContext));
                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error deleting groups ", e);

                    // Server or transport failures leave the local group in place; only the fixed
                    // message is returned.
                    error = "Error deleting group";
                } catch (IOException e) {
                    Log.e(TAG, "Error deleting group ", e);

                    error = "Error deleting group";
                } catch (SecurityException e) {
                    Log.e(TAG, "Error deleting group ", e);

                    error = "Error deleting group";
                } catch (AssertionError e) {
                    Log.e(TAG, "Error deleting group ", e);

                    error = "Error deleting group";
                }

                // Null on success; the listener then gets code 0 with no bundle.
                return error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Posts a comment to the server as a transaction-shaped object, then stores it locally with
     * the server's timestamp and copies the stored row id back onto the caller's object. Failures
     * return an empty string, meaning failed with no message to show.
     */
    public static class sendCommentTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private Group mGroup;
        private SplitTransaction mTransaction;
        private OnCompleteListener mListener;
        private String mDeviceUUID;
        private DBHelper mDbHelper;
        public sendCommentTask(Context c, Group g, SplitTransaction transaction, DBHelper dbHelper, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroup = g;
            this.mTransaction = transaction;
            this.mDeviceUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
            mDbHelper = dbHelper;
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.OnProgress(1);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground sendCommentTask ");

            if(mGroup != null) {
                String error = null;

                try {
                    WalnutApp application = WalnutApp.getInstance();
                    Walnut walnutService = application.getWalnutApiService();
                    // The comment uses the same WalnutMTransaction payload as split transactions,
                    // sent to the comment endpoint.
                    Walnut.Comment.Add add = walnutService.comment().add(mTransaction.toWalnutMTransaction(mDeviceUUID));
                    WalnutMBSGenericObject respObj = add.execute();

                    // Update timestamp returned from server
                    mTransaction.setDate(new Date(respObj.getLastSyncTime()*1000));
                    Log.d(TAG, "Date " + mTransaction.getDate());

                    // The stored copy's id is written back into mTransaction, the object the
                    // caller passed in, so it can keep using it with its database id.
                    SplitTransaction st = mDbHelper.createOrUpdateSplitTransaction(mTransaction);
                    if(st != null) {

                        Log.d(TAG,"SplitTransaction " + st);
                        // Skipped when the database returns null; the comment is still reported as
                        // sent because the server call succeeded.
                        mTransaction.set_id(st.get_id());
                    }

                } catch (GoogleJsonResponseException e) {
                    Log.e(TAG, "Error sending comment", e);
                    // An empty string, not null, so onPostExecute still reports failure while
                    // leaving out "ErrorString".
                    error = "";
                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error sending comment", e);
                    error = "";
                } catch (IOException e) {
                    Log.e(TAG, "Error sending comment", e);
                    error = "";
                } catch (SecurityException e) {
                    Log.e(TAG, "Error sending comment", e);
                    error = "";
                } catch (AssertionError e) {
                    Log.e(TAG, "Error sending comment", e);
                    error = "";
                }

                return error;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putLong("GroupId", mGroup.get_id());
                        mListener.OnComplete(0, b);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        // An empty error gives code 1 with an empty bundle, so the listener must
                        // treat a missing "ErrorString" as a silent failure.
                        if (!TextUtils.isEmpty(errno))
                            b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Removes the split side of a plain transaction: finds its split copy by the transaction's
     * local id, marks it deleted on the server, deletes it locally and clears the split flag. If
     * no split copy is stored, nothing is sent and success is reported.
     */
    private static class DeleteSplitTransactionTask extends AsyncTask<Void, Integer, String> {
        private Transaction mTxn;
        private OnCompleteListener mListener;
        private String mUUID;
        private DBHelper dbHelper;

        public DeleteSplitTransactionTask(Context context, Transaction txn, OnCompleteListener listener) {
            this.mTxn = txn;
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("Pref-Device-Uuid", null);
            // Uses the app-wide database helper, since callers of deleteSplitTransaction pass
            // none.
            this.dbHelper = WalnutApp.getInstance().getDbHelper();
            this.mListener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground DeleteSplitTransactionTask  ");

            String error = null;
            try {
                Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                // Looked up by the plain transaction's local id, not by UUID.
                SplitTransaction st = WalnutApp.getInstance().getDbHelper().getSplitTransactionsByTxnID(mTxn.get_id());

                if(st != null) {
                    // The stored split copy is sent back with deleted set, so the server gets its
                    // full fields plus the deletion.
                    WalnutMTransaction wst = st.toWalnutMTransaction(mUUID);
                    wst.setDeleted(true);

                    Walnut.Transaction.Update update = walnutService.transaction().update(wst);
                    update.execute();

                    // Local removal happens only after the server call succeeds, so on failure the
                    // split still shows on the device.
                    dbHelper.deleteSplitTransactionByUUID(st.getUUID());

                    // Set Transaction flag to not split
                    mTxn.setIsTxnSplit(false);
                    // Clears the flag on the caller's transaction object and saves it, so the
                    // caller's copy matches the database.
                    dbHelper.updateTransactionDetails(mTxn);
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error Deleting a split transaction ", e);

                error = "Delete a split transaction failed. Try again..";
            } catch (IOException e) {
                Log.e(TAG, "Error Deleting a split transaction ", e);

                error = "Delete a split transaction failed. Try again..";
            } catch (SecurityException e) {
                Log.e(TAG, "Error Deleting a split transaction ", e);

                error = "Delete a split transaction failed. Try again..";
            } catch (AssertionError e) {
                Log.e(TAG, "Error Deleting a split transaction ", e);

                error = "Delete a split transaction failed. Try again..";
            }

            // Null both when the delete finished and when there was no split copy to delete.
            return error;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    Log.d(TAG, errno);
                    if (mListener != null) {
                        // Failure reaches the listener as code 1 with a null bundle; the message
                        // only goes to the log.
                        mListener.OnComplete(1, null);
                    }
                }
            }
        }
    }

    /**
     * Deletes a split entry of any kind. Types 1, 13 and 8 go through the transaction endpoint and
     * clear the linked transaction's split flag; type 2 goes through the comment endpoint. Other
     * types make no server call but are still deleted locally.
     */
    private static class DeleteSplitTransactionAndCommentTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private SplitTransaction mSplitTxn;
        private OnCompleteListener mListener;
        private String mUUID;
        private DBHelper dbHelper;

        public DeleteSplitTransactionAndCommentTask(Context context, SplitTransaction sTxn, OnCompleteListener listener) {
            this.mContext = context;
            this.mSplitTxn = sTxn;
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
            this.dbHelper = WalnutApp.getInstance().getDbHelper();
            this.mListener = listener;
        }


        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground DeleteSplitTransactionAndCommentTask  ");

            String error = null;
            try {
                Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                if(mSplitTxn != null) {

                    // The deleted flag is set once here and the same payload serves both endpoints
                    // below.
                    WalnutMTransaction txn = mSplitTxn.toWalnutMTransaction(mUUID);
                    txn.setDeleted(true);

                    // These three types are the transaction kinds; the failure messages below are
                    // chosen by the same test.
                    if((mSplitTxn.getType() == 1)
                            || (mSplitTxn.getType() == 13)
                            || (mSplitTxn.getType() == 8)) {

                        // Mark transaction as deleted
                        Walnut.Transaction.Update update = walnutService.transaction().update(txn);
                        update.execute();

                        // The plain transaction is looked up by the split's txn UUID and may be
                        // absent, in which case only the split is removed.
                        Transaction tTxn = dbHelper.getTransactionByUUID(mSplitTxn.getTxnUUID());
                        if(tTxn != null) {
                            tTxn.setIsTxnSplit(false);
                            dbHelper.updateTransactionDetails(tTxn);
                        }

                    } else if(mSplitTxn.getType() == 2) {
                        // Mark comment as deleted
                        Walnut.Comment.Update update = walnutService.comment().update(txn);
                        // A deleted comment needs no linked transaction update.
                        update.execute();
                    }

                    // Now delete the transaction locally
                    dbHelper.deleteSplitTransactionByUUID(mSplitTxn.getUUID());
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error DeleteSplitTransactionAndCommentTask ", e);

                // Every catch picks the message with the same rule: transaction types get
                // split_txn_delete_failed, type 2 gets comment_delete_failed, anything else gets
                // delete_failed.
                if((mSplitTxn.getType() == 1)
                        || (mSplitTxn.getType() == 13)
                        || (mSplitTxn.getType() == 8)) {
                    error = mContext.getString(R.string.split_txn_delete_failed);
                } else if(mSplitTxn.getType() == 2) {
                    error = mContext.getString(R.string.comment_delete_failed);
                } else {
                    error = mContext.getString(R.string.delete_failed);
                }

            } catch (IOException e) {
                Log.e(TAG, "Error DeleteSplitTransactionAndCommentTask ", e);

                if((mSplitTxn.getType() == 1)
                        || (mSplitTxn.getType() == 13)
                        || (mSplitTxn.getType() == 8)) {
                    error = mContext.getString(R.string.split_txn_delete_failed);
                } else if(mSplitTxn.getType() == 2) {
                    error = mContext.getString(R.string.comment_delete_failed);
                } else {
                    error = mContext.getString(R.string.delete_failed);
                }

            } catch (SecurityException e) {
                Log.e(TAG, "Error DeleteSplitTransactionAndCommentTask ", e);

                if((mSplitTxn.getType() == 1)
                        || (mSplitTxn.getType() == 13)
                        || (mSplitTxn.getType() == 8)) {
                    error = mContext.getString(R.string.split_txn_delete_failed);
                } else if(mSplitTxn.getType() == 2) {
                    error = mContext.getString(R.string.comment_delete_failed);
                } else {
                    error = mContext.getString(R.string.delete_failed);
                }

            } catch (AssertionError e) {
                Log.e(TAG, "Error DeleteSplitTransactionAndCommentTask ", e);

                if((mSplitTxn.getType() == 1)
                        || (mSplitTxn.getType() == 13)
                        || (mSplitTxn.getType() == 8)) {
                    error = mContext.getString(R.string.split_txn_delete_failed);
                } else if(mSplitTxn.getType() == 2) {
                    error = mContext.getString(R.string.comment_delete_failed);
                } else {
                    error = mContext.getString(R.string.delete_failed);
                }
            }

            // Null on success, and also when mSplitTxn is null and nothing was done.
            return error;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            Log.d(TAG, "onPostExecute");
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    Log.d(TAG, errno);
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Sends an edited split transaction to the server's update endpoint and reports the group UUID
     * and local id on success. Progress 1 is published first.
     */
    private static class UpdateSplitTransactionTask extends AsyncTask<Void, Integer, String> {
        private Context mContext;
        private SplitTransaction mSplitTxn;
        private OnCompleteListener mListener;
        private String mUUID;
        private DBHelper dbHelper;

        public UpdateSplitTransactionTask(Context context, SplitTransaction sTxn, OnCompleteListener listener) {
            this.mContext = context;
            this.mSplitTxn = sTxn;
            this.mUUID = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getString("Pref-Device-Uuid", null);
            this.dbHelper = WalnutApp.getInstance().getDbHelper();
            this.mListener = listener;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];

            if(mListener != null)
                mListener.OnProgress(progress);
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground UpdateSplitTransactionTask  ");

            String error = null;
            try {
                Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                if(mSplitTxn != null) {
                    // Reported through onProgressUpdate on the main thread before the blocking
                    // call.
                    publishProgress(1);
                    WalnutMTransaction txn = mSplitTxn.toWalnutMTransaction(mUUID);

                    Walnut.Transaction.Update update = walnutService.transaction().update(txn);
                    // Only the server copy changes; the caller must store its edits locally
                    // itself.
                    update.execute();
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error UpdateSplitTransactionTask ", e);

                error = mContext.getString(R.string.txn_update_failure);
            } catch (IOException e) {
                Log.e(TAG, "Error UpdateSplitTransactionTask ", e);

                error = mContext.getString(R.string.txn_update_failure);
            } catch (SecurityException e) {
                Log.e(TAG, "Error UpdateSplitTransactionTask ", e);

                error = mContext.getString(R.string.txn_update_failure);
            } catch (AssertionError e) {
                Log.e(TAG, "Error UpdateSplitTransactionTask ", e);

                error = mContext.getString(R.string.txn_update_failure);
            }

            // Every failure maps to the single txn_update_failure resource.
            return error;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            Log.d(TAG, "onPostExecute");
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        // Same bundle keys as CreateTransactionTask, so one listener can handle
                        // both create and edit.
                        bundle.putString("GroupUUID", mSplitTxn.getGroupUUID());
                        bundle.putLong("SplitTxnId", mSplitTxn.get_id());
                        mListener.OnComplete(0, bundle);
                    }
                } else {
                    Log.d(TAG, errno);
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Settles one group balance between the signed-in user and one contact. The sign of the
     * contact's amount sets the direction, its absolute value is the amount, and the caller's UUID
     * is sent as the settle object's id.
     */
    public static class settleTxnTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private Contact mContact;
        private String mUUID;
        private OnCompleteListener mListener;
        private String mGroupUUID;

        public settleTxnTask(Context c, String settleTxnUUID, String groupUUID, Contact contact, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroupUUID = groupUUID;
            this.mContact = contact;
            // Unlike the other tasks, mUUID here is the settle transaction UUID from the caller,
            // not the device UUID.
            this.mUUID = settleTxnUUID;

            PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the network work starts.
            if (mListener != null) {
                mListener.OnProgress(1);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground settleTxnTask ");

            String error = null;
            // Without a group UUID no request is made and the task reports success.
            if(mGroupUUID != null) {
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                    WalnutMSettle wm = new WalnutMSettle();
                    // Positive means the contact owes the user, so money goes from the contact to
                    // the user; for amount 120 the contact pays 120.
                    if(mContact.amount > 0) {
                        wm.setSettleFrom(mContact.toWalnutSplitUser());
                        wm.setSettleTo(Otp.getSelf().toWalnutSplitUser());
                        Log.d(TAG, "Paying from " + mContact.toWalnutSplitUser() + " to " + Otp.getSelf().toWalnutSplitUser());
                    } else if(mContact.amount < 0) {
                        wm.setSettleFrom(Otp.getSelf().toWalnutSplitUser());
                        wm.setSettleTo(mContact.toWalnutSplitUser());
                        Log.d(TAG, "Paying from " + Otp.getSelf().toWalnutSplitUser() + " to " + mContact.toWalnutSplitUser());
                    }
                    // With an amount of exactly 0 neither branch above runs, so the request is
                    // sent with no from or to user.
                    wm.setGroupUuid(mGroupUUID);
                    // mContact.amount <0 indicates that auth user has to pay
                    wm.setAmount(Math.abs(mContact.amount));
                    // The same UUID passed in by the caller, so the server can tie this settlement
                    // to a known object.
                    wm.setObjUuid(mUUID);
                    Walnut.Split.Settle settle = walnutService.split().settle(wm);
                    // The reply is ignored; success is the absence of an exception.
                    settle.execute();

                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error Settling with " + mContact.getDisplayName(), e);

                    // Failure messages name the contact so the user knows which settlement did not
                    // go through.
                    error = "Error Settling with " + mContact.getDisplayName();
                } catch (IOException e) {
                    Log.e(TAG, "Error Settling with " + mContact.getDisplayName(), e);

                    error = "Error Settling with " + mContact.getDisplayName();
                } catch (SecurityException e) {
                    Log.e(TAG, "Error Settling with " + mContact.getDisplayName(), e);

                    error = "Error Settling with " + mContact.getDisplayName();
                } catch (AssertionError e) {
                    Log.e(TAG, "Error Settling with " + mContact.getDisplayName(), e);

                    error = "Error Settling with " + mContact.getDisplayName();
                }
            }

            // Null when the server call succeeded or no group UUID was given.
            return error;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Settles many split transactions with one friend in a single multi-settle request. Each
     * transaction becomes one WalnutMSettle carrying its own owner, receiver, group, amount and
     * UUID. The wrapper records one overall payment from mReceiver to the signed-in user for
     * mAmount.
     */
    public static class settleFriendTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private ArrayList<SplitTransaction> mSettleTxns;
        private WalnutMSplitUser mReceiver;
        private OnCompleteListener mListener;
        private double mAmount;

        public settleFriendTask(Context c, ArrayList<SplitTransaction> settleTxns, WalnutMSplitUser receiver, double amount, OnCompleteListener listener) {
            this.mContext = c;
            this.mSettleTxns = settleTxns;
            PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
            this.mListener = listener;
            this.mReceiver = receiver;
            this.mAmount = amount;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mListener != null) {
                mListener.OnProgress(1);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground settleFriendTask " + mSettleTxns.size());

            String error = null;
            // With no transactions nothing is sent and the task reports success.
            if(mSettleTxns != null && mSettleTxns.size() > 0) {
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                    // Sized to the input because exactly one settle entry is added per split
                    // transaction.
                    ArrayList<WalnutMSettle> wsettles = new ArrayList<WalnutMSettle>(mSettleTxns.size());

                    // Amounts are sent as stored on each transaction, without rounding or sign
                    // changes.
                    for(SplitTransaction st : mSettleTxns) {
                        WalnutMSettle ws = new WalnutMSettle();
                        // Per-entry direction comes from each transaction's owner and receiver,
                        // not from the wrapper's from and to.
                        ws.setSettleFrom(st.getOwner().toWalnutSplitUser());
                        ws.setSettleTo(st.getReceiver().toWalnutSplitUser());
                        Log.d(TAG, "Paying from " + st.getOwner().toWalnutSplitUser() + " to " + st.getReceiver().toWalnutSplitUser() + " amount " + st.getAmount());
                        ws.setGroupUuid(st.getGroupUUID());
                        ws.setAmount(st.getAmount());
                        ws.setObjUuid(st.getUUID());
                        wsettles.add(ws);
                    }
                    // The wrapper always records the receiver as paying the signed-in user,
                    // whatever the per-entry directions are.
                    WalnutMMultiSettle msWalnutObj = new WalnutMMultiSettle();
                    msWalnutObj.setSettleFrom(mReceiver);
                    msWalnutObj.setSettleTo(Otp.getSelf().toWalnutSplitUser());
                    // The total is given by the caller and is not worked out from the entries
                    // here.
                    msWalnutObj.setSettleAmount(mAmount);

                    // All entries go in one request, so the server gets them together rather than
                    // as separate calls.
                    msWalnutObj.setGroupSettle(wsettles);
                    com.appspot.walnut_backend_2014.walnut.Walnut.Split.SettleMulti settle = walnutService.split().settleMulti(msWalnutObj);
                    // The reply is not read; any exception turns into the message below.
                    settle.execute();

                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName(), e);

                    // The message names the owner of the first transaction in the list.
                    error = "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName();
                } catch (IOException e) {
                    Log.e(TAG, "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName(), e);

                    error = "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName();
                } catch (SecurityException e) {
                    Log.e(TAG, "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName(), e);

                    error = "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName();
                } catch (AssertionError e) {
                    Log.e(TAG, "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName(), e);

                    error = "Error Settling with " + mSettleTxns.get(0).getOwner().getFormattedName();
                }
            }

            // Null when the batch was accepted or the list was empty.
            return error;
        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }
    }

    /**
     * Sends one settle reminder from the signed-in user to a contact for a single group, with a
     * user-written message and the device UUID.
     */
    public static class settleTxnReminderTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private Contact mContact;
        private String mUUID;
        private OnCompleteListener mListener;
        private String mMessage;
        private String mGroupUUID;

        public settleTxnReminderTask(Context c, String groupUUID, Contact contact, String message, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroupUUID = groupUUID;
            this.mContact = contact;
            this.mMessage = message;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());

            // Here mUUID is the device UUID, sent with the reminder.
            this.mUUID = sp.getString("Pref-Device-Uuid", null);
            this.mListener = listener;
        }


        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground settleTxnReminderTask " + mContact.toWalnutSplitUser().getMobileNumber() + " msg : " + mMessage + " mGroup.getUUID() : " + mGroupUUID + " self : " + Otp.getSelf().number);

            String error = null;
            // Without a group UUID no reminder is sent and the task reports success.
            if(mGroupUUID != null) {
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                    WalnutMSplitSettleReminder wm = new WalnutMSplitSettleReminder();

                    // The sender is always the signed-in user, taken from Otp.getSelf.
                    wm.setReminderFrom(Otp.getSelf().toWalnutSplitUser());
                    wm.setReminderTo(mContact.toWalnutSplitUser());
                    wm.setUserMessage(mMessage);
                    wm.setGroupUuid(mGroupUUID);
                    // The device UUID is sent in the reminder payload itself.
                    wm.setDeviceUuid(mUUID);
                    Walnut.Split.SettleReminder remind = walnutService.split().settleReminder(wm);
                    // The reply is ignored; an exception is the only failure signal.
                    remind.execute();

                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    // Unlike settleFriendReminderTask, the server's error text is not parsed; a
                    // fixed message naming the contact is used.
                    error = "Error in settle reminder with " + mContact.getDisplayName();
                } catch (IOException e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = "Error in settle reminder with " + mContact.getDisplayName();
                } catch (SecurityException e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = "Error in settle reminder with " + mContact.getDisplayName();
                } catch (AssertionError e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = "Error in settle reminder with " + mContact.getDisplayName();
                }
            }

            return error;

        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        mListener.OnComplete(0, null);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }

    }

    /**
     * Sends one settle reminder from the signed-in user to a contact covering a list of groups.
     * Failure text comes from the server's error body when getErrorMessage can parse it, otherwise
     * from the settle_reminder_error resource.
     */
    public static class settleFriendReminderTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private ArrayList<String> mGroupUUIDs;
        private Contact mContact;
        private String mUUID;
        private OnCompleteListener mListener;
        private String mMessage;

        public settleFriendReminderTask(Context c, ArrayList<String> groupUUIDs, Contact contact, String message, OnCompleteListener listener) {
            this.mContext = c;
            this.mGroupUUIDs = groupUUIDs;
            this.mContact = contact;
            this.mMessage = message;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());

            this.mUUID = sp.getString("Pref-Device-Uuid", null);
            this.mListener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d(TAG, "doInBackground settleTxnReminderTask " + mContact.toWalnutSplitUser().getMobileNumber() + " msg : " + mMessage + " self : " + Otp.getSelf().number);

            String error = null;
            // Only a null list skips the request; an empty list is still sent to the server.
            if(mGroupUUIDs != null) {
                try {
                    Walnut walnutService = WalnutApp.getInstance().getWalnutApiService();
                    WalnutMSplitSettleReminder wm = new WalnutMSplitSettleReminder();

                    wm.setReminderFrom(Otp.getSelf().toWalnutSplitUser());
                    wm.setReminderTo(mContact.toWalnutSplitUser());
                    wm.setUserMessage(mMessage);
                    wm.setDeviceUuid(mUUID);
                    // The group list goes in as-is, so all listed groups are covered by one
                    // reminder.
                    wm.setGroupUuids(mGroupUUIDs);
                    Walnut.Split.SettleReminder remind = walnutService.split().settleReminder(wm);
                    remind.execute();

                } catch (IllegalArgumentException e) {
                    Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
                    Crashlytics.logException(e);
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    // Tries to show the server's own reason; the exception message must contain
                    // the nested JSON that getErrorMessage expects.
                    error = getErrorMessage(e.getMessage());
                    // Null or empty from the parser falls back to the generic resource, so the
                    // listener always gets a non-empty message on failure.
                    if(TextUtils.isEmpty(error))
                        error = mContext.getResources().getString(R.string.settle_reminder_error);
                } catch (IOException e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = getErrorMessage(e.getMessage());
                    if(TextUtils.isEmpty(error))
                        error = mContext.getResources().getString(R.string.settle_reminder_error);
                } catch (SecurityException e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = getErrorMessage(e.getMessage());
                    if(TextUtils.isEmpty(error))
                        error = mContext.getResources().getString(R.string.settle_reminder_error);
                } catch (AssertionError e) {
                    Log.e(TAG, "Error in settle reminder with " + mContact.getDisplayName(), e);

                    error = getErrorMessage(e.getMessage());
                    if(TextUtils.isEmpty(error))
                        error = mContext.getResources().getString(R.string.settle_reminder_error);
                }
            }

            // Null only when the reminder request went through or the group list was null.
            return error;

        }

        @Override
        protected void onPostExecute(final String errno) {
            super.onPostExecute(errno);
            if(!isCancelled()) {
                if (errno == null) {
                    if (mListener != null) {
                        // Success carries no bundle; the listener has nothing to read.
                        mListener.OnComplete(0, null);
                    }
                } else {
                    if (mListener != null) {
                        Bundle b = new Bundle();
                        // The message is either parsed server text or the fallback resource, never
                        // empty.
                        b.putString("ErrorString", errno);
                        mListener.OnComplete(1, b);
                    }
                }
            }
        }

    }
}
