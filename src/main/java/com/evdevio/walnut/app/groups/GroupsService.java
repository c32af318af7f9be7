/*
 * Runs the group sync on a background HandlerThread. onStartCommand queues a SYNC_GROUPS intent as
 * message 2 for ServiceHandler. The handler fetches the group list changed since a stored sync
 * time and applies deletions, updates and additions to the local database. It then fetches
 * transactions for each changed group. Progress is kept in the "Pref-GroupsFetchStatus" preference
 * (2 while running, 1 when done, 3 on failure) and announced through local broadcasts. Both API
 * calls block the handler thread through runBlocking, and the database, prefs and broadcast
 * manager set in onCreate are shared by every step.
 */
package com.evdevio.walnut.app.groups;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import android.support.v4.content.LocalBroadcastManager;

import androidx.preference.PreferenceManager;

import com.evdevio.walnut.app.utility.AppLogger;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMBalance;
import com.evdevio.walnut.app.api.AxioApiInterface;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMBalance;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroup;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroupInfo;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMGroups;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMPersonBalances;
import com.evdevio.walnut.app.apimodels.ApiSplitgroupsMTransaction;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.SplitTransaction;
import com.evdevio.walnut.app.database.WalnutDatabase;
import com.evdevio.walnut.app.network.ApiFactory;
import com.evdevio.walnut.app.repository.CurrentUserProvider;
import com.evdevio.walnut.app.WalnutApp;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import java.util.List;

public class GroupsService extends Service {

    private static final String TAG = "GroupsService";
    /**
     * Returned from onBind; the binder class declares no members, so a bound client gets no
     * methods through it.
     */
    public final ServiceBinder binder = new ServiceBinder();
    /**
     * Created in onCreate on the background looper; onStartCommand and onDestroy both post
     * messages to it.
     */
    public ServiceHandler handler;

    /**
     * Set in onCreate and read from the handler thread during every sync.
     */
    public WalnutDatabase database;
    public SharedPreferences prefs;

    /**
     * Created in onCreate and disposed in onDestroy if not already disposed.
     */
    public CompositeDisposable disposable;
    /**
     * Holds the LocalBroadcastManager passed to every WalnutApp broadcast call in this service.
     */
    public LocalBroadcastManager analyticsHelper;
    @SuppressLint("HandlerLeak")
    public final class ServiceHandler extends Handler {
        public final GroupsService service;

