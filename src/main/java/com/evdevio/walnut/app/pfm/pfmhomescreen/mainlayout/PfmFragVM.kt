/*
 * Drives the personal-finance home screen: one view model holds a PfmHomeState, turns UI events
 * into state changes or one-shot PfmEffect values, and passes card-specific work to five
 * repositories and an UpswingClient. Each repository is bound in init with callbacks that copy the
 * current state with only its own slice replaced, and each is cleared again in onCleared. A local
 * BroadcastReceiver, registered in init and unregistered in onCleared, turns progress, finish and
 * update broadcasts into state or repository reloads. seen() runs permission and tip checks and
 * several database updates, each run at most until a boolean preference records that it finished.
 */
package com.evdevio.walnut.app.pfm.pfmhomescreen.mainlayout

import com.google.firebase.analytics.FirebaseAnalytics
import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.NameNotFoundException
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.text.TextUtils
import androidx.core.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.evdevio.walnut.app.base.BaseViewModel
import com.evdevio.walnut.app.repository.CardEvent
import com.evdevio.walnut.app.repository.CardRepository
import com.appsflyer.AppsFlyerLib
import androidx.lifecycle.viewModelScope
import com.evdevio.walnut.app.AllAccountsActivity
import com.evdevio.walnut.app.AllCreditCardAccountsActivity
import com.evdevio.walnut.app.ReminderViewActivity
import com.evdevio.walnut.app.SelectTxnActivity
import com.evdevio.walnut.app.SearchViewActivity
import com.evdevio.walnut.app.TagsListActivity
import com.evdevio.walnut.app.TxnListActivity
import com.evdevio.walnut.app.components.Account
import com.evdevio.walnut.app.components.CurrencyConversionApi
import com.evdevio.walnut.app.services.WalnutService
import com.evdevio.walnut.app.upswingfdui.UpswingFdDelegateEvent
import com.evdevio.walnut.app.utility.MiuiUtils
import com.evdevio.walnut.app.database.TransactionTable
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.permissions.PermissionUtils
import com.evdevio.walnut.app.pfm.R
import com.evdevio.walnut.app.pfm.reminder.addnewreminderscreen.AddNewReminderActivity
import com.evdevio.walnut.app.pfm.services.CategorizationService
import com.evdevio.walnut.app.pfm.services.GenericWorker
import com.evdevio.walnut.app.pfm.trends.TrendsActivity
import com.evdevio.walnut.app.repository.GroupRepository
import com.evdevio.walnut.app.repository.TransactionRepository2
import com.evdevio.walnut.app.sync.BackupWorker
import com.evdevio.walnut.app.upswingfdui.UpswingClient
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.repository.HomeCardEvent
import com.evdevio.walnut.app.repository.HomeCardRepository
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.repository.OffersEvent
import com.evdevio.walnut.app.repository.OffersRepository
import com.evdevio.walnut.app.repository.PromptEvent
import com.evdevio.walnut.app.repository.PromptRepository
import com.evdevio.walnut.app.repository.StatementEvent
import com.evdevio.walnut.app.repository.StatementRepository
import com.evdevio.walnut.app.utility.TextUtils2

/**
 * Screen view model built on BaseViewModel, whose setState, currentState and sendEffect are used
 * throughout; state is only changed by copying currentState(), so any handler that runs setState
 * must find a state already set by init.
 */
