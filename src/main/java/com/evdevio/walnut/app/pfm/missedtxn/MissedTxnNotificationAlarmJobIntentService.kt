/*
 * Runs as background work only once setup is complete, and either re-arms the app's alarms or
 * sweeps stored missed transactions to pick those worth a notification. The receiver enqueues the
 * alarm intent with jobId 33. The sweep then chains missed txns by UUID links and stores chained
 * groups and same-amount matches as txnValidStatus 2. It keeps only lone txns with no match. Of
 * those, txns over 1000 are stored as status 1 and, when the txn and the notifications preference
 * allow it, posted as a notification that opens MissedTxnInfoActivity. Every verdict is written
 * back to WalnutDatabase as soon as it is made.
 */
package com.evdevio.walnut.app.pfm.missedtxn

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.accounts.AccountsHelper
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.MissedTxn
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.components.WalnutAlarmManager
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.missedtxninfoscreen.MissedTxnInfoActivity
import com.evdevio.walnut.app.repository.TransactionRepository2
import com.evdevio.walnut.app.utility.NumberFormatUtils
import com.evdevio.walnut.app.analytics.AnalyticsConstants
import com.evdevio.walnut.app.utility.TextUtils2

/**
 * JobIntentService calls onHandleWork on a background thread, one enqueued intent at a time, so
 * the database work below stays off the main thread.
 */