        public ServiceHandler(Looper looper, GroupsService service) {
            super(looper);
            this.service = service;
        }
        /**
         * Scales by 100, rounds with Math.round and divides back. For example 3.14159 becomes
         * 314.159, then 314, then 3.14. Halves round toward positive infinity: 0.125 gives 0.13,
         * but -0.125 gives -0.12. Null passes through as null.
         */
        public static Double roundToCents(Double d) {
            if (d == null) {
                return null;
            }
            return Math.round(d * 100) / 100.0;
        }
        /**
         * For each UUID it loads the local group and asks the API for changes since that group's
         * lastSyncTime. It applies deleted and new transactions, refreshes totals and balances,
         * and saves the group with the server's sync time. A failure on one group is logged and
         * the loop goes on to the next. phoneNumber is the user the sync started for; isFirstFetch
         * suppresses the flag bit set for new transactions.
         */
        public void fetchGroupTransactions(ArrayList<String> groupUUIDs, boolean isFirstFetch, String phoneNumber) {
            if (groupUUIDs.size() > 0) {
                for (String groupUUID : groupUUIDs) {
                    // Stop when the signed-in user has changed
                    if (CurrentUserProvider.getUser(service) == null || !TextUtils.equals(phoneNumber, CurrentUserProvider.getUser(service).number))
                        return;

                    // A UUID with no local row is skipped before any broadcast or API call.
                    Group group = service.database.getGroupByUUID(groupUUID);
                    if (group == null)
                        continue;
                    // Declared outside the try so the finally block can include the server sync
                    // time in its broadcast; it stays null if the call throws or returns null.
                    ApiSplitgroupsMGroupInfo info = null;
                    WalnutApp.broadcastUpdatingGroup(analyticsHelper, group.getUUID());
                    try {
                        AppLogger.logInfo(TAG, "Calling getGroup lastSyncTime " + group.getLastSyncTime()
                                + " name " + group.getName()
                                + " UUID " + group.getUUID());
                        AxioApiInterface api = ApiFactory.getApi(service);
                        // runBlocking parks this handler thread until the suspending API call
                        // returns, so groups are fetched strictly one after another.
                        ApiSplitgroupsMGroupInfo currentGroupInfo = info = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                                (scope, continuation) -> api.getGroup(group.getUUID(), group.getLastSyncTime(), continuation));

                        // Reached only when the call did not throw; the group is marked fetched
                        // even if the response is null or reports no change.
                        group.setGroupUnfetched(false);
                        service.database.updateGroupUnfetched(group);
                        if (currentGroupInfo != null) {
                            AppLogger.logInfo(TAG, "GetGroup returned lastSyncTime " + currentGroupInfo.getLastSyncTime()
                                    + " name " + group.getName()
                                    + " UUID " + group.getUUID());
                            // An equal sync time means the server has nothing newer, so the group
                            // is neither modified nor saved again.
                            if (currentGroupInfo.getLastSyncTime() != group.getLastSyncTime()) {
                                List<ApiSplitgroupsMTransaction> transactionList = currentGroupInfo.getTransactions();
                                if (transactionList != null && transactionList.size() > 0) {
                                    for (ApiSplitgroupsMTransaction transaction : transactionList) {
                                        // getDeleted is a nullable Boolean; null counts as not
                                        // deleted. A deleted entry only removes the local split
                                        // transaction with that UUID.
                                        if (transaction.getDeleted() != null && transaction.getDeleted()) {
                                            service.database.deleteSplitTransactionByUUID(transaction.getObjUuid());
                                            continue;
                                        }

                                        // The converted record is stored or updated first. The
                                        // transaction named by the returned record's txn UUID is
                                        // then marked as split.
                                        SplitTransaction splitTransaction = SplitTransaction.newInstanceFromApiSplitgroupsMTransaction(service,
                                                transaction, CurrentUserProvider.getUser(service));
                                        SplitTransaction insertedTxn = service.database.addOrUpdateSplitTransaction(splitTransaction);
                                        service.database.setTxnSplit(insertedTxn.getTxnUUID(), true);
                                        // Outside a first fetch, bit 1 is OR-ed into the group's
                                        // flags for each non-deleted transaction, so flags 4
                                        // become 5. It is persisted by updateGroup below.
                                        if (!isFirstFetch) {
                                            int flags = group.getFlags();
                                            group.setFlags(flags | 1);
                                        }
                                    }
                                }
                                // The shared "Pref-UnreadGroupsTime" only moves forward. For
                                // example, a stored 500 and a server time of 800 store 800, while
                                // a server time of 300 leaves 500. A missing value reads as 0.
                                long lastSyncTime = prefs.getLong("Pref-UnreadGroupsTime", 0L);
                                if (currentGroupInfo.getLastSyncTime() > lastSyncTime) {
                                    prefs.edit().putLong("Pref-UnreadGroupsTime", currentGroupInfo.getLastSyncTime()).apply();
                                }

                                // The group total and the caller's own figures are rounded to
                                // cents before being stored on the group.
                                ApiSplitgroupsMPersonBalances callerBalances = currentGroupInfo.getCallerBalances();
                                group.setTotalSpends(roundToCents(currentGroupInfo.getGroupTotal()));
                                group.setYourShare(roundToCents(callerBalances.getYourShare()));
                                group.setYourContribution(roundToCents(callerBalances.getYouContributed()));
                                group.setYouSettled(roundToCents(callerBalances.getYouSettled()));
                                group.setYouReceived(roundToCents(callerBalances.getYouReceived()));
                                group.setYouOwe(roundToCents(callerBalances.getYouOwe()));
                                // Stays null when the server sends no balances, so
                                // setMemberBalances then receives null rather than an empty list.
                                ArrayList<WalnutMBalance> memberBalances = null;
                                if (currentGroupInfo.getMagicBalances() != null) {
                                    memberBalances = new ArrayList<>();
                                    for (ApiSplitgroupsMBalance balance : currentGroupInfo.getMagicBalances()) {
                                        // Each amount is rounded in place on the API object before
                                        // it is converted to WalnutMBalance.
                                        balance.setAmount(roundToCents(balance.getAmount()));
                                        memberBalances.add(Group.fromApiModel(balance, WalnutMBalance.class));
                                    }
                                }
                                group.setMemberBalances(memberBalances);
                                // The new sync time goes on the group with the balances and flags,
                                // and one updateGroup call saves them together, so the next
                                // getGroup asks only for later changes.
                                group.setLastSyncTime(currentGroupInfo.getLastSyncTime());
                                service.database.updateGroup(group);
                                int count = 0;
                                if (transactionList != null) {
                                    count = transactionList.size();
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        AppLogger.logException(TAG, "Error fetching transactions for a group ", ex);
                    } finally {
                        // Runs for every group that got past the null check, whether it succeeded
                        // or failed, so listeners always get an end-of-update broadcast. It
                        // carries the sync time only when a response object arrived.
                        if (analyticsHelper != null) {
                            if (info != null) {
                                WalnutApp.broadcastUpdateGroup(analyticsHelper, false, groupUUID, info.getLastSyncTime());
                            } else {
                                WalnutApp.broadcastUpdateGroup(analyticsHelper, false, groupUUID);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Message 2 runs a full sync for the intent in obj, with its start id in arg1. Message 99
         * quits the looper, and any other value is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    int startId = msg.arg1;
                    Intent intent = (Intent) msg.obj;
                    boolean isFirstFetch = intent.getBooleanExtra("isFirstFetch", false);

                    // Nothing runs when the user is logged out, including the stopSelf call below.
                    if (!CurrentUserProvider.isLoggedOut(service)) {
                        // Captured before any network call, so later steps can tell if a different
                        // user signed in meanwhile.
                        String phoneNumber = CurrentUserProvider.getUser(service).number;
                        service.prefs.edit().putInt("Pref-GroupsFetchStatus", 2).apply();

                        WalnutApp.broadcastUpdatingGroup(analyticsHelper, null);
                        try {
                            // Time of the last stored group-list sync; 0 when none has been saved.
                            long lastSyncTime = service.prefs.getLong("Pref-LST-Get-Groups", 0L);

                            AxioApiInterface api = ApiFactory.getApi(service);
                            ApiSplitgroupsMGroups groups = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                                    (scope, continuation) -> api.getGroups(lastSyncTime, continuation));

                            // A null response, or a signed-in user that is missing or different,
                            // takes the error branch: status 3 and no new sync time is stored.
                            if (groups != null && (CurrentUserProvider.getUser(service) != null
                                    && TextUtils.equals(phoneNumber, CurrentUserProvider.getUser(service).number))) {
                                ArrayList<Group> changedGroupList = new ArrayList<>();

                                List<ApiSplitgroupsMGroup> groupList = groups.getGroups();
                                // An empty or null list skips the per-group work, but the server
                                // sync time is still saved below.
                                if (groupList != null && (groupList.size() > 0)) {
                                    AppLogger.logInfo(TAG, "Found " + groupList.size() + " groups from server");
                                    int deletedCount = 0;
                                    int modifiedCount = 0;
                                    int addedCount = 0;
                                    for (ApiSplitgroupsMGroup apiGroup : groupList) {
                                        // Deleted groups are removed straight from the walnutGroup
                                        // table. Only when a row was actually removed are its
                                        // split transactions read, then deleted, and their
                                        // transactions unmarked as split. Reading comes before
                                        // deleting so the txn UUIDs are still known.
                                        if (apiGroup.getDeleted()) {
                                            if (service.database.helper.db.delete("walnutGroup", "UUID = ? ", new String[] {apiGroup.getUuid()}) > 0) {
                                                WalnutApp.broadcastUpdateGroup(analyticsHelper, false, apiGroup.getUuid());

                                                ArrayList<SplitTransaction> transactionArrayList;
                                                transactionArrayList = service.database.getSplitTransactionsForGroup(apiGroup.getUuid());
                                                service.database.deleteSplitTransactionsForGroup(apiGroup.getUuid());

                                                for (SplitTransaction txn : transactionArrayList) {
                                                    if (txn.getTxnUUID() != null) {
                                                        service.database.setTxnSplit(txn.getTxnUUID(), false);
                                                    }
                                                }
                                            }
                                            // Counted even when no local row existed, so a server
                                            // deletion alone still triggers the general update
                                            // broadcast.
                                            deletedCount++;
                                        } else {
                                            Group group = service.database.getGroupByUUID(apiGroup.getUuid());
                                            if (group != null) {
                                                AppLogger.logInfo(TAG, "Upgrading Group " + apiGroup.getName()
                                                        + " UUID " + apiGroup.getUuid()
                                                        + " updatedTime " + apiGroup.getLastUpdatedAt());
                                                // Builds a fresh group from the server data rather
                                                // than editing the stored one; only the image path
                                                // is carried over below.
                                                Group modifiedGroup = Group.newInstanceFromWalnutGroup(service, apiGroup, CurrentUserProvider.getUser(service));

                                                // Clear group as 'unfetched'
                                                modifiedGroup.setGroupUnfetched(false);

                                                // Do not change image and set local path
                                                if (TextUtils.equals(group.getUploadedImageName(), modifiedGroup.getUploadedImageName())) {
                                                    // The local image path is kept only when the
                                                    // uploaded image name is unchanged; otherwise the
                                                    // rebuilt group's own value is stored.
                                                    modifiedGroup.setUploadedImageLocalPath(group.getUploadedImageLocalPath());
                                                }
                                                // addOrUpdateGroup returns the stored group, whose
                                                // UUID is used for the transaction fetch.
                                                modifiedGroup = service.database.addOrUpdateGroup(modifiedGroup);

                                                // Only groups whose stored sync time is older than
                                                // the server's last update get their transactions
                                                // fetched. With local 1000 and server 1500 the group
                                                // is queued; with 1500 and 1500 it only gets an
                                                // update broadcast.
                                                if (group.getLastSyncTime() < apiGroup.getLastUpdatedAt()) {
                                                    changedGroupList.add(modifiedGroup);
                                                    modifiedCount++;
                                                } else {
                                                    AppLogger.logDebug(TAG, "Group already up-to-date UUID " + apiGroup.getUuid());
                                                    WalnutApp.broadcastUpdateGroup(analyticsHelper, false, group.getUUID());
                                                }
                                            } else {  //add
                                                AppLogger.logInfo(TAG, "New Group " + apiGroup.getName()
                                                        + " UUID " + apiGroup.getUuid()
                                                        + " updatedTime " + apiGroup.getLastUpdatedAt());
                                                Group newGroup = Group.newInstanceFromWalnutGroup(service, apiGroup, CurrentUserProvider.getUser(service));
                                                // A new group with an empty name is neither stored
                                                // nor counted.
                                                if (!TextUtils.isEmpty(newGroup.getName())) {
                                                    // Starting the sync time at the creation date makes
                                                    // the first getGroup call ask for everything since
                                                    // the group was created.
                                                    newGroup.setLastSyncTime(apiGroup.getCreationDate());
                                                    newGroup.setGroupUnfetched(true);
                                                    changedGroupList.add((newGroup = service.database.addOrUpdateGroup(newGroup)));
                                                    addedCount++;
                                                }
                                            }
                                        }
                                    }
                                    AppLogger.logInfo(TAG, "In All " + deletedCount + " groups deleted, "
                                            + modifiedCount + " groups modified and "
                                            + addedCount + " groups added");
                                    // A single general update broadcast, and only when at least
                                    // one group was deleted, modified or added.
                                    if (deletedCount > 0 || modifiedCount > 0 || addedCount > 0) {
                                        WalnutApp.broadcastUpdate(analyticsHelper);
                                    }
                                }
                                // Update last sync time preference
                                service.prefs.edit().putLong("Pref-LST-Get-Groups", groups.getLastSyncTime()).apply();

                                AppLogger.logInfo(TAG, "Last sync time saved as " + service.prefs.getLong("Pref-LST-Get-Groups", -1L));

                                // Transactions are fetched after the new list sync time is stored,
                                // in the order the groups came from the server.
                                if (changedGroupList.size() > 0) {
                                    ArrayList<String> groupUUIDs = new ArrayList<>();
                                    for (Group g : changedGroupList) {
                                        groupUUIDs.add(g.getUUID());
                                    }
                                    AppLogger.logInfo(TAG, "Fetching txns for group UUIDS" + groupUUIDs.toString());
                                    fetchGroupTransactions(groupUUIDs, isFirstFetch, phoneNumber);
                                    // Status 1 is set even if some groups failed, because
                                    // fetchGroupTransactions catches each group's errors itself.
                                    service.prefs.edit().putInt("Pref-GroupsFetchStatus", 1).apply();

                                    WalnutApp.broadcastUpdateGroup(analyticsHelper, false, null);

                                } else {
                                    service.prefs.edit().putInt("Pref-GroupsFetchStatus", 1).apply();

                                }

                            } else {
                                AppLogger.logError(TAG, "Error fetching groups");
                                service.prefs.edit().putInt("Pref-GroupsFetchStatus", 3).apply();
                            }
                            WalnutApp.broadcastUpdateGroup(analyticsHelper, false, null);
                        } catch (Throwable ex) {
                            // Any exception in the list call or the local writes sets status 3 and
                            // sends the closing broadcast. If it happens before the list sync time
                            // is stored, the next run starts from the old time.
                            AppLogger.logException(TAG, "Error Getting groups ", ex);
                            service.prefs.edit().putInt("Pref-GroupsFetchStatus", 3).apply();
                            WalnutApp.broadcastUpdateGroup(analyticsHelper, false, null);
                        }
                        // stopSelf(startId) stops the service only if no newer start request has
                        // arrived, so syncs queued meanwhile still run.
                        service.stopSelf(startId);
                    }
                    break;
                // Sent by onDestroy; Looper.quit drops any messages still pending and ends the
                // HandlerThread.
                case 99:
                    // Handler and HandlerThread termination
                    getLooper().quit();
                    break;
                default:
                    break;
            }
        }
    }

    public GroupsService() {
    }

    /**
     * Starts the service with the sync action and the isFirstFetch extra that handleMessage reads
     * back. startService can throw IllegalStateException when the app may not start a background
     * service; the trace is printed and no sync happens.
     */
    public static void startSync(boolean isFirstFetch, Context context) {
        Intent intent = new Intent(context, GroupsService.class);
        intent.setAction("walnut.payment.service.SYNC_GROUPS");
        intent.putExtra("isFirstFetch", isFirstFetch);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    public final class ServiceBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Android calls this before onStartCommand, so the handler exists before any message is
     * posted. It starts a background-priority HandlerThread and binds the handler to its looper.
     */
    @Override
    public void onCreate() {
        AppLogger.log("---- onCreate ---- ");
        super.onCreate();
        analyticsHelper = LocalBroadcastManager.getInstance(this);
        database = WalnutDatabase.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        disposable = new CompositeDisposable();
        HandlerThread handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper serviceLooper;
        serviceLooper = handlerThread.getLooper();
        handler = new ServiceHandler(serviceLooper, this);
    }

    /**
     * Posts 99 instead of quitting directly, so messages already queued ahead of it are handled
     * before the looper quits.
     */
    @Override
    public void onDestroy() {
        AppLogger.log("Service destroyed");
        super.onDestroy();
        Message msg = handler.obtainMessage();
        msg.what = 99;
        handler.sendMessage(msg);
        if(!disposable.isDisposed()) disposable.dispose();
    }


    /**
     * Only SYNC_GROUPS intents are queued and return START_REDELIVER_INTENT, so the system
     * redelivers the intent if the process dies before stopSelf. Other actions and null intents
     * return START_NOT_STICKY.
     */
    @SuppressLint("Wakelock")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppLogger.log("----- Service starting - startId : " + startId);

        if (intent != null && intent.getAction() != null) {
            AppLogger.log("-------onStartCommand ------ " + intent.getAction());
            Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            if (intent.getAction().equals("walnut.payment.service.SYNC_GROUPS")) {
                msg.what = 2;
                handler.sendMessage(msg);
                return START_REDELIVER_INTENT;
            }
        }
        else
        {
            AppLogger.log("Null Intent or Action");
        }
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
