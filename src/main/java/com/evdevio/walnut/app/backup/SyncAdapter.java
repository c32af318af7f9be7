/*
 * Runs a background sync that mirrors local data to the backend, then serves any pending e-mail
 * report export. onPerformSync calls backup() and then exportReportRequest(). backup() loads the
 * preferences and database helper into fields that every later helper reads, so that order is
 * required. backup() pushes a device profile built from preferences, refreshes the chunk size from
 * the server, and uploads photos by preference. It then streams transactions, statements, events
 * and SMS through one shared chunk and uploads accounts last. Rows are marked backed up only after
 * the upload carrying them succeeds.
 */
package com.evdevio.walnut.app.backup;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.JsonWriter;

import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMBackupObject;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMFile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSetBackup;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUserProfile;
import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.CategoryInfo;
import com.evdevio.walnut.app.components.EmailExpensesApi;
import com.evdevio.walnut.app.components.ImageApi;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Report;
import com.evdevio.walnut.app.components.StoragePermissionModel;
import com.evdevio.walnut.app.db.DBHelper;
import com.evdevio.walnut.app.prioritysms.components.SmsUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each sync call arrives on the framework's own sync thread, so the blocking network calls made
 * below run off the main thread.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = "SyncAdapter";
    /**
     * mDBHelper and sp are not set by the constructor; backup() assigns them on its first lines,
     * and upload, uploadAccount, backupPhotos, exportReportRequest and the export callback all
     * read them afterwards.
     */
    private DBHelper mDBHelper;

    private ContentResolver mContentResolver;
    private Context mContext;
    private SharedPreferences sp;
    /**
     * Shared by every instance and rewritten on each backup run from the server's sync count
     * before any chunking; 50 only applies until that first fetch succeeds. All chunk and account
     * reads are sized from it.
     */
    public static int UploadChunkSize = 50;

    /**
     * Only the context and resolver are kept here; preferences and the database helper are fetched
     * fresh on each sync.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        Log.i(TAG, "---------- onPerformSync -----------");
        backup();
        exportReportRequest();
    }

    /**
     * Does nothing until setup is complete and an account is selected. A handled exception in the
     * profile or sync-settings step ends the method, and any failed full-chunk or account upload
     * returns at once, leaving the unsent rows unmarked.
     */
    private void backup() {

        sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDBHelper = WalnutApp.getInstance().getDbHelper();

        // upload() and uploadAccount() clear this same flag when the device UUID is missing, which
        // makes later syncs return here.
        boolean useSetupComplete = sp.getBoolean("Pref-SetupComplete", false);

        if (!useSetupComplete) {
            //do nothing
            return;
        }

        //Sync to Walnut backend
        GoogleAccountCredential credential = WalnutApp.getInstance().getCredentials();
        if(credential.getSelectedAccountName() == null){
            //User hasn't logged in in this device
            Log.i(TAG, "User hasn't logged in yet ");
            return;
                }
        // Sums the four counts the helper returns for false; a total above zero drives both the
        // profile push and the data upload below.
        long countBackupPending =  mDBHelper.getTransactionBackupCount(false) + mDBHelper.getStatementBackupCount(false)
                + mDBHelper.getSmsBackupCount(false)+ mDBHelper.getEventBackupCount(false);

        boolean backupPending = (countBackupPending > 0) ? true: false;

        boolean isSettingsModified = sp.getBoolean("Pref-SettingsModified", false);

        // Defaults to true; it is sent as ConfigBackup in the profile and, further down, gates all
        // data and photo upload.
        boolean isUserDataConfigBackup = sp.getBoolean(mContext.getResources().getString(R.string.sync_photos), true);

        // The profile is pushed when there is unsent data or a settings change, so a settings
        // change alone still updates the server with nothing else to back up.
        if (backupPending || isSettingsModified) {
            try {
                // build the service
                Walnut service = WalnutApp.getInstance().getWalnutApiService();

                // Create a User Profile , set Device UUID
                WalnutMUserProfile profile = new WalnutMUserProfile();
                String deviceOSType = "android";
                // If both Build fields are empty the string is a single space, which trim() turns
                // empty, selecting the fallback name.
                String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                if(TextUtils.isEmpty(deviceName.trim()))
                    deviceName = "Backup Profile";

                profile.setPlatform(deviceOSType);
                profile.setDeviceName(deviceName);
                // Get UUID or null
                String uniqueID = sp.getString("Pref-Device-Uuid", null);
                //Check for existing UUID
                if(uniqueID == null)
                {
                    //Generate device uuid
                    uniqueID = UUID.randomUUID().toString();
                    sp.edit().putString("Pref-Device-Uuid",uniqueID).commit();
                }
                profile.setDeviceUuid(uniqueID);
                profile.setGcmRegistrationId(sp.getString("registration_id", null));

                 //Add profile attributes
                long rulesVersion = sp.getInt("Pref-RulesVersion", -1);
                boolean configNotification = sp.getBoolean("Pref-SMSNotifications", false);
                boolean configWalnutNotification = sp.getBoolean(mContext.getString(R.string.npl_enabled), false);
                boolean configOptOutAtmFeature = sp.getBoolean(mContext.getString(R.string.preferences_atm_opt_out), false);
                int accountsGoalSet = sp.getInt("Pref-Credit-Limit", 0);
                // Zero in preferences means unset: a stored limit of 5000 gives AppGoalSet true
                // and AppGoal 5000, while an absent key gives false and 0. Income follows the same
                // rule.
                boolean isGoalSet = (accountsGoalSet != 0);
                int userIncomeSet = sp.getInt("Pref-User-Income", 0);
                boolean isUserIncomeSet = (userIncomeSet != 0);
                boolean dailySummary = sp.getBoolean(mContext.getString(R.string.pref_key_daily_summary), false);
                boolean weeklySummary =  sp.getBoolean(mContext.getString(R.string.pref_key_weekly_summary), true);
                long weeklySummaryTime = sp.getLong(mContext.getString(R.string.pref_key_weekly_summary_time), 11);
                long newSummaryStateValue = sp.getLong("Pref-SummaryStatRemoteConfig", -1);
                long summaryTime = sp.getLong(mContext.getString(R.string.pref_key_daily_summary_time), 22);
                int billReminderDays = sp.getInt(mContext.getString(R.string.pref_bill_reminder_days_key), 2);
                long payMoneyTncAcceptedTime = sp.getLong("Pref-PaymentTnCAcceptedTimeStamp",
                        0);
                String summaryUpdate = null;
                // Copies the category map and turns each entry into an object with Category plus
                // both colors when its CategoryInfo is present; an entry mapped to null yields an
                // object holding only the name.
                HashMap categories = new HashMap(WalnutApp.getInstance().loadAllCategories());
                JSONArray customCategoriesJsonArray = new JSONArray();
                for (Object c : categories.keySet()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Category", (String) c);
                    if(categories.get(c) != null){
                        jsonObject.put("CategoryColor", ((CategoryInfo)categories.get(c)).getColor());
                        jsonObject.put("CategoryLightColor",
                                CategoryInfo.getCategoryPieColor(mContext,
                                        ((CategoryInfo) categories.get(c)).getColor()));
                    }
                    customCategoriesJsonArray.put(jsonObject);
                }
                String customTagsJsonString = mDBHelper.getTagBackupData();
                //Bill Cycle Date
                ArrayList<com.evdevio.walnut.app.components.Account> ac = WalnutApp.getInstance().getAccounts();
                JSONArray billCycleDateAccountObject = new JSONArray();
                for(com.evdevio.walnut.app.components.Account account : ac){
                    // Bill cycle dates live in preferences under name-PAN keys, so an account
                    // named Card with PAN 1234 reads key Card-1234; a stored 0 means no date and
                    // that account is left out.
                    String accountUUID = account.getName()+"-"+account.getPan();
                    int accountBillCycleDate = sp.getInt(accountUUID, 0);
                    if(accountBillCycleDate != 0){
                        JSONObject json = new JSONObject();
                        json.put("BillCycleAccount",accountUUID);
                        json.put("BillCycleDate", accountBillCycleDate);
                        billCycleDateAccountObject.put(json);
                    }
                }
                String payMoneyReceiverName = sp.getString("Pref-Owner-Name", null);
                int payUpiTransferLimit = sp.getInt(getContext().getString(R.string.upiNetbankingLimitPrefKey), 10000);
                boolean isDefaultSMSApp = SmsUtil.isDefaultSmsApp(mContext);


                // Builds one flat JSON object. CustomCategories and AccountsBillCycleDate go in as
                // strings holding serialized arrays, not as nested arrays. summaryUpdate is always
                // null here, so SummaryUpdate is written as JSON null.
                StringWriter userInfoWriter = new StringWriter();
                new JsonWriter(userInfoWriter)
                        .beginObject()
                        .name("AppVersion").value(417L)
                        .name("RuleVersion").value(rulesVersion)
                        .name("ConfigNotification").value(configNotification)
                        .name("ConfigWalnutNotification").value(configWalnutNotification)
                        .name("OptOutAtmFeature").value(configOptOutAtmFeature)
                        .name("ConfigBackup").value(isUserDataConfigBackup)
                        .name("AppGoalSet").value(isGoalSet)
                        .name("AppGoal").value(accountsGoalSet)
                        .name("UserIncomeSet").value(isUserIncomeSet)
                        .name("UserIncome").value(userIncomeSet)
                        .name("SummaryUpdate").value(summaryUpdate)
                        .name("SummaryTime").value(summaryTime)
                        .name("DailySummary").value(dailySummary)
                        .name("WeeklySummary").value(weeklySummary)
                        .name("WeeklySummaryTime").value(weeklySummaryTime)
                        .name("FirebaseSummaryStatValue").value
                                (newSummaryStateValue)
                        .name("CustomCategories").value(customCategoriesJsonArray.toString())
                        .name("CustomTags").value(customTagsJsonString)
                        .name("DisabledAccounts").value(mDBHelper.getDisabledAccountUUIDsForBackup())
                        .name("AccountsBillCycleDate").value(billCycleDateAccountObject.toString())
                        .name("BillReminderDays").value(billReminderDays)
                        .name("TnCAcceptedTimestamp").value
                                (payMoneyTncAcceptedTime)
                        .name("DefaultSMSApp").value(isDefaultSMSApp)
                        .name("name").value(payMoneyReceiverName)
                        .name("UpiNBLimit").value(payUpiTransferLimit)
                        .endObject();

                String lUserInfo = userInfoWriter.toString();
                Log.d(TAG,"UserInfo Attributes in backing up settings : " + lUserInfo);
                // The whole attribute object travels as a single string field of the profile.
                profile.setProfileAttrs(lUserInfo);

                // Set the data
                service.userProfile().set(profile).execute();
                // The settings flag is cleared only after the set call returns, so a failed push
                // leaves it true and the profile is sent again on the next sync.
                sp.edit().putBoolean("Pref-SettingsModified", false).apply();
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + credential.getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error updating Walnut user settings ", e);
                return;
            } catch (IOException e) {
                Log.e(TAG, "Error updating Walnut user settings ", e);
                return;
            } catch (JSONException e) {
                Log.e(TAG, "Error updating Walnut user settings ", e);
                return;
            }catch (SecurityException e){

                Log.e(TAG, "Error updating Walnut user settings ", e);
                return;
            }
        }


        // The stored photo preference is compared against the disable, Wi-Fi-only and always
        // strings from resources; an unset key takes the default spec.
        String backupPreference = sp.getString(mContext.getString(R.string.pref_backup_photos_spec),
                mContext.getString(R.string.pref_backup_photos_default_spec));
        boolean isBackupRequired = backupPending;
        // Unless photos are disabled, pending photos alone also require a backup: with no pending
        // rows but two photos awaiting upload, isBackupRequired becomes true.
        if(!TextUtils.equals(backupPreference, mContext.getString(R.string.pref_backup_photos_disable)))
            isBackupRequired = (backupPending || mDBHelper.getTransactionPhotosForBackup().size()
                    > 0) ? true : false;

        // forcePhotoBackup triggers this block even with nothing pending and, below, bypasses the
        // Wi-Fi rule.
        boolean forcePhotoBackup = sp.getBoolean(mContext.getString(R.string.enable_photo_backup_key), false);
        Log.d(TAG, "backup required " + isBackupRequired + " forcePhotoBackup " +
                forcePhotoBackup);
        // With backup turned off, neither data nor photos are uploaded, whatever is pending.
        if (isUserDataConfigBackup  &&  (isBackupRequired || forcePhotoBackup) ) {

            //Record the time of backup
            sp.edit().putLong("Pref-Last-Backup-Time", System.currentTimeMillis()).apply();

            //Record the total backup instance.
            long totalBackup = sp.getLong("Pref-Total-Backup-Count", 0);
            // Together with the timestamp above, the count is updated before any network call, so
            // both track attempts rather than successful backups.
            totalBackup++;
            sp.edit().putLong("Pref-Total-Backup-Count", totalBackup).apply();

            // The server's sync count replaces UploadChunkSize for every read and chunk below; if
            // this fetch fails the method returns before uploading anything.
            try {

                // build the service
                Walnut service = WalnutApp.getInstance().getWalnutApiService();

                // get the sync settings
                UploadChunkSize = (int) service.syncSettings().get().execute().getSyncCount().longValue();
            } catch (IllegalArgumentException e) {
                Crashlytics.log("Selected Account " + credential.getSelectedAccountName());
                Crashlytics.logException(e);
                Log.e(TAG, "Error getting sync settings ", e);
                return;
            } catch (IOException e) {
                Log.e(TAG, "Error getting sync settings ", e);
                return;
            } catch (SecurityException e){
                Log.e(TAG, "Error getting sync settings ", e);
                return;
            }
            // Without storage permission the photo step is skipped, but data upload below still
            // proceeds.
            boolean hasStoragePermissions = StoragePermissionModel.getInstance().hasStoragePermission(mContext);
            if(hasStoragePermissions) {
                //We have storage permissions
                //Backup photos if already required
                Log.d(TAG, "Backup Pref " + backupPreference);
                // A forced request uploads photos on any network; otherwise only the Wi-Fi and
                // always preferences upload, and disable uploads nothing here.
                if(forcePhotoBackup)
                    backupPhotos();
                else if(TextUtils.equals(backupPreference, mContext.getString(R.string.pref_backup_photos_only_wifi))) {
                    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService
                            (Context.CONNECTIVITY_SERVICE);
                    // Photos go out only over a connected Wi-Fi network; no active network or a
                    // mobile connection skips them for this sync.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    if(activeNetwork != null &&activeNetwork.getType() == ConnectivityManager.TYPE_WIFI
                            && activeNetwork.isConnected())   {
                        Log.d(TAG, "Backing up photos on Wifi");
                        backupPhotos();
                    }
                } else if (TextUtils.equals(backupPreference, mContext.getString(R.string.pref_backup_photos_always))) {
                    Log.d(TAG, "Backing up photos");
                    backupPhotos();
                }
                // The force flag is cleared once the photo step has run, whatever the individual
                // uploads returned, so a forced request is honored once.
                sp.edit().putBoolean(mContext.getString(R.string.enable_photo_backup_key), false)
                        .apply();

            } else{
                //no storage permission
                sp.edit().putString(mContext.getResources().getString(R.string.pref_backup_photos_spec), mContext.getResources().getString(R.string.pref_backup_photos_default_spec)).apply();
                sp.edit().putBoolean(mContext.getResources().getString(R.string.asked_user_photo_backup), true).apply();
            }

            // One chunk collects rows from transactions, then statements, events and SMS, so a
            // single upload can mix sources; each source keeps its last fetched batch so that
            // batch can be marked once the chunk carrying it is sent.
            ArrayList<WalnutMBackupObject> chunk = new ArrayList<>();
            // Each fetched batch stays referenced until the chunk holding it is uploaded and marked
            ArrayList<WalnutMBackupObject> transactionObjects;
            while (true) {
                // Each read asks only for the room left in the chunk. With a size of 50, a read of
                // 50 rows is uploaded, marked and followed by another read; a read of 30 leaves
                // the chunk at 30 and breaks, handing the remaining room of 20 to statements.
                transactionObjects = mDBHelper.getTransactionBackupData(SyncAdapter.UploadChunkSize - chunk.size());
                chunk.addAll(transactionObjects);
                if (chunk.size() >= SyncAdapter.UploadChunkSize) {
                    // Marking follows a successful upload only, so rows never get marked as backed
                    // up when the server did not receive them.
                    if (upload(chunk)) {
                        if (transactionObjects.size() != 0) {
                            mDBHelper.markTransactionBackedUpData(transactionObjects);
                            transactionObjects.clear();
                        }
                        chunk.clear();
                    } else {
                        Log.e(TAG, "Backup failed");
                        // Returning here also skips the later sources and the account upload for
                        // this run.
                        return;// failed to backup
                    }
                } else {
                    break;
                }
            }
            // Statements fill whatever room transactions left in the chunk.
            if (chunk.size() == 0 || (chunk.size() < UploadChunkSize)) {
                ArrayList<WalnutMBackupObject> statementObjects;
                while (true) {
                    statementObjects = mDBHelper.getStatementBackupData(UploadChunkSize - chunk.size());
                    chunk.addAll(statementObjects);
                    if (chunk.size() >= SyncAdapter.UploadChunkSize) {
                        if (upload(chunk)) {
                            // transactionObjects may still hold the partial batch the previous
                            // loop left in the chunk; it went out in this upload, so it is marked
                            // here. Once cleared, the size check skips it on later passes.
                            if (transactionObjects.size() != 0) {
                                mDBHelper.markTransactionBackedUpData(transactionObjects);
                                transactionObjects.clear();
                            }
                            if (statementObjects.size() != 0) {
                                mDBHelper.markStatementBackedUpData(statementObjects);
                                statementObjects.clear();
                            }
                            chunk.clear();
                        } else {
                            Log.e(TAG, "Backup failed");
                            return;// failed to backup
                        }
                    } else {
                        break;
                    }
                }
                if (chunk.size() == 0 || (chunk.size() < UploadChunkSize)) {
                    ArrayList<WalnutMBackupObject> eventObjects;
                    while (true) {
                        // Events keep filling the same chunk; any transaction or statement batch
                        // still in it is marked together with the events after a successful
                        // upload.
                        eventObjects = mDBHelper.getEventBackupData(UploadChunkSize - chunk.size());
                        chunk.addAll(eventObjects);
                        if (chunk.size() >= SyncAdapter.UploadChunkSize) {
                            if (upload(chunk)) {
                                if (transactionObjects.size() != 0) {
                                    mDBHelper.markTransactionBackedUpData(transactionObjects);
                                    transactionObjects.clear();
                                }
                                if (statementObjects.size() != 0) {
                                    mDBHelper.markStatementBackedUpData(statementObjects);
                                    statementObjects.clear();
                                }
                                if (eventObjects.size() != 0) {
                                    mDBHelper.markEventBackedUpData(eventObjects);
                                    eventObjects.clear();
                                }
                                chunk.clear();
                            } else {
                                Log.e(TAG, "Backup failed");
                                return;// failed to backup
                            }
                        } else {
                            break;
                        }
                    }

                    if (chunk.size() == 0 || (chunk.size() < UploadChunkSize)) {
                        ArrayList<WalnutMBackupObject> smsObjects;
                        while (true) {
                            // SMS is the last source; its marking call also takes the context.
                            smsObjects = mDBHelper.getSmsBackupData(UploadChunkSize - chunk.size());
                            chunk.addAll(smsObjects);
                            if (chunk.size() >= SyncAdapter.UploadChunkSize) {
                                if (upload(chunk)) {
                                    if (transactionObjects.size() != 0) {
                                        mDBHelper.markTransactionBackedUpData(transactionObjects);
                                        transactionObjects.clear();
                                    }
                                    if (statementObjects.size() != 0) {
                                        mDBHelper.markStatementBackedUpData(statementObjects);
                                        statementObjects.clear();
                                    }
                                    if (eventObjects.size() != 0) {
                                        mDBHelper.markEventBackedUpData(eventObjects);
                                        eventObjects.clear();
                                    }
                                    if (smsObjects.size() != 0) {
                                        mDBHelper.markSmsBackedUpData(smsObjects, getContext());
                                        smsObjects.clear();
                                    }
                                    chunk.clear();
                                } else {
                                    Log.e(TAG, "Backup failed");
                                    return;// failed to backup
                                }
                            } else {
                                break;
                            }
                        }
                        // The leftover partial chunk from all four sources is sent once; if this
                        // upload fails nothing is marked and, unlike the full-chunk uploads, the
                        // method still goes on to accounts.
                        if (chunk.size() != 0) {
                            if (chunk.size() < UploadChunkSize) {
                                if (upload(chunk)) {
                                    if (transactionObjects.size() != 0) {
                                        mDBHelper.markTransactionBackedUpData(transactionObjects);
                                        transactionObjects.clear();
                                    }
                                    if (statementObjects.size() != 0) {
                                        mDBHelper.markStatementBackedUpData(statementObjects);
                                        statementObjects.clear();
                                    }
                                    if (eventObjects.size() != 0) {
                                        mDBHelper.markEventBackedUpData(eventObjects);
                                        eventObjects.clear();
                                    }
                                    if (smsObjects.size() != 0) {
                                        mDBHelper.markSmsBackedUpData(smsObjects, getContext());
                                        smsObjects.clear();
                                    }
                                }
                            }
                        }

                    }
                }
                // Accounts go separately through uploadAccount in batches of up to
                // UploadChunkSize; the loop ends when the helper returns an empty batch, each
                // batch is marked only after its upload succeeds, and a failure ends the method.
                while (true) {
                    ArrayList<WalnutMUserAccount> walnutMUserAccounts =
                            mDBHelper.getAccountBackupData
                                    (UploadChunkSize);
                    if (walnutMUserAccounts.size() <= 0)
                        break;
                    if (uploadAccount(walnutMUserAccounts)) {
                        if(walnutMUserAccounts.size() != 0)
                            mDBHelper.markAccountBackedUpData(walnutMUserAccounts);
                        walnutMUserAccounts.clear();
                    } else {
                        Log.e(TAG, "Account Backup failed");
                        return;// failed to backup
                    }
                }

            }
        }

    }

    /**
     * Sends one chunk under the stored device UUID and returns true on success. A missing UUID
     * clears the setup flag and fails without a network call; the handled exceptions are logged
     * and also yield false, which stops the full-chunk loops in backup().
     */
    private boolean upload(ArrayList<WalnutMBackupObject> inputArr) {

        String uniqueID = sp.getString("Pref-Device-Uuid", null);

        Log.d(TAG, "Uploading chunk size " + inputArr.size() + " UUID " + uniqueID);

        try {
            if (uniqueID == null) {
                // commit() writes the flag synchronously, so the next sync already sees setup as
                // incomplete and backup() returns at its first check.
                sp.edit().putBoolean("Pref-SetupComplete", false).commit();
                return false;
            }

            // build the service
            Walnut service = WalnutApp.getInstance().getWalnutApiService();

            final WalnutMSetBackup backupObject = new WalnutMSetBackup();
            backupObject.setDeviceUuid(uniqueID);
            backupObject.setData(inputArr);

            service.backup().set(backupObject).execute();
            return true;
        } catch (IllegalArgumentException e){
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            Log.e(TAG, "Error backing up ", e);
        }catch (IOException e) {
            Log.e(TAG, "Error backing up ", e);
        }catch (SecurityException e){
            Log.e(TAG, "Error backing up ", e);
        }
        return false;
    }


    /**
     * Same contract as upload(), but posts account records through the accounts endpoint.
     */
    private boolean uploadAccount(ArrayList<WalnutMUserAccount> inputArr) {

        String uniqueID = sp.getString("Pref-Device-Uuid", null);

        Log.d(TAG, "Uploading account chunk size " + inputArr.size() + " UUID " + uniqueID);

        try {
            if (uniqueID == null) {
                sp.edit().putBoolean("Pref-SetupComplete", false).commit();
                return false;
            }

            // build the service
            Walnut service = WalnutApp.getInstance().getWalnutApiService();

            final WalnutMUserAccounts accounts = new WalnutMUserAccounts();
            accounts.setDeviceUuid(uniqueID);
            accounts.setAccounts(inputArr);

            service.accounts().set(accounts).execute();
            return true;
        } catch (IllegalArgumentException e){
            Crashlytics.log("Selected Account " + WalnutApp.getInstance().getCredentials().getSelectedAccountName());
            Crashlytics.logException(e);
            Log.e(TAG, "Error backing up ", e);
        }catch (IOException e) {
            Log.e(TAG, "Error backing up ", e);
        }catch (SecurityException e){
            Log.e(TAG, "Error backing up ", e);
        }
        return false;
    }

    /**
     * Uploads every photo the helper lists; a file whose upload returns null gets no server path
     * stored and the loop moves on to the next file.
     */
    private void backupPhotos(){

        List<WalnutMFile> walnutMFiles = mDBHelper.getTransactionPhotosForBackup();
        for(WalnutMFile mFile : walnutMFiles){
            Log.d(TAG, "Backing up " + mFile.getFileName());
            String path = ImageApi.uploadImage(mContext, mFile);
            if(path != null)
                mDBHelper.updateTransactionPhotoServerPath(path, mFile.getId());
        }
    }

    /**
     * Runs a one-shot report export when the backup_enabled preference is true. It reads sp, which
     * only backup() assigns, so it depends on backup() running first in onPerformSync.
     */
    private void exportReportRequest(){
        boolean isExportViaBackup = sp.getBoolean(mContext.getString(R.string.backup_enabled),
                false);

        if(isExportViaBackup){
            // The flag is cleared before the report starts, so a later sync does not start the
            // same export again, and an export that fails is not retried.
            sp.edit().putBoolean(mContext.getString(R.string.backup_enabled),
                    false).apply();
            Log.d(TAG, "Export call via backup");

            Report report = new Report();

            // Missing keys read as empty strings, so the report receives empty fields rather than
            // nulls.
            String accountUUID = sp.getString(mContext.getString(R.string.parent_account_uuid), "");
            report.setAccountUUID(accountUUID);

            String txnUUIDs = sp.getString(mContext.getString(R.string.merged_account_uuids), "");
            report.setTxnUUIDsList(txnUUIDs);

            String txnStartDate = sp.getString(mContext.getString(R.string.backup_start_date), "");
            report.setStartDate(txnStartDate);

            String txnEndDate = sp.getString(mContext.getString(R.string.backup_end_date), "");
            report.setEndDate(txnEndDate);

            String period = sp.getString(mContext.getString(R.string.backup_tag), "");
            report.setTag(period);

            // generateReport answers through this listener; progress updates are ignored.
            EmailExpensesApi.generateReport(mContext, report, new EmailExpensesApi.OnCompleteListener() {
                @Override
                public void OnProgress(int progress) {

                }

                @Override
                public void OnComplete(int status, Bundle reportBundle) {
                    // Status 0 notifies success with the saved account name, status 1 shows the
                    // returned ErrorString when a bundle came back, and after any status the saved
                    // report parameters are cleared.
                    if(status == 0) {
                        WalnutApp.getInstance().sendAppStatsHit("ExportReport", "", 1L);
                        String accountName = sp.getString("Pref-AccountName", null);
                        String message = mContext.getString(R.string.export_report_expenses_detail_email_on_its_way)
                                + " " + accountName + " shortly. Please check your spam folder";
                        Log.d(TAG, "Export report via backup success");
                        showExportNotification(message);
                    }
                    else if(status == 1) {
                        if(reportBundle != null){
                            String errorStr = reportBundle.getString("ErrorString");
                            Log.d(TAG, "Export report via backup error");
                            showExportNotification(errorStr);
                        }
                    }

                    //Clear Export data from shared prefs
                    sp.edit().putString(mContext.getString(R.string.backup_start_date),"").apply();
                    sp.edit().putString(mContext.getString(R.string.backup_end_date),"").apply();
                    sp.edit().putString(mContext.getString(R.string.backup_tag),"").apply();
                    sp.edit().putString(mContext.getString(R.string.parent_account_uuid),"").apply();
                    sp.edit().putString(mContext.getString(R.string.merged_account_uuids),"").apply();
                }
            });
        }
    }

    /**
     * Posts a notification that opens MainActivity with its parent stack; the message serves as
     * both the short and the expanded text.
     */
    private void showExportNotification(String message){

        Intent resultIntent = new Intent(mContext, MainActivity.class);
        // A random request code with FLAG_CANCEL_CURRENT gives each notification its own
        // PendingIntent rather than replacing another's, unless the same number comes up twice.
        PendingIntent resultPendingIntent = TaskStackBuilder.create(mContext)
                .addNextIntentWithParentStack(resultIntent)
                .getPendingIntent(new Random().nextInt(), PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(mContext,
                "1008")
                .setSmallIcon(R.drawable.ic_walnut_notification_white)
                .setColor(ContextCompat.getColor(mContext, R.color.color_walnut_app_theme))
                .setContentTitle("Walnut Report")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        // Tagging with the message and a random id keeps each export notification separate instead
        // of updating the previous one.
        notificationManager.notify(message, new Random()
                .nextInt(), b.build());
    }

}