class PfmFragVM(
    private val appContext: Application,
    private val groupNewRepo: GroupRepository,
    private val homeCardRepository: HomeCardRepository,
    private val offersRepository: OffersRepository,
    private val statementRepository: StatementRepository,
    private val cardRepository: CardRepository,
    private val promptRepository: PromptRepository,
    private val upswingFdUiViewModel: UpswingClient
): BaseViewModel<PfmHomeState, PfmEffect, PfmEvent>(appContext) {

    private val logTag = "PfmFragVM"
    /**
     * Default shared preferences, used here as persistent one-time flags and counters; most keys
     * are read with a default that decides whether a step runs when the key was never written.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(appContext.applicationContext)
    /**
     * In-process broadcast manager; only broadcasts sent through LocalBroadcastManager inside this
     * app reach updateReceiver.
     */
    private val broadcastRegistry = LocalBroadcastManager.getInstance(appContext)

    /**
     * Database singleton used by the duplicate-link cleanup, the account type update and the bank
     * account merge in seen().
     */
    private val walnutDatabase = WalnutDatabase.getInstance(appContext)

    /**
     * Start and end of the current month, computed once when the view model is built; they feed
     * the date extras of the tags and transactions screens and keep that month's bounds for the
     * view model's lifetime.
     */
    val fromDate = Calendar.getInstance().apply { TextUtils2.setToMonthStart(this) }
    val toDate = Calendar.getInstance().apply { TextUtils2.setToMonthEnd(this) }

    /**
     * Maps each handled broadcast action to a state change, an effect or a repository reload;
     * actions registered in init but not matched by any branch fall through with no effect.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AppLogger.info(logTag, ">>> onReceive called ${intent.action}")
            if ("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS" == intent.action) {
                // TxnCnt defaults to 0 when missing, so the message effect is sent only when the
                // sender reports at least one transaction.
                if(intent.getIntExtra("TxnCnt", 0) > 0) {
                    sendEffect(PfmEffect.ShowMessageEffect("Statement"))
                }
            } else if ("walnut.app.WALNUT_PROGRESS" == intent.action) {
                val str = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING")
                // The extra is expected as "done/total", for example "12/40", giving progress 12
                // and max 40 with the label text followed by "12/40"; a null extra or any other
                // number of slash-separated parts leaves state unchanged, and Integer.valueOf
                // throws if a part is not an integer.
                val values = str?.split("/")
                if (values != null && values.size == 2) {
                    val progress = Integer.valueOf(values[0])
                    val max = Integer.valueOf(values[1])
                    setState(currentState().copy(progressData = ProgressState(
                        appContext.getString(R.string.analyse) + " " + str,
                        progress,
                        max)
                    ))
                }
            } else if ("walnut.app.WALNUT_FINISH" == intent.action) {
                // Finishing clears the progress bar first, then asks the view to clear the three
                // keyed statement groups.
                setState(currentState().copy(progressData = null))
                val extraKeys = arrayOf("Transaction", "Statement", "Account")
                sendEffect(PfmEffect.ClearStatements(extraKeys))
            } else if ("walnut.app.WALNUT_UPDATE" == intent.action) {
                // A general update reloads home cards, offers and statements; card, prompt and
                // upswing data are not reloaded by this action.
                homeCardRepository.onEvent(HomeCardEvent.UpdateHomeCards)
                offersRepository.onEvent(OffersEvent.GetOffers)
                statementRepository.onEvent(StatementEvent.GetStatements)
            } else if ("walnut.app.WALNUT_BUSY" == intent.action) {
                val current = intent.getFloatExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_CURRENT", 0F)
                val total = intent.getFloatExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL", 0F)
                val txnCountTotal = intent.getLongExtra("walnut.app.WALNUT_PROGRESS_CATEGORIZE_TOTAL_UNCATEGORIZED", 0L)
                // Guards the bar maximum against zero: a missing or 0 total becomes 1, so current
                // 0 over total 0 shows as 0 of 1; both floats are truncated by toInt, so 2.9 of
                // 5.0 shows as 2 of 5.
                val maxprogress = if (total == 0F) 1F else total
                // The count is shown only when positive, e.g. 37 gives "Categorising your 37
                // spends"; 0 or a missing extra gives the plain text.
                val str = if (txnCountTotal > 0L) "Categorising your $txnCountTotal spends" else "Categorising your spends"
                setState(currentState().copy(progressData = ProgressState(str, current.toInt(), maxprogress.toInt())))
            } else if ("walnut.app.WALNUT_READY" == intent.action) {
                setState(currentState().copy(progressData = null))
            } else if ("walnut.app.WALNUT_BILL_UPDATE" == intent.action) {
                sendEffect(PfmEffect.ShowMessageEffect("Statement"))
            } else if ("walnut.app.WALNUT_FIND_STORE_FEATURE_UPDATE" == intent.action) {
                // The flag only ever turns the find-store entry on here; a false preference leaves
                // the current value as it is.
                val findStoreFeatureEnabled = prefs.getBoolean("Pref-FindStoreFeatureEnabled", false)
                if (findStoreFeatureEnabled) {
                    setState(currentState().copy(showFindStore = true))
                }
            }
        }
    }

    init {
        // Must run before the bind calls below, because every bind callback builds the next state
        // with currentState().copy.
        setState(PfmHomeState())

        val updateFilter = IntentFilter().apply {
            addAction("walnut.app.WALNUT_UPDATE_PAYMENT_TRANSACTIONS")
            addAction("walnut.app.WALNUT_PROGRESS")
            addAction("walnut.app.WALNUT_UPDATE")

            addAction("walnut.app.WALNUT_FINISH")
            addAction("walnut.app.WALNUT_BUSY")
            addAction("walnut.app.WALNUT_READY")
            addAction("walnut.app.WALNUT_BILL_UPDATE")
            addAction("walnut.app.REQUEST_FOR_READ_SMS_PERM")
            addAction("walnut.app.WALNUT_FIND_STORE_FEATURE_UPDATE")
            addAction("walnut.app.WALNUT_FIND_VACCINE_FEATURE_UPDATE")
        }
        // Registration lives as long as the view model and is paired with unregisterReceiver in
        // onCleared.
        broadcastRegistry.registerReceiver(updateReceiver, updateFilter)

        // Each repository gets the view model scope plus two callbacks: new repository state is
        // merged into its own field of PfmHomeState, and repository effects are forwarded
        // unchanged to the view.
        homeCardRepository.bind(viewModelScope, { homeCardState -> setState(currentState().copy(homeCardState = homeCardState)) }, { homeCardEffect -> sendEffect(homeCardEffect) })
        offersRepository.bind(viewModelScope, { offersState -> setState(currentState().copy(offersState = offersState)) }, { offersEffect -> sendEffect(offersEffect) })
        statementRepository.bind(viewModelScope, { statementState -> setState(currentState().copy(statementState = statementState)) }, { statementEffect -> sendEffect(statementEffect) })
        cardRepository.bind(viewModelScope, { cardState -> setState(currentState().copy(cardState = cardState)) }, { cardEffect -> sendEffect(cardEffect) })
        promptRepository.bind(viewModelScope, { promptState -> setState(currentState().copy(promptState = promptState)) }, { promptEffect -> sendEffect(promptEffect) })

        // Set before bind so the client already has the active-FD check enabled when it starts
        // working in the view model scope; its effects go to an UpswingFdEffectHandler that holds
        // this view model.
        upswingFdUiViewModel.checkActiveFdAccount = true
        upswingFdUiViewModel.bind(viewModelScope, { upswingState -> setState(currentState().copy(upswingState = upswingState)) }, UpswingFdEffectHandler(this))
    }

    /**
     * Undoes init: unregisters the receiver and clears each bound repository; the upswing client
     * is not cleared here.
     */
    override fun onCleared() {
        super.onCleared()
        AppLogger.info(logTag, "onCleared called")
        broadcastRegistry.unregisterReceiver(updateReceiver)
        homeCardRepository.clear()
        offersRepository.clear()
        statementRepository.clear()
        cardRepository.clear()
        promptRepository.clear()
    }

    /**
     * Single entry point from the view; simple navigation events become StartActivityEffect
     * intents with fixed request codes, card clicks are forwarded to the owning repository, and
     * unmatched events fall into the empty else branch.
     */
    fun onEvent(viewEvent: PfmEvent) {
        when(viewEvent) {
            PfmEvent.PostProcessing -> {
                // Post-processing runs the checks and one-time updates in seen().
                seen()
            }
            PfmEvent.UpdateLaunchState -> {
                // Before setup is complete all loading flags are turned off so the home screen
                // shows no loading placeholders; the checks below run only after setup.
                val setupComplete = prefs.getBoolean("Pref-SetupComplete", false)
                if (!setupComplete) {
                    setState(currentState().copy(
                        loadingStateHomeCards = false,
                        loadingStateOffers = false,
                        loadingStateStatements = false,
                        loadingStateCards = false,
                        loadingStateMainLayout = false,
                    ))
                } else {
                    setState(currentState().copy(loadingStateMainLayout = true))
                    // The permission card shows when either foreground or background location is
                    // still needed and the user has not already been marked as denied; the else
                    // branch explicitly hides it so a stale true is cleared.
                    val showLocationPermCard = (PermissionUtils.isLocationPermissionRequired(appContext)
                            || PermissionUtils.isBackgroundLocationPermissionRequired(appContext))
                            && !prefs.getBoolean("Pref-NoLocPermDenied", false)
                    if (showLocationPermCard)
                        setState(currentState().copy(showLocationPermCard = true))
                    else
                        setState(currentState().copy(showLocationPermCard = false))
                    // Compares the default SMS app package reported by Telephony with one fixed
                    // package name; the auto-start dialog logic below applies only when they
                    // match.
                    if (TextUtils.equals("org.thoughtcrime.securesms", Telephony.Sms.getDefaultSmsPackage(appContext))) {
                        // This flag is written once and not read again in this file.
                        if(!prefs.getBoolean("SecureMessagingDefaultSmsAppDeviceInfoReported", false)) {
                            TextUtils2.putPref(prefs, "SecureMessagingDefaultSmsAppDeviceInfoReported", true)
                        }
                        // Both values come from MiuiUtils; the dialog is considered when either
                        // one is non-empty.
                        val manufacturer = MiuiUtils.getMiuiVersion()
                        val version = MiuiUtils.getMiuiVersionCode()
                        if (TextUtils2.isNotEmpty(manufacturer) || TextUtils2.isNotEmpty(version)) {
                            // Both branches show the same titled dialog with different messages
                            // and then set SecureMessagingAutoStartDialogShown, so at most one
                            // dialog is ever shown per install; the first branch is chosen when
                            // IsSecureMessagingAppOnFirstLaunch was recorded as true.
                            if (prefs.getBoolean("IsSecureMessagingAppOnFirstLaunch", false)
                                && !prefs.getBoolean("SecureMessagingAutoStartDialogShown", false)) {
                                AppLogger.warn(logTag, "Showing Secure Messaging dialog because default app on launch")
                                prefs.edit().putBoolean("SecureMessagingAutoStartDialogShown", true).apply()
                                val title = appContext.getString(R.string.secure_messaging_auto_start_dialog_title)
                                val message = appContext.getString(R.string.secure_messaging_auto_start_dialog_message_on_launch)
                                sendEffect(PfmEffect.ShowDialogEffect(title, message))
                                // Writing tip_xiaomiAutoStart here also keeps the auto-start
                                // banner at the end of this branch from showing after the dialog.
                                TextUtils2.putPref(prefs, "tip_xiaomiAutoStart", true)
                            } else if(!prefs.getBoolean("SecureMessagingAutoStartDialogShown", false)) {
                                AppLogger.warn(logTag, "Showing Secure Messaging dialog because of Xiaomi")
                                prefs.edit().putBoolean("SecureMessagingAutoStartDialogShown", true).apply()
                                val title = appContext.getString(R.string.secure_messaging_auto_start_dialog_title)
                                val message = appContext.getString(R.string.secure_messaging_auto_start_dialog_message)
                                sendEffect(PfmEffect.ShowDialogEffect(title, message))
                                TextUtils2.putPref(prefs, "tip_xiaomiAutoStart", true)
                            }
                        }
                    }
                    // The auto-start banner shows only while the tip flag is unset and MiuiUtils
                    // reports a version string; dismissing or acting on it later sets the flag.
                    val showTipsOnXiaomiAutoStart = prefs.getBoolean("tip_xiaomiAutoStart", false)
                    if(!showTipsOnXiaomiAutoStart && TextUtils2.isNotEmpty(MiuiUtils.getMiuiVersion())) {
                        setState(currentState().copy(showXiaomiAutoStartAppMessage = true))
                    }
                }
            }
            PfmEvent.OnLaunch -> {
                // The SMS permission check is sent only once: the flag is written before the
                // effect, so later launches skip it even if the user never completes the check.
                if(MiuiUtils.isMiui8()) {
                    val isMiUi8ServiceSmsPermGiven = prefs
                        .getBoolean("Pref-XiaomiMiui8ServiceSmsPerm", false)
                    if(!isMiUi8ServiceSmsPermGiven) {
                        TextUtils2.putPref(prefs, "Pref-XiaomiMiui8ServiceSmsPerm", true)
                        sendEffect(PfmEffect.CheckSmsPermission)
                    }
                }
                // Queued SMS sending runs on the IO dispatcher so the launch handler does not
                // block the main thread.
                viewModelScope.launch(Dispatchers.IO) {
                    AppUtils.sendQueuedSms(appContext)
                }
                // Requests conversion rates with the "TOP20" key and no callback.
                CurrencyConversionApi.getConversionRate(appContext, "TOP20", null)
                // Starts WalnutService before the categorisation and link services below.
                WalnutService.start(appContext)
                val intentService = Intent(appContext, CategorizationService::class.java)
                intentService.action = "com.walnut.app.service.CATEGORIZE"
                // startService can throw IllegalStateException on newer Android versions when the
                // app is not allowed to start background services; the failure is only printed so
                // the rest of launch continues.
                try { appContext.startService(intentService) } catch (e: IllegalStateException) { e.printStackTrace() }

                // Defaults to true, so credit categorisation starts only when the preference has
                // been explicitly stored as false.
                val processCreditSms = prefs.getBoolean("Pref-ProcessCreditSmsOnUpgradeLaunch", true)
                if(!processCreditSms) {
                    CategorizationService.startCreditCategorization(appContext)
                }
                // Defaults to false, so the debit/credit link action is sent to WalnutService on
                // every launch until the preference is stored as true.
                val processDebitCreditLink = prefs.getBoolean("Pref-ProcessDebitCreditLinkOnUpgradeLaunch", false)
                if (!processDebitCreditLink) {
                    val walnutIntentService = Intent(appContext, WalnutService::class.java)
                    walnutIntentService.action = "walnut.service.HandleDebitCreditLink"
                    try { appContext.startService(walnutIntentService) } catch (e: IllegalStateException) { e.printStackTrace() }
                }
                // Scheduling of the backup worker is delegated to BackupWorker.BackupScheduler on
                // every launch.
                BackupWorker.BackupScheduler.setBackupDataPeriodically(appContext)

                // No battery, charging, idle, storage or network requirement, so the worker is
                // eligible whenever WorkManager schedules it.
                val constraints: Constraints =
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(false)
                        .setRequiresCharging(false)
                        .setRequiresDeviceIdle(false)
                        .setRequiresStorageNotLow(false)
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build()
                // Repeats every hour with a one-hour flex window, so the run may happen at any
                // point within each hourly period.
                val analyticsWorker = PeriodicWorkRequest.Builder(
                    GenericWorker::class.java, 1, TimeUnit.HOURS, 1, TimeUnit.HOURS)
                    .setConstraints(constraints).build()
                // REPLACE makes every launch cancel and re-enqueue the unique
                // "reportAnalyticsEvents" work, restarting its hourly period from this launch.
                WorkManager.getInstance(appContext).enqueueUniquePeriodicWork("reportAnalyticsEvents",
                    ExistingPeriodicWorkPolicy.REPLACE, analyticsWorker)
            }
            PfmEvent.OnRemindersClick -> {
                val reminderIntent = Intent(appContext, ReminderViewActivity::class.java)
                // Request codes let the fragment tell which screen returned; only 4479 is handled
                // in OnActivityResult here.
                sendEffect(PfmEffect.StartActivityEffect(reminderIntent, 4476))
            }
            PfmEvent.OnAddReminderClick -> {
                val reminderIntent = Intent(appContext, AddNewReminderActivity::class.java)
                reminderIntent.putExtra("Origin", logTag)
                sendEffect(PfmEffect.StartActivityEffect(reminderIntent, 4446))
            }
            PfmEvent.OnAllAccountsClick -> {
                // The "ExcludeCreditCard" argument goes to AllAccountsActivity.launchIntent; this
                // and the credit card list share request code 4527.
                val accountsIntent = AllAccountsActivity.launchIntent(appContext, "ExcludeCreditCard")
                sendEffect(PfmEffect.StartActivityEffect(accountsIntent, 4527))
            }
            PfmEvent.OnAllCreditCardsClick -> {
                val cardsIntent = Intent(appContext, AllCreditCardAccountsActivity::class.java)
                sendEffect(PfmEffect.StartActivityEffect(cardsIntent, 4527))
            }
            PfmEvent.OnTagsClick -> {
                val tagsIntent = Intent(appContext, TagsListActivity::class.java)
                // Passes the current month bounds from fromDate and toDate as millisecond
                // timestamps.
                tagsIntent.putExtra("StartPoint", fromDate.timeInMillis)
                tagsIntent.putExtra("EndPoint", toDate.timeInMillis)
                // setFlags returns the same intent, so launchIntent is tagsIntent with SINGLE_TOP
                // and CLEAR_TOP, reusing an existing tags screen instead of stacking a new one.
                val launchIntent = tagsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                sendEffect(PfmEffect.StartActivityEffect(launchIntent, 4531))
            }
            PfmEvent.OnTopPanelClick -> {
                // Logs an AppsFlyer event before opening trends; the null map sends no event
                // values.
                AppsFlyerLib.getInstance().logEvent(appContext, "TopPanelClicked", null)
                val trendsIntent = Intent(appContext, TrendsActivity::class.java)
                sendEffect(PfmEffect.StartActivityEffect(trendsIntent, 4557))
            }
            PfmEvent.OnAllTransactionsClick -> {
                // Opens the list from the start of the current month, with -1 for the first and
                // third arguments and the short English month name such as "Mar" as the last one.
                val txnListIntent = TxnListActivity.launchIntent(appContext, -1, fromDate.timeInMillis, -1L,
                    appContext.getString(R.string.all_transactions),
                    Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH))
                // Opens on tab position 1 rather than the default tab.
                txnListIntent.putExtra("DefaultTabPosition", 1)
                sendEffect(PfmEffect.StartActivityEffect(txnListIntent, 4448))
            }
            PfmEvent.OnFeatureCardClick -> {
                try {
                    // Loads the screen class by name; if the class is not present the
                    // ClassNotFoundException is swallowed and nothing opens.
                    val activityClass = Class.forName("com.evdevio.walnut.app.SearchViewActivity")
                    val activityIntent = Intent(appContext, activityClass)
                    sendEffect(PfmEffect.StartActivityEffect(activityIntent, 4497))
                } catch (e: ClassNotFoundException) {
                }
            }
            is PfmEvent.OnSelectTxnToLink -> {
                val selectIntent = Intent(appContext, SelectTxnActivity::class.java)
                selectIntent.action = "SelectTxnToLink"
                val statement = viewEvent.statement
                selectIntent.putExtra("AccountName", statement.accountName)
                // The search window is a fixed 7776000000 ms on each side of the due date: for a
                // due time T the extras are T - 7776000000 and T + 7776000000.
                selectIntent.putExtra("StartPoint", statement.dueDate.time - 7776000000L)
                selectIntent.putExtra("EndPoint", statement.dueDate.time + 7776000000L)
                // Statement type 17 restricts the picker to credit transactions.
                if (statement.stmtType == 17) {
                    selectIntent.putExtra("ShowOnlyCredits", true)
                }
                // The request code tells the result handler which link flow ran: 4451 when
                // linkPayment is true, 4604 otherwise.
                val requestCode = if (viewEvent.linkPayment) 4451 else 4604
                sendEffect(PfmEffect.StartActivityEffect(selectIntent, requestCode))
            }
            is PfmEvent.OnLocationPermissionResult -> {
                // Result codes -2, -1 and 0 are handled; any other value writes nothing.
                when (viewEvent.result) {
                    -2 -> {
                        // -2 stores NEVER_SHOW_AGAIN while -1 stores NO; both report the user
                        // property as NO.
                        TextUtils2.putPref(prefs, "Pref-LocationPermGiven", "NEVER_SHOW_AGAIN")
                        FirebaseAnalytics.getInstance(appContext).setUserProperty("LocationPermission", "NO")
                    }
                    -1 -> {
                        TextUtils2.putPref(prefs, "Pref-LocationPermGiven", "NO")
                        FirebaseAnalytics.getInstance(appContext).setUserProperty("LocationPermission", "NO")
                    }
                    0 -> {
                        // On a grant the denied flag is also set to true, which keeps the
                        // permission card hidden on later UpdateLaunchState and seen() runs even
                        // if permission is later needed again.
                        TextUtils2.putPref(prefs, "Pref-NoLocPermDenied", true)
                        setState(currentState().copy(showLocationPermCard = false))
                        TextUtils2.putPref(prefs, "Pref-LocationPermGiven", "YES")
                        FirebaseAnalytics.getInstance(appContext).setUserProperty("LocationPermission", "YES")
                    }
                }
            }
            PfmEvent.OnLocationPermUpgradeShown -> {
                // Records that the upgrade permission flow was shown, so seen() stops sending
                // CheckLocationPermission2.
                TextUtils2.putPref(prefs, "Pref-LocationPermForPtoQUpgraded", true)
            }
            is PfmEvent.OnLocationPermDenied -> {
                // A denial hides the card for good and then offers a shortcut to settings through
                // a prompt.
                TextUtils2.putPref(prefs, "Pref-NoLocPermDenied", true)
                setState(currentState().copy(showLocationPermCard = false))
                val message = appContext.getString(R.string.location_from_settings)
                val actionLabel = appContext.getString(R.string.settings)
                // Opens this app's details page when some activity resolves it, otherwise the
                // general settings screen; if neither resolves, tapping the action does nothing.
                val openSettings = {
                    val settingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    settingsIntent.data = Uri.fromParts("package", appContext.packageName, null)
                    if (appContext.packageManager.resolveActivity(settingsIntent, 0) != null) {
                        sendEffect(PfmEffect.StartActivityEffect(settingsIntent))
                    } else {
                        val fallbackIntent = Intent("android.settings.SETTINGS")
                        if (appContext.packageManager.resolveActivity(fallbackIntent, 0) != null) {
                            sendEffect(PfmEffect.StartActivityEffect(fallbackIntent))
                        }
                    }
                }
                // The prompt is shown in the coroutine scope supplied by the event, with the
                // lambda run when its action is tapped.
                sendEffect(PfmEffect.ShowLocationSettingsPrompt(viewEvent.coroutineScope, viewEvent.promptInfo,
                    message, actionLabel, openSettings))
            }
            is PfmEvent.OnActivityResult -> {
                // 4479 is the request code used by OnCompleteSmsPermission, so this handles return
                // from the vendor SMS permission screen with a full rescan.
                if (viewEvent.requestCode == 4479) {
                    WalnutService.rescan(appContext, -1L, true)
                    // showMiUiHomeCard is read before the state below clears it, so the service
                    // restart happens only when the card was visible.
                    if (currentState().showMiUiHomeCard) {
                        WalnutService.start(appContext)
                    }
                    setState(currentState().copy(showMiUiHomeCard = false))
                    sendEffect(PfmEffect.OpenInAppBrowser(null))
                }
            }
            is PfmEvent.OnCompleteSmsPermission -> {
                // A null intent means MiuiUtils found no permission screen to open; the toast and
                // fallback below run instead.
                val intent2: Intent? = MiuiUtils.getServiceSmsPermissionIntent(appContext)
                if (intent2 != null) {
                    sendEffect(PfmEffect.StartActivityEffect(intent2, 4479))
                } else {
                    val smsPermToastMsg = R.string.sms_perm_toast_msg
                    sendEffect(PfmEffect.ShowSmsFailedToast(smsPermToastMsg))
                    // With showUi the home card is hidden and the service started; without it the
                    // toast text is also passed to the in-app browser effect.
                    if(viewEvent.showUi) {
                        setState(currentState().copy(showMiUiHomeCard = false))
                        WalnutService.start(appContext)
                    } else {
                        val getPermissionMessage: String =
                            appContext.getString(smsPermToastMsg)
                        sendEffect(PfmEffect.OpenInAppBrowser(getPermissionMessage))
                    }
                }
                // Independent of which path ran above: the UI path stops the home card from
                // reappearing, the other path marks the one-time SMS check as done.
                if(viewEvent.showUi) {
                    TextUtils2.putPref(prefs, "Pref-ShowMiUiHomeCard", false)
                } else {
                    TextUtils2.putPref(prefs, "Pref-XiaomiMiui8ServiceSmsPerm", true)
                }
            }
            PfmEvent.OnCloseMiUiHomeCard -> {
                // Persists the dismissal so seen() does not show the card again, then hides it
                // now.
                TextUtils2.putPref(prefs, "Pref-ShowMiUiHomeCard", false)
                setState(currentState().copy(showMiUiHomeCard = false))
            }
            PfmEvent.OnLaunchedAutostartPage -> {
                // Restarts the service after the user returns from the auto-start page.
                WalnutService.start(appContext)
            }
            PfmEvent.ShowAutoStartInfoMsg -> {
                // Picks a target by MiuiUtils version: with a version, a vendor permission editor
                // intent is built; without one, this app's details settings page is used; either
                // becomes null when nothing resolves it.
                val intent: Intent? = if (TextUtils2.isNotEmpty(MiuiUtils.getMiuiVersion())) {
                    val i = Intent("miui.intent.action.APP_PERM_EDITOR")
                    val manufacturer: String? = MiuiUtils.getMiuiVersion()
                    // "V5" uses a different settings component and the package uid extra; V6 to V9
                    // and any other version use the same auto-start activity with the package name
                    // extra.
                    if (TextUtils.equals(manufacturer, "V5")) {
                        var pInfo: PackageInfo? = null
                        try {
                            pInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
                        } catch (e: NameNotFoundException) {
                            e.printStackTrace()
                        }
                        i.setClassName("com.android.settings", "com.miui.securitycenter.permission.AppPermissionsEditor")
                        i.putExtra("extra_package_uid", pInfo!!.applicationInfo.uid)
                    } else if (TextUtils.equals(manufacturer, "V6") ||
                        TextUtils.equals(manufacturer, "V7") ||
                        TextUtils.equals(manufacturer, "V8") ||
                        TextUtils.equals(manufacturer, "V9")) {
                        i.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                        i.putExtra("extra_pkgname", appContext.packageName)
                    } else {
                        i.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                        i.putExtra("extra_pkgname", appContext.packageName)
                    }
                    // Only a resolvable intent is kept, so a missing vendor screen yields null
                    // instead of a failing launch.
                    if(MiuiUtils.isIntentResolvable(appContext, i)) i else null
                } else {
                    val localIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    localIntent.data = Uri.parse("package:" + appContext.packageName)
                    if(MiuiUtils.isIntentResolvable(appContext, localIntent)) localIntent else null
                }
                if (intent != null) {
                    sendEffect(PfmEffect.StartActivityEffect(intent))
                }
                // The tip is marked as shown and hidden even when no intent could be launched.
                TextUtils2.putPref(prefs, "tip_xiaomiAutoStart", true)
                setState(currentState().copy(showXiaomiAutoStartAppMessage = false))
            }
            PfmEvent.OnDismissXiaomiAutoStartInfoMsg -> {
                TextUtils2.putPref(prefs, "tip_xiaomiAutoStart", true)
                setState(currentState().copy(showXiaomiAutoStartAppMessage = false))
            }
            PfmEvent.OnCloseMIUIAppPerm -> {
                // Records that the app permission dialog should not be shown again; no state
                // changes here.
                TextUtils2.putPref(prefs, "Pref-MIUIInternetPermissionDialogShow", false)
            }
            PfmEvent.OnAllowMIUIAppPerm -> {
                // The intent comes from MiuiUtils; a null result opens nothing.
                val intent = MiuiUtils.getAppPermissionIntent(appContext)
                if (intent != null) {
                    sendEffect(PfmEffect.StartActivityEffect(intent))
                }
            }
            PfmEvent.OnFindStoreClick -> {
                try {
                    val activityClass = Class.forName(null)
                    val activityIntent = Intent(appContext, activityClass)
                    sendEffect(PfmEffect.StartActivityEffect(activityIntent))
                } catch (e: Exception) {
                    // Any failure to resolve or build the find-store screen is logged and nothing
                    // is launched.
                    AppLogger.error(logTag, "FindAStoreCardClicked", e)
                }
            }
            is PfmEvent.OnClickListLayoutEditIds -> {
            }
            PfmEvent.OnLocationPermTileClick -> {
                // The permission request effect is sent only when PermissionUtils says a request
                // is due.
                if(PermissionUtils.shouldRequestLocationPermission(appContext))
                    sendEffect(PfmEffect.CheckLocationPermission)
            }
            is PfmEvent.OnHomeCardClick -> {
                // Card clicks carry a repository-specific event that is forwarded unchanged; the
                // resulting state and effects come back through the callbacks bound in init.
                homeCardRepository.onEvent(viewEvent.homeCardEvent)
            }
            is PfmEvent.OnOffersCardClick -> {
                offersRepository.onEvent(viewEvent.offersEvent)
            }
            is PfmEvent.OnStatementCardClick -> {
                statementRepository.onEvent(viewEvent.statementEvent)
            }
            is PfmEvent.OnDebitCreditCardClick -> {
                cardRepository.onEvent(viewEvent.cardEvent)
            }
            is PfmEvent.OnPromptCardClick -> {
                promptRepository.onEvent(viewEvent.promptEvent)
            }
            PfmEvent.OnClickSearchView -> {
                val intent2 = Intent(appContext, SearchViewActivity::class.java)
                // Shares request code 4497 with the feature card, which opens the same screen by
                // class name.
                sendEffect(PfmEffect.StartActivityEffect(intent2, 4497))
            }
            is PfmEvent.OnRefresh -> {
                // A refresh with refresh false does nothing; otherwise the upswing client and all
                // five repositories reload.
                if (viewEvent.refresh) {
                    upswingFdUiViewModel.handleEvent(UpswingFdDelegateEvent.Reload)
                    homeCardRepository.onEvent(HomeCardEvent.Reload)
                    offersRepository.onEvent(OffersEvent.Reload)
                    statementRepository.onEvent(StatementEvent.Reload)
                    cardRepository.onEvent(CardEvent.Reload)
                    promptRepository.onEvent(PromptEvent.Reload)
                }
            }
            is PfmEvent.UpswingEvent -> upswingFdUiViewModel.handleEvent(viewEvent.upswingEvent)
            else -> {}
        }
    }

    /**
     * Runs permission and tip checks, then several data updates; each update is gated by a
     * preference and writes it only after its work, so an update that does not finish runs again
     * on a later call. The first three updates run on the IO dispatcher, while the bank account
     * merge at the end runs on the caller's thread.
     */
    fun seen() {

        // Battery optimisation tip for OnePlus devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The battery effect needs API 23 or later, the show flag set, no earlier cancel and a
            // manufacturer string containing the checked text, in that order.
            if (prefs.getBoolean("Pref-ShowBatteryOptimizeCard", false)) {
                if (!prefs.getBoolean("Pref-BatteryOptimizeCardCancelled", false)) {
                    if (Build.MANUFACTURER.lowercase(Locale.getDefault()).contains("oneplus")) {
                        sendEffect(PfmEffect.BatteryOptimization)
                    }
                }
            }
        }

        // Reference home screen card
        val refHomeCardMonth = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)
        val prevMOnth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
            .getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US)
        // The card flag is set when no month is stored, when the stored month equals the current
        // one, or when it equals the previous one; e.g. in "Mar" a stored "Feb" or "Mar" sets it
        // and stores "Mar", while a stored "Jan" changes nothing. Names use Locale.US so
        // comparisons do not depend on device language.
        if (prefs.contains("Pref-ReferenceHomeCardMonth")) {
            if (prefs.getString("Pref-ReferenceHomeCardMonth", "") != refHomeCardMonth) {
                if(prefs.getString("Pref-ReferenceHomeCardMonth", "") == prevMOnth) {
                    TextUtils2.putPref(
                        prefs,
                        "Pref-ShowReferenceHomeCard",
                        true
                    )
                    TextUtils2.putPref(
                        prefs,
                        "Pref-ReferenceHomeCardMonth",
                        refHomeCardMonth
                    )
                }
            } else {
                TextUtils2.putPref(prefs, "Pref-ShowReferenceHomeCard", true)
                TextUtils2.putPref(prefs, "Pref-ReferenceHomeCardMonth", refHomeCardMonth)
            }
        } else {
            TextUtils2.putPref(prefs, "Pref-ShowReferenceHomeCard", true)
            TextUtils2.putPref(prefs, "Pref-ReferenceHomeCardMonth", refHomeCardMonth)
        }
        // Fine location already granted but PermissionUtils still reporting it required triggers
        // the second permission check, until OnLocationPermUpgradeShown sets the upgraded flag.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && PermissionUtils.isLocationPermissionRequired(appContext)) {
            val locPermission = prefs.getBoolean("Pref-LocationPermForPtoQUpgraded", false)
            if(!locPermission) {
                sendEffect(PfmEffect.CheckLocationPermission2)
            }
        }
        if (PermissionUtils.isLocationPermissionRequired(appContext)) {
            // Defaults to true, so the first time location is required the denied flag is reset to
            // false and this reset is then switched off for good.
            val show_for_p_to_q_upgrades = prefs.getBoolean("Pref-Show_for_P_to_Q_Upgrades", true)
            if (show_for_p_to_q_upgrades) {
                TextUtils2.putPref(
                    prefs,
                    "Pref-NoLocPermDenied",
                    false
                )
                TextUtils2.putPref(prefs, "Pref-Show_for_P_to_Q_Upgrades", false)
            }
        }
        // Runs after the reset above, so a fresh reset shows the card on this same call.
        if (PermissionUtils.isLocationPermissionRequired(appContext) ||
            PermissionUtils.isBackgroundLocationPermissionRequired(appContext)) {
            val noLocPermDenied = prefs.getBoolean("Pref-NoLocPermDenied", false)
            if (!noLocPermDenied) {
                setState(currentState().copy(showLocationPermCard = true))
            }
        }

        // The count stops changing at 6; below that it advances only when
        // AppUtils.shouldCountHomeLaunch allows it.
        val launchCount = prefs.getInt("Pref-HomeLayoutLaunchCount", 0)
        if (launchCount < 6) {
            /* home screen layout launch counting*/
            if (AppUtils.shouldCountHomeLaunch(appContext)) {
                // Writes are skipped when the next value would be 2, 4 or 5: from 0 the count
                // becomes 1, but from 1 the next value is 2, so this block alone keeps it at 1;
                // from 3 it would become 4 and also be skipped.
                if (launchCount + 1 != 2 && launchCount + 1 != 4 && launchCount + 1 != 5) {
                    TextUtils2.putPref(
                        prefs,
                        "Pref-HomeLayoutLaunchCount",
                        launchCount + 1
                    )
                }
            }
        }

        if (MiuiUtils.isMiui8()) {
            /* show "allow xiaomi sms permission" card */
            val showMiUiPerm = prefs
                .getBoolean("Pref-ShowMiUiHomeCard", false)
            // The card is only turned on here; hiding it is left to the close, result and SMS
            // permission handlers.
            if (showMiUiPerm) {
                setState(currentState().copy(showMiUiHomeCard = true))
            }
        }

         // Same flag read as the find-store broadcast; it only turns the entry on.
         val findStoreFeatureEnabled = prefs
            .getBoolean("Pref-FindStoreFeatureEnabled", false)
        if (findStoreFeatureEnabled) {
            setState(currentState().copy(showFindStore = true))
        }

        // Marked as shown on every call without any dialog being shown here.
        TextUtils2.putPref(prefs, "Pref-CreditIntroDialogShown", true)

        // Defaults to true, so this transaction time update runs on each call until the coroutine
        // reaches its end and stores false.
        val updatePaytmTransactionsFirstTime = prefs.getBoolean(
            "Pref-UpdatePaytmTransactionsV3", true)
        if(updatePaytmTransactionsFirstTime) {
            viewModelScope.launch(Dispatchers.IO) {
                AppLogger.debug(logTag, "Inside Update Paytm txns coroutine")

                val database = TransactionRepository2.getInstance(appContext).database
                val accountTable = database.accountTable
                AppLogger.debug("AccountTable", "getPaytmAccountIds")
                // Selects ids of accounts whose name matches the prefix in the selection args and
                // whose type is 2 or 17; the pattern is bound as an argument, not spliced into the
                // SQL.
                val cursor = accountTable.db.query(
                    "walnutAccounts",
                    arrayOf("_id"),
                    "name LIKE ? AND type IN(2, 17)",
                    arrayOf("paytm%"),
                    null,
                    null,
                    null
                )
                // Stays null when no account matches, which skips the whole transaction pass below
                // but still clears the flag.
                var accountIds: IntArray? = null
                if (cursor != null && cursor.count > 0) {
                    AppLogger.debug("AccountTable", "found " + cursor.count + " paytm accounts")
                    // Array sized to the row count and filled in cursor order, one id per row.
                    val ids = IntArray(cursor.count)
                    cursor.moveToFirst()
                    var index = 0
                    while (!cursor.isAfterLast) {
                        ids[index] = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                        index++
                        cursor.moveToNext()
                    }
                    accountIds = ids
                }
                cursor?.close()

                val transactionTable = database.transactionTable
                AppLogger.debug("TransactionTable", "updatePaytmTransactionTime $accountIds")
                if (accountIds != null) {
                    // The upper bound is the end of the last month of the fixed year set on the
                    // calendar; only transactions dated at or before it are selected.
                    val endDate = Calendar.getInstance()
                    endDate.set(Calendar.YEAR, 2002)
                    endDate.set(Calendar.MONTH, endDate.getActualMaximum(Calendar.MONTH))
                    AppUtils.DateUtils.setToEndOfMonth(endDate)
                    val startDate = Calendar.getInstance()
                    startDate.set(Calendar.YEAR, 2002)
                    startDate.set(Calendar.MONTH, startDate.getActualMinimum(Calendar.MONTH))
                    AppUtils.DateUtils.setToStartOfMonth(startDate)
                    // Ids come from the database as integers, so splicing the joined list into the
                    // IN clause keeps the selection numeric.
                    val ids = TransactionTable.joinIds(accountIds.asList())
                    val qBuilder = SQLiteQueryBuilder()
                    val selection = "walnutTransactions.accountId IN($ids) AND txnDate <= ${endDate.timeInMillis}"
                    // Joins each transaction to its stored SMS row so the provider id, sender and
                    // body can be used to find the original message.
                    qBuilder.tables = "walnutSms JOIN walnutTransactions ON walnutTransactions.WalnutSmsId = walnutSms._id"
                    val columns = arrayOf("walnutSms.smsId", "walnutSms.sender", "walnutSms.body",
                        "walnutTransactions._id", "walnutTransactions.txnDate")
                    // Reads the joined rows with the selection built above and no arguments,
                    // grouping or ordering.
                    val txnCursor = qBuilder.query(transactionTable.db, columns, selection, null, null, null, null)
                    if (txnCursor != null && txnCursor.count > 0) {
                        txnCursor.moveToFirst()
                        while (!txnCursor.isAfterLast) {
                            val smsProviderId = txnCursor.getInt(txnCursor.getColumnIndexOrThrow("smsId"))
                            val smsBody: String? = txnCursor.getString(txnCursor.getColumnIndexOrThrow("body"))
                            val smsSender: String? = txnCursor.getString(txnCursor.getColumnIndexOrThrow("sender"))
                            AppLogger.debug("TransactionTable", " smsProviderId $smsProviderId")
                            AppLogger.debug("TransactionTable", "smsSender $smsSender smsBody $smsBody")
                            AppLogger.debug("TransactionTable", "getSmsProviderTime")
                            // Looks up the original SMS in the provider to read its sent/received time
                            val timeToUpdate: Long = run smsTime@{
                                val smsSelectionArgs: Array<String>?
                                val smsSelection: String
                                // A positive provider id is looked up directly by _id; otherwise
                                // the stored sender and body are matched after removing dashes and
                                // lowercasing the sender, e.g. "AB-BANK" becomes "abbank" and is
                                // compared with the provider address treated the same way.
                                if (smsProviderId > 0) {
                                    smsSelection = "_id = $smsProviderId"
                                    smsSelectionArgs = null
                                } else {
                                    // Without a provider id and without both sender and body there
                                    // is nothing to match, so no time is returned.
                                    if (smsSender == null || smsBody == null) {
                                        return@smsTime 0L
                                    }
                                    smsSelectionArgs = arrayOf(
                                        smsSender.replace("-", "").lowercase(Locale.getDefault()), smsBody)
                                    smsSelection = "lower(replace(address,'-','')) =? AND body =? "
                                }
                                // Queries only the SMS inbox, so messages elsewhere in the
                                // provider are not found.
                                val uri = Uri.parse("content://sms/inbox")
                                val smsPrefs = PreferenceManager.getDefaultSharedPreferences(appContext.applicationContext)
                                // The creator column probe runs only once per install: its result,
                                // true on success and false on SecurityException or
                                // SQLiteException, is cached in preferences.
                                if (!smsPrefs.contains("Pref-CreatorColumnPresent")) {
                                    var creatorCursor: Cursor? = null
                                    try {
                                        creatorCursor = appContext.applicationContext.contentResolver
                                            .query(Telephony.Sms.Inbox.CONTENT_URI, arrayOf("creator"), null, null, null)
                                        creatorCursor?.moveToFirst()
                                        AppLogger.info("TransactionTable", "CREATOR column present")
                                        smsPrefs.edit().putBoolean("Pref-CreatorColumnPresent", true).apply()
                                    } catch (e: SecurityException) {
                                        AppLogger.info("TransactionTable", "CREATOR Column not present")
                                        smsPrefs.edit().putBoolean("Pref-CreatorColumnPresent", false).apply()
                                    } catch (e: SQLiteException) {
                                        AppLogger.info("TransactionTable", "CREATOR Column not present")
                                        smsPrefs.edit().putBoolean("Pref-CreatorColumnPresent", false).apply()
                                    }
                                    creatorCursor?.close()
                                }
                                // Defaults to true, which covers the case where the probe above
                                // failed with an exception other than the two it catches.
                                val creatorPresent = smsPrefs.getBoolean("Pref-CreatorColumnPresent", true)
                                // When creator is absent, _id is repeated so the projection keeps
                                // its shape; dateSent is a computed column that falls back to date
                                // when date_sent is below the fixed threshold.
                                val projection = arrayOf("_id", "body", "address", "date_sent", "date", "thread_id",
                                    if (creatorPresent) "creator" else "_id",
                                    "case when date_sent >= 1041359400000 then date_sent else date END as dateSent")
                                val smsCursor: Cursor?
                                val dateSentMissing: Boolean
                                try {
                                    var queried: Cursor?
                                    var fallback: Boolean
                                    // Providers without date_sent reject the first projection with
                                    // SQLiteException; the retry drops date_sent and the computed
                                    // column and sorts by date, and fallback records that
                                    // date_sent cannot be read.
                                    try {
                                        queried = appContext.applicationContext.contentResolver
                                            .query(uri, projection, smsSelection, smsSelectionArgs, "dateSent ASC")
                                        fallback = false
                                    } catch (e: SQLiteException) {
                                        val fallbackProjection = arrayOf("_id", "body", "address", "date", "thread_id",
                                            if (creatorPresent) "creator" else "_id")
                                        queried = appContext.applicationContext.contentResolver
                                            .query(uri, fallbackProjection, smsSelection, smsSelectionArgs, "date ASC")
                                        fallback = true
                                    }
                                    smsCursor = queried
                                    dateSentMissing = fallback
                                } catch (e: SecurityException) {
                                    return@smsTime 0L
                                }
                                // Only the first row is used, which is the earliest by the chosen
                                // sort order.
                                if (smsCursor != null && smsCursor.count != 0) {
                                    smsCursor.moveToFirst()
                                    val body = smsCursor.getString(smsCursor.getColumnIndexOrThrow("body"))
                                    AppLogger.debug("TransactionTable",
                                        "found [" + smsCursor.getString(smsCursor.getColumnIndexOrThrow("address")) + "] " + body)
                                    // date_sent is used unless it is missing, not positive, or at
                                    // least 86400000 ms earlier than date; e.g. date_sent 1000
                                    // with date 86401000 differs by exactly 86400000, so date is
                                    // used instead.
                                    var time = if (!dateSentMissing) {
                                        smsCursor.getLong(smsCursor.getColumnIndex("date_sent"))
                                    } else {
                                        0L
                                    }
                                    val date = smsCursor.getLong(smsCursor.getColumnIndexOrThrow("date"))
                                    if (dateSentMissing || time <= 0L || date - time >= 86400000L) {
                                        AppLogger.warn("TransactionTable",
                                            "Reading DATE Field either DATE_SENT not present or <= 0 lastRead = $time")
                                        time = date
                                    }
                                    smsCursor.close()
                                    return@smsTime time
                                }
                                // No matching message also yields 0.
                                0L
                            }
                            AppLogger.debug("TransactionTable", "timeToUpdate $timeToUpdate")
                            // Only a positive time is written, so transactions whose message could
                            // not be found keep their old date.
                            if (timeToUpdate > 0L) {
                                val txnId = txnCursor.getInt(txnCursor.getColumnIndexOrThrow("_id"))
                                val txnDate = Calendar.getInstance()
                                txnDate.timeInMillis = timeToUpdate
                                val values = ContentValues()
                                values.put("txnDate", txnDate.timeInMillis)
                                // Updates one transaction by its integer id; the Calendar round
                                // trip writes the same millisecond value that was read.
                                transactionTable.db.update("walnutTransactions", values, "_id = $txnId", null)
                            }
                            // Advances the outer transaction cursor only after the per-row lookup
                            // has returned.
                            txnCursor.moveToNext()
                        }
                    }
                    txnCursor?.close()
                }
                // Written even when no accounts matched, so the pass runs once after it first
                // completes.
                TextUtils2.putPref(prefs, "Pref-UpdatePaytmTransactionsV3", false)
            }
        }
        // Defaults to true, so the duplicate-link cleanup runs until its coroutine completes and
        // stores false.
        val updateChainedDuplicateLinkedTxnsFirstTime = prefs.getBoolean(
            "Pref-UpdateChainedDuplicateLinkedTxns", true)
        if(updateChainedDuplicateLinkedTxnsFirstTime) {
            viewModelScope.launch(Dispatchers.IO) {
                AppLogger.debug(logTag, "Inside chained duplicate linked txns")
                val transactionTable = walnutDatabase.transactionTable

                val qBuilder = SQLiteQueryBuilder()
                // The WHERE clause below requires a non-empty previousUUID from the SMS row, so
                // despite the LEFT JOIN only transactions with a joined SMS row are returned.
                qBuilder.tables = "walnutTransactions LEFT JOIN walnutSms ON walnutTransactions.WalnutSmsId = walnutSms._id"

                // Selects transactions that are marked as duplicates and whose SMS row names a
                // previous transaction; use closes the cursor when the block ends.
                qBuilder.query(
                    transactionTable.db,
                    arrayOf(
                        "walnutTransactions.UUID",
                        "walnutTransactions.flags",
                        "walnutTransactions.duplicateOfTxnUUID",
                        "walnutSms.previousUUID"
                    ),
                    "walnutTransactions.duplicateOfTxnUUID IS NOT NULL AND walnutTransactions.duplicateOfTxnUUID != \"\"  AND walnutSms.previousUUID IS NOT NULL  AND walnutSms.previousUUID != \"\" ",
                    null, null, null, null
                ).use { cursor ->
                    if(cursor!=null && cursor.count > 0) {
                        var flags: Int
                        var duplicateOfTxnUUID: String?
                        var previousUUID: String?
                        var uuid: String
                        cursor.moveToFirst()
                        while(!cursor.isAfterLast) {
                            uuid = cursor.getString(cursor.getColumnIndexOrThrow("UUID"))
                            flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"))
                            duplicateOfTxnUUID = cursor.getString(cursor.getColumnIndexOrThrow("duplicateOfTxnUUID"))
                            previousUUID = cursor.getString(cursor.getColumnIndexOrThrow("previousUUID"))
                            // Repeats the non-empty checks on the read values before any lookup.
                            if(TextUtils.isEmpty(duplicateOfTxnUUID).not() && TextUtils.isEmpty(previousUUID).not()) {
                                val previousTxn = transactionTable.getTransactionByUUID(previousUUID)
                                // Applies only when the previous transaction named by the SMS row
                                // is the very transaction this one is marked as a duplicate of;
                                // other pairs are left untouched.
                                if(previousTxn != null && TextUtils.equals(previousTxn.uuid, duplicateOfTxnUUID)) {
                                    // The previous transaction loses its has-duplicate mark and is
                                    // saved through updateTransaction before the current row is
                                    // changed.
                                    previousTxn.setHasDuplicateTxn(false)
                                    transactionTable.updateTransaction(previousTxn)

                                    // Clear the duplicate link on the current transaction
                                    val values = ContentValues()
                                    // Clears only the bit with value 128 and keeps the others,
                                    // e.g. flags 130 becomes 2 and flags 5 stays 5.
                                    flags = (flags and (1 shl 7).inv())
                                    values.put("flags", flags)
                                    // The duplicate target is set to SQL NULL, which also removes
                                    // the row from this query's results on any later run.
                                    values.putNull("duplicateOfTxnUUID")
                                    transactionTable.db.update("walnutTransactions", values,
                                        "UUID = ? ",
                                        arrayOf(uuid))
                                }
                            }
                            cursor.moveToNext()
                        }
                    }
                }
                // Stored after the use block, so it is written once the query and all updates have
                // finished.
                TextUtils2.putPref(prefs, "Pref-UpdateChainedDuplicateLinkedTxns", false)
            }
        }

        // Defaults to true, so these two account updates run until the coroutine stores false.
        val updateSimplLazyPayAccountsToPaylaterFirstTime = prefs.getBoolean(
            "Pref-UpdateSimplLazyPayAccountsToPaylaterAccounts", true)
        if(updateSimplLazyPayAccountsToPaylaterFirstTime) {
            viewModelScope.launch(Dispatchers.IO) {
                AppLogger.debug(logTag, "Inside update accounts to paylater account")
                // -17 in two's complement is every bit except 16, so flags & -17 clears only that
                // bit, e.g. 19 becomes 3; matching accounts of type 17 or 21 also get type 26, and
                // LIKE without wildcards compares the trimmed name case-insensitively for ASCII
                // letters.
                walnutDatabase.accountTable.db.execSQL(
                    "update walnutAccounts set flags = flags & -17 , type = 26 where (trim(name) LIKE 'lazypay' OR trim(name) LIKE 'simpl' ) AND type IN(17, 21)"
                )
                // The second statement only clears the same 16 bit for the one name at type 17,
                // without changing its type.
                walnutDatabase.accountTable.db.execSQL(
                    "update walnutAccounts set flags = flags & -17 where trim(name) LIKE 'sodexo' AND type = 17"
                )

                // Both statements run before this flag is stored, so a failure in either leaves
                // the update pending for a later call.
                TextUtils2.putPref(prefs, "Pref-UpdateSimplLazyPayAccountsToPaylaterAccounts", false)
            }

        }
        // Defaults to false, so the merge pass runs until it stores true; unlike the updates above
        // it runs directly on the caller's thread.
        val missedBankToBankLinkedOnUpgrade = prefs.getBoolean(
            "Pref-MissedBankToBankLinkedOnUpgrade", false)
        if(!missedBankToBankLinkedOnUpgrade) {
            val database = walnutDatabase
            // The list is read once and reused for both the bank pairs and the debit card pass, so
            // it is not reloaded after merges.
            val bankAccountList = database.getAccounts(2)
            // Compares every ordered pair of distinct bank accounts; a pair is considered only
            // when trimmed names are equal, neither is marked merged, and no preference records
            // that this pair was already merged.
            for (bankAccount1 in bankAccountList) {
                var accountToBeMerged: Account? = null
                for (bankAccount2 in bankAccountList) {
                    if(bankAccount2._id != bankAccount1._id) {
                        val accountName = bankAccount1.name.trim()
                        if (accountName == bankAccount2.name.trim()
                            && !bankAccount1.isMerged && !bankAccount2.isMerged
                            && !prefs.getBoolean("$bankAccount2->$bankAccount1", false)){
                            // Equal PAN digits merge the inner account with the outer one at once;
                            // the pair key is stored so later runs skip it.
                            if(bankAccount1.getPanDigits() == bankAccount2.getPanDigits()) {
                                database.mergeAccounts(bankAccount2, bankAccount1)
                                AppLogger.warn(logTag, "Auto-merging bank >>>>[$bankAccount2] into >>>>$bankAccount1")
                                // Remember the merge so it is not checked again
                                prefs.edit().putBoolean("$bankAccount2->$bankAccount1", true).apply()
                            } else if (bankAccount1.pan.lowercase(Locale.getDefault()) == "xxxx") {
                                if (accountToBeMerged != null) {
                                    accountToBeMerged = null
                                    break
                                }
                                accountToBeMerged = bankAccount2
                            }
                        }
                    }
                }
                // Copied to a val so the smart cast to non-null holds for the merge call.
                val mergeTarget = accountToBeMerged
                if(mergeTarget != null) {
                    // Merges the outer "xxxx" account with its one candidate, in the reverse
                    // argument order of the equal-PAN case.
                    database.mergeAccounts(bankAccount1, mergeTarget)
                    AppLogger.warn(logTag, "Auto-merging bank >>>>[$bankAccount1] into >>>>$mergeTarget")
                    // Remember the merge so it is not checked again
                    prefs.edit().putBoolean("$bankAccount1->$mergeTarget", true).apply()
                }
            }

            // Debit card accounts come from getAccounts(1); removing "debit" and trimming gives
            // the bank name to match, e.g. "abc debit" becomes "abc".
            for (debitCard in database.getAccounts(1)) {
                // replace is case-sensitive, so a name containing "Debit" keeps that word and will
                // not match a bank name.
                val bankEquivalence = debitCard.name.replace("debit", "").trim()

                for (bankAccount in bankAccountList) {
                    if(bankAccount.name.trim() == bankEquivalence
                        && !debitCard.isMerged
                        && !prefs.getBoolean("$debitCard->$bankAccount", false)
                        && debitCard.pan == bankAccount.pan) {
                        // Each matching pair is merged and its key stored; one card can match more
                        // than one bank account in the list.
                        database.mergeAccounts(debitCard, bankAccount)
                        AppLogger.warn(logTag, "Auto-merging card >>>>[$debitCard] into >>>>$bankAccount")
                        // Remember the merge so it is not checked again
                        prefs.edit().putBoolean("$debitCard->$bankAccount", true).apply()
                    }
                }
            }

            // Stored after both passes, so the merge work runs only until one full pass completes.
            TextUtils2.putPref(prefs, "Pref-MissedBankToBankLinkedOnUpgrade", true)
        }
    }

}