class MissedTxnNotificationAlarmJobIntentService : JobIntentService() {
    override fun onHandleWork (jobIntent : Intent) {
        // Until Pref-SetupComplete is true every intent is dropped, not deferred.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("Pref-SetupComplete", false)) {
            AppLogger.debug(TAG, "onHandleWork "+jobIntent + " = "+jobIntent.getIntExtra("jobId", 0))

            // Job ids 4 and 8 both rebuild alarms, and 33 runs the missed-txn sweep. A missing
            // extra falls back to DEFAULT_JOB_ID 0, which matches no branch and does nothing.
            when(jobIntent.getIntExtra("jobId", DEFAULT_JOB_ID)) {
                4 -> { WalnutAlarmManager.setupAlarms(this) }
                8 -> { WalnutAlarmManager.setupAlarms(this) }
                33 -> {
                    val action = jobIntent.action
                    when(action) {
                        "com.walnut.app.service.MISSED_TXN_NOTIFICATION_ALARM_ACTION" -> {
                            // The whole sweep reads and writes through this one database instance.
                            val db = WalnutDatabase.getInstance(this)
                            val missedList = db.getAllMissedTxns()

                            // Chain missed txns whose base txn is the current txn of an earlier one
                            val missedGroupList = ArrayList<ArrayList<MissedTxn>>()
                            // Each txn joins the first group that already holds a txn whose
                            // currentTxnUUID equals its baseTxnUUID. Linking only looks backwards.
                            // With A (base X, current Y) listed before B (base Y), both land in
                            // one group. If B comes first, B starts its own group and A starts
                            // another.
                            for (mTxn in missedList) {
                                // The group starts empty, and an empty group after the search
                                // means no link was found; the capacity only presizes the list.
                                var group = ArrayList<MissedTxn>(100)
                                for (eachGroup in missedGroupList) {
                                    for (eachTxn in eachGroup) {
                                        if (eachTxn.currentTxnUUID == mTxn.baseTxnUUID) {
                                            group = eachGroup
                                            break
                                        }
                                    }
                                    // A matched group always holds the linking txn, so a non-empty
                                    // group ends the outer search at the first match.
                                    if(!group.isEmpty()) {
                                        break
                                    }
                                }

                                if (group.isEmpty()) {
                                    group = ArrayList<MissedTxn>()
                                    missedGroupList.add(group)
                                }

                                group.add(mTxn)
                            }

                            // Add each chain's stored base txn when it is not part of the chain yet
                            for (eachGroup in missedGroupList) {
                                // Iterating a copy lets base txns be appended to eachGroup inside
                                // the loop without a ConcurrentModificationException; txns
                                // appended here are not looked up themselves in this pass.
                                for (eachTxn in ArrayList(eachGroup)) {
                                    val mBaseTxn = db.getMissedTxn(eachTxn.baseTxnUUID)
                                    if (mBaseTxn != null) {
                                        var alreadyContains = false
                                        for (mTxn in eachGroup) {
                                            // Compared by UUID, so a base txn already in the group
                                            // is not added a second time.
                                            if (mTxn.UUID == mBaseTxn.UUID) {
                                                alreadyContains = true
                                            }
                                        }
                                        if (!alreadyContains) {
                                            eachGroup.add(mBaseTxn)
                                        }
                                    }
                                }
                            }

                            var missedGroupListWithDedupeLogic = ArrayList<MissedTxn>()
                            for(eachGroup in missedGroupList) {
                                // Groups of two or more are chains and never reach the
                                // notification list.
                                if (eachGroup.size >= 2) {
                                    // Net of the chain: type 1 amounts are subtracted and every
                                    // other type is added, so 500 of type 2 plus 500 of type 1
                                    // gives 0.
                                    var diff = 0.0
                                    for (itemMatTxn in eachGroup) {
                                        if (itemMatTxn.type == 1) {
                                            diff -= itemMatTxn.amount
                                        } else {
                                            diff += itemMatTxn.amount
                                        }
                                    }
                                    // Both branches store txnValidStatus 2 on every member, so the
                                    // outcome is the same whether the net is within 1 or not.
                                    if (Math.abs(diff) <= 1) {
                                        for (matTxn in eachGroup) {
                                            matTxn.txnValidStatus = 2
                                            db.updateMissedTxn(matTxn)
                                        }
                                    } else {
                                        for (matTxn in eachGroup) {
                                            matTxn.txnValidStatus = 2
                                            db.updateMissedTxn(matTxn)
                                        }
                                    }
                                } else {
                                    // A lone txn: it linked to no earlier txn, nothing linked to
                                    // it, and the base-txn pass added no stored base.
                                    val reverseTxn: MissedTxn = eachGroup.get(0)
                                    val mAccount =
                                        db.getAccount(reverseTxn.accountUUID, true)
                                    // When the account is not found, the txn is left out of this
                                    // run without any status update.
                                    if (mAccount != null) {
                                        var mLinkedAccounts: ArrayList<Account>
                                                = db.getLinkedAccounts(mAccount.get_id().toLong())
                                        AppLogger.info("MissedTxnNotAlarmMan","Linked Accounts size " + mLinkedAccounts.size)
                                        // When no accounts are linked, refined accounts from the
                                        // full account list are searched alongside this account
                                        // instead.
                                        if (mLinkedAccounts.size == 0) {
                                            mLinkedAccounts = AccountsHelper().getRefinedAccounts(db.getAllAccounts(), mAccount, true)
                                            AppLogger.info("MissedTxnNotAlarmMan","Accounts added by linkable accounts size " + mLinkedAccounts.size)
                                        }
                                        var sameAmountExists: Transaction? = null
                                        // Type 2 is matched against all spend types, and any other
                                        // type against the credit type.
                                        if (reverseTxn.type == 2) {
                                            sameAmountExists = db.getSameAmountTxn(
                                                Account.getAccountIds(mAccount,
                                                    mLinkedAccounts),
                                                Transaction.getAllSpendsTypes(),
                                                reverseTxn.amount,
                                                reverseTxn.baseTxnUUID,
                                                reverseTxn.currentTxnUUID
                                            )
                                        } else {
                                            sameAmountExists = db.getSameAmountTxn(
                                                Account.getAccountIds(mAccount,
                                                    mLinkedAccounts),
                                                Transaction.getCreditType(), reverseTxn.amount,
                                                reverseTxn.baseTxnUUID,
                                                reverseTxn.currentTxnUUID
                                            )
                                        }

                                        var skipToNextIteration = false
                                        // A match from getSameAmountTxn stores this txn as status
                                        // 2 and keeps it out of the notify list.
                                        if (sameAmountExists != null) {
                                            //There is a high probability due to Duplicate SMS.
                                            AppLogger.warn("MissedTxnNotAlarmMan", "Exact same amount reverse txn is present. Indication of 1 of the txn's duplicate SMS being present. Causing same amount as missed. False Positive")
                                            reverseTxn.txnValidStatus = 2
                                            db.updateMissedTxn(reverseTxn)
                                            skipToNextIteration = true
                                        }

                                        // This check runs even when the previous one matched, so a
                                        // txn can be written as status 2 twice. 86400000 ms is 24
                                        // × 60 × 60 × 1000, so the window covers the last 24 hours
                                        // before now.
                                        val existingTxnsList: List<Transaction?> = if (reverseTxn.type == 2) {
                                            TransactionRepository2.getInstance(applicationContext).getTxnsWithAmountSince(
                                                Account.getAccountIds(mAccount,
                                                    mLinkedAccounts),
                                                Transaction.getAllSpendsTypes(),
                                                System.currentTimeMillis() - 86400000L, reverseTxn.amount)
                                        } else {
                                            TransactionRepository2.getInstance(applicationContext).getTxnsWithAmountSince(
                                                Account.getAccountIds(mAccount,
                                                    mLinkedAccounts),
                                                Transaction.getCreditType(),
                                                System.currentTimeMillis() - 86400000L, reverseTxn.amount)
                                        }
                                        if (existingTxnsList.size > 0) {
                                            AppLogger.warn("MissedTxnNotAlarmMan", "Exact same amount same txn-type txn is present in last 24 hours hence marking this as false positive")
                                            reverseTxn.txnValidStatus = 2
                                            db.updateMissedTxn(reverseTxn)
                                            skipToNextIteration = true
                                        }

                                        // Only lone txns that passed both checks reach the amount
                                        // filter.
                                        if (!skipToNextIteration) {
                                            missedGroupListWithDedupeLogic.add(reverseTxn)
                                        }
                                    }
                                }
                            }
                            for (eachTxn in missedGroupListWithDedupeLogic) {
                                // Amounts up to and including 1000.0 are stored as status 2, so
                                // 1000.0 stops here while 1000.01 goes on to status 1.
                                if (eachTxn.amount <= 1000.0) {
                                    eachTxn.txnValidStatus = 2
                                    db.updateMissedTxn(eachTxn)
                                } else {
                                    // Status 1 and isNotificationShown are saved before the
                                    // showNotification and preference checks, so a txn skipped
                                    // below still stays marked as shown.
                                    eachTxn.txnValidStatus = 1
                                    eachTxn.isNotificationShown = true
                                    db.updateMissedTxn(eachTxn)

                                    if (!eachTxn.showNotification) {
                                        continue
                                    }
                                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                                        applicationContext.applicationContext
                                    )
                                    // The notifications preference counts as on when it was never
                                    // set.
                                    if (!sharedPreferences.getBoolean(
                                            getString(R.string.pref_walnut_notifications_key),
                                            true
                                        )
                                    ) {
                                        continue
                                    }
                                    val formatter = NumberFormatUtils.getNumberFormat(this@MissedTxnNotificationAlarmJobIntentService)
                                    val wdb: WalnutDatabase = WalnutDatabase.getInstance(this)
                                    val txnAccount = wdb.getAccount(eachTxn.accountUUID, true)
                                    // The intent hands MissedTxnInfoActivity the txn UUID, its
                                    // account id, the amount and the current txn UUID under the
                                    // AddAnIncome action.
                                    val mMainActIntent = Intent(this, MissedTxnInfoActivity::class.java)
                                    mMainActIntent.putExtra("uuid", eachTxn.UUID)
                                    mMainActIntent.setAction("AddAnIncome")
                                    mMainActIntent.putExtra("TxnUUID", eachTxn.UUID)
                                    mMainActIntent.putExtra("AtmAccountId", txnAccount.get_id().toLong())
                                    mMainActIntent.putExtra("Origin", "MissedTxnNotAlarmMan")
                                    mMainActIntent.putExtra("Amount", eachTxn.amount)
                                    mMainActIntent.putExtra("MissedCreditEntry", true)
                                    mMainActIntent.putExtra("MissedCreditBalanceTxnUUID", eachTxn.currentTxnUUID)
                                    mMainActIntent.putExtra("ShowMoreInfo", true)

                                    val isInfoDialogShown = sharedPreferences.getBoolean("Pref-MissedCreditTxnInfoDialogShown", false)
                                    if (!isInfoDialogShown) {
                                        mMainActIntent.putExtra("ShowMoreInfo", true)
                                    }

                                    val mainActPendingIntent: PendingIntent
                                    // Android 12 and later require each PendingIntent to declare
                                    // mutability, so FLAG_MUTABLE is added there. The fixed
                                    // request code 5019 with FLAG_UPDATE_CURRENT makes every
                                    // notification reuse one PendingIntent whose extras are
                                    // replaced by the latest txn.
                                    if (TextUtils2.isAtLeastAndroid12()) {
                                        mainActPendingIntent = TextUtils2.pendingIntentOf(this, mMainActIntent)
                                            .create(5019, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                    } else {
                                        mainActPendingIntent = TextUtils2.pendingIntentOf(this, mMainActIntent)
                                            .create(5019, PendingIntent.FLAG_UPDATE_CURRENT)
                                    }

                                    val notificationBuilder: NotificationCompat.Builder
                                    notificationBuilder = NotificationCompat.Builder(this, "1015")
                                    notificationBuilder.setContentTitle(formatter.format(eachTxn.amount)+" Credit detected in "+ txnAccount.getDisplayFullName())
                                    notificationBuilder.setContentText(resources.getString(R.string.verify_and_add_missing_transactions))
                                    notificationBuilder.setSmallIcon(R.drawable.ic_axio_logo)
                                    notificationBuilder.setAutoCancel(true)
                                    notificationBuilder.setColor(ContextCompat.getColor(this, R.color.appprimary))
                                    notificationBuilder.setContentIntent(mainActPendingIntent)
                                    // The action button reuses the content PendingIntent, so
                                    // tapping the button or the notification opens the same
                                    // screen.
                                    notificationBuilder.addAction(R.drawable.ic_axio_logo, resources.getString(R.string.add_txn_now), mainActPendingIntent)

                                    try {
                                        // The settings activity is loaded by class name. If the
                                        // class is absent, the exception is printed and the
                                        // notification is posted without a settings button.
                                        val settingsIntentClass = Class.forName(AnalyticsConstants.SETTINGS_ACTIVITY_CLASSNAME)
                                        val settingsIntent = Intent(this, settingsIntentClass)
                                        settingsIntent.action = "DetectMissedCreditTxnSettings"
                                        val settingsPendingIntent: PendingIntent
                                        settingsPendingIntent = if (TextUtils2.isAtLeastAndroid12()) {
                                            TextUtils2.pendingIntentOf(this, settingsIntent).create(5020, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                                        } else {
                                            TextUtils2.pendingIntentOf(this, settingsIntent).create(5020, PendingIntent.FLAG_UPDATE_CURRENT)
                                        }
                                        notificationBuilder.addAction(R.drawable.ic_axio_logo, resources.getString(R.string.settings), settingsPendingIntent)
                                    } catch (e: ClassNotFoundException) {
                                        e.printStackTrace()
                                    }

                                    val notificationStyle = NotificationCompat.BigTextStyle()
                                    notificationBuilder.setStyle(notificationStyle)
                                    var mNotification: Notification? = null
                                    // A NullPointerException from build is logged and that
                                    // notification is skipped, while the loop goes on.
                                    try {
                                        mNotification = notificationBuilder.build()
                                    } catch (e: NullPointerException) {
                                        AppLogger.logException(e)
                                    }

                                    if (mNotification != null) {
                                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                        // Every notification uses id 5020, so a later txn replaces
                                        // an earlier one, and after a sweep only the last
                                        // qualifying txn stays visible.
                                        notificationManager.notify(5020, mNotification)
                                    }
                                }
                            }
                        } else -> {
                        // Any other action under job 33 is only logged.
                        AppLogger.debug("MissedTxnNotAlarmMan", "UNKNOWN ALARM Action : $action");
                    }
                    }
                    // Logged for job 33 after either branch.
                    AppLogger.debug("MissedTxnNotAlarmMan", "Completed service @ " + SystemClock.elapsedRealtime());

                }
            }
        }
    }

    companion object {
        private val TAG = "MissedTxnAlarmJobSer"

        /**
         * Fallback when the intent has no jobId extra; 0 matches no branch in onHandleWork.
         */
        private val DEFAULT_JOB_ID = 0
        /**
         * JobIntentService expects every enqueue for one service class to use the same job id, so
         * 2003 is passed on each call.
         */
        fun enqueueWork(context: Context, work: Intent) {
            AppLogger.debug(TAG, "enqueueWork "+work)
            JobIntentService.enqueueWork(context, MissedTxnNotificationAlarmJobIntentService::class.java,
                2003, work);
        }
    }
}
