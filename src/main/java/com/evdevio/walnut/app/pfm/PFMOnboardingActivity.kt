/*
 * Runs a multi-step onboarding screen whose progress is an integer state kept in default
 * SharedPreferences under "Pref-OnboardingState", so each decision reads the stored state rather
 * than a field. onCreate builds the views, registers a local broadcast receiver and calls
 * resumeOnboardingState, which maps the stored state to the next step: asking for SMS permissions,
 * offering a backup restore, syncing a profile, resuming the restore service or showing the
 * finished carousel. Work runs off the main thread through RxJava singles held in disposables,
 * through the shared ProfileSyncTask.activeTask, and through WalnutService intents. The service
 * reports back through broadcasts, and progressReceiver turns them into status text, progress bar
 * values and state-driven layout changes. A three-page ViewPager carousel auto-advances on a
 * main-thread Handler between onStart and onStop, and onDestroy unregisters the receiver, cancels
 * the sync task and disposes pending work.
 */
package com.evdevio.walnut.app.pfm

import com.evdevio.walnut.app.adapters.TabPagerAdapter
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.evdevio.walnut.app.apimodels.ApiPfmMUserProfile
import com.evdevio.walnut.app.apimodels.BackupCheckResponse
import com.evdevio.walnut.app.views.ButtonsBar
import com.evdevio.walnut.app.customviews.ErrorImageView
import com.evdevio.walnut.app.permissions.NotificationPermissionHelper
import com.evdevio.walnut.app.permissions.PermissionUtils
import com.evdevio.walnut.app.services.WalnutService
import com.evdevio.walnut.app.base.BaseActivity
import com.evdevio.walnut.app.utility.AppUtils
import com.google.android.material.tabs.TabLayout
import com.evdevio.walnut.app.databinding.ActivityPfmOnboardingBinding
import com.evdevio.walnut.app.databinding.SmsPermissionDialogBinding
import com.evdevio.walnut.app.utility.GlideHelper
import com.evdevio.walnut.app.utility.MiuiUtils
import com.evdevio.walnut.app.utility.TextUtils2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import com.evdevio.walnut.app.utility.AppLogger
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import com.evdevio.walnut.app.permissions.NotificationPermissionChecker
import com.evdevio.walnut.app.permissions.PermissionCallback
import com.evdevio.walnut.app.analytics.EventsManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject

class PFMOnboardingActivity : BaseActivity<Any, Any>() {
    lateinit var binding: ActivityPfmOnboardingBinding

    // ---------------- Dialog Privacy ---------------------------
    var smsDialogTitle: TextView? = null
    /**
     * The dialog views below stay null until showSmsPermissionDialog builds its dialog and fills
     * them, so each use of them is null-checked.
     */
    var smsDialogMessage: TextView? = null
    var smsDialogConfirmButton: Button? = null
    var smsDialogCancelButton: Button? = null
    var smsDialogDismissButton: Button? = null
    var smsDialogImage: ImageView? = null
    // ------------------------------------------------------------------------

    lateinit var preferences: SharedPreferences
    /**
     * Set in onCreate and used in onDestroy to unregister progressReceiver; it is nullable so
     * onDestroy can skip the unregister if registration never happened.
     */
    var localBroadcastManager: LocalBroadcastManager? = null
    lateinit var buttonsBar: ButtonsBar
    lateinit var errorImageView: ErrorImageView
    lateinit var nextText: TextView
    lateinit var previousContainer: FrameLayout
    lateinit var pager: ViewPager
    lateinit var pagerAdapter: TabPagerAdapter
    /**
     * This is the list handed to the pager adapter. It starts with only the first page and gains
     * the rest once; the size check against allPageViews keeps the later pages from being added
     * twice.
     */
    lateinit var visiblePageViews: ArrayList<View>
    /**
     * Holds one inflated view per entry of pageLayoutIds, in the same order.
     */
    lateinit var allPageViews: ArrayList<View>
    /**
     * Read by resumeOnboardingState in state 6 to re-show the restore offer; when it is null
     * there, the state falls back to 5.
     */
    var backupCheckResponse: BackupCheckResponse? = null
    /**
     * Rebuilt from the saved instance bundle in onCreate. resumeOnboardingState syncs it in states
     * 14, 9 and 8, and resets to state 5 when it is null.
     */
    var userProfile: ApiPfmMUserProfile? = null
    /**
     * Sent to the service as the ProfileAppVersion extra in startProfileRestore; it starts at
     * LAST_STATE_UNSET, which is 0.
     */
    var profileAppVersion: Int = LAST_STATE_UNSET
    /**
     * Passed unchanged to the restore service, and saved in the instance bundle only when
     * userProfile is non-null.
     */
    var disabledAccounts: String? = null
    lateinit var statusContainer: RelativeLayout
    lateinit var statusText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var bottomContainer: ConstraintLayout
    lateinit var restoreProfileItem: ConstraintLayout
    lateinit var indicator: TabLayout
    lateinit var cancelButton: ImageView
    lateinit var permissionHelper: PermissionUtils
    lateinit var permissionContainer: FrameLayout
    lateinit var disposables: CompositeDisposable
    /**
     * Set in onStop and cleared by scheduleCarousel; the carousel runnable checks it so that it
     * stops reposting itself once the activity is stopped.
     */
    var isPaused = false
    @Inject
    lateinit var notificationPermissionRequester: NotificationPermissionHelper

    @Inject
    lateinit var eventBus: EventsManager

    /**
     * Layouts are inflated in this order into allPageViews. The carousel and the page listener
     * treat index 2 as the last page, so changing the number of layouts means changing those
     * literals too.
     */
    val pageLayoutIds = intArrayOf(
        R.layout.money_made_simple_view,
        R.layout.reminder_view,
        R.layout.split_expense_view
    )

    /**
     * Bound to the main looper, so carousel callbacks touch the pager on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Advances the pager one page every three seconds and wraps from the last page back to the
     * first: current item 1 becomes 2, and 2 becomes 0. It reposts itself after each step.
     */
    inner class CarouselRunnable : Runnable {
        override fun run() {
            // Returning without reposting ends the loop. In state 21 it stays stopped until
            // scheduleCarousel posts it again, and isPaused stops it after onStop.
            if (onboardingState == 21 || isPaused) return

            var currentPage = pager.currentItem
            currentPage = if(currentPage == 2) 0 else currentPage + 1
            pager.setCurrentItem(currentPage)

            handler.postDelayed(this, 3 * 1000L)
        }
    }
    val carouselRunnable = CarouselRunnable()


    companion object {
        private const val TAG = "PFMOnboardingActivity"

        const val LAST_STATE_UNSET = 0

        // Shows an indeterminate spinner with the processing text, then runs ProcessingCallable on
        // the io scheduler and delivers its result or error to the consumers on the main thread.
        // The subscription joins the activity's disposables, so onDestroy disposes it; onCreate
        // sets disposables before it calls resumeOnboardingState.
        @JvmStatic
        fun startProcessing(activity: PFMOnboardingActivity) {
            activity.statusContainer.visibility = View.VISIBLE
            activity.progressBar.isIndeterminate = true
            activity.progressBar.visibility = View.VISIBLE
            activity.statusText.text = activity.resources.getString(R.string.splash_processing)

            activity.disposables.add(
                    Single.fromCallable(ProcessingCallable(activity))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(ProcessingResultConsumer(activity), ProcessingErrorConsumer(activity))
            )
        }
    }

    /**
     * Ids of the permissions requested together in requestSmsPermission, in the order they are
     * added.
     */
    class PermissionIdList : ArrayList<Int?>() {
        init {
            add(PermissionUtils.FIRST_REQUIRED_PERMISSION)
            add(PermissionUtils.SECOND_REQUIRED_PERMISSION)
            add(PermissionUtils.THIRD_REQUIRED_PERMISSION)
        }
    }

    /**
     * Set by requestSmsPermission so onRequestPermissionsResult can forward results to the helper
     * that asked for them; it is null until the first request.
     */
    var activePermissionHelper: PermissionUtils? = null

    /**
     * Reads the stored state on every access instead of caching it, so a value written through
     * setOnboardingState shows up on the next read. With no stored value it yields
     * LAST_STATE_UNSET (0).
     */
    val onboardingState: Int
        get() = preferences.getInt("Pref-OnboardingState", Companion.LAST_STATE_UNSET)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLogger.info(TAG, "---------- OnCreateView -----------")
        notificationPermissionRequester = NotificationPermissionHelper(this)
        eventBus = AnalyticsTracker.getEventsManager(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A recreated activity, or a first launch that still needs onboarding, asks for
        // POST_NOTIFICATIONS when it is not granted and marks the request as pending on the
        // helper; otherwise it logs a granted status event. The answer comes back through
        // onRequestPermissionsResult with request code 101.
        if (savedInstanceState != null) {
            if (!NotificationPermissionChecker.isGranted(this)) {
                notificationPermissionRequester.requestPending = true
                ActivityCompat.requestPermissions(notificationPermissionRequester.context as Activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            } else {
                eventBus.logEvent(AnalyticsEvent.PermissionStatus(true))
            }
        } else if (AppUtils.isOnboardingNeeded(this)) {
            if (!NotificationPermissionChecker.isGranted(this)) {
                notificationPermissionRequester.requestPending = true
                ActivityCompat.requestPermissions(notificationPermissionRequester.context as Activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            } else {
                eventBus.logEvent(AnalyticsEvent.PermissionStatus(true))
            }
        } else {
            // When onboarding is not needed, the activity reports RESULT_OK and finishes. finish()
            // only schedules the close, so the rest of onCreate still runs.
            setResult(Activity.RESULT_OK)
            finish()
        }

        binding = ActivityPfmOnboardingBinding.inflate(LayoutInflater.from(this))
        setContentView(binding.root)

        // Restores the fields that onSaveInstanceState writes, under the same keys. The profile is
        // rebuilt only when its id was saved; a null uuid leaves userProfile null, and
        // resumeOnboardingState then drops states 14, 9 and 8 back to 5.
        if (savedInstanceState != null) {
            lastTimeStamp = savedInstanceState.getLong("lastTimeStamp")
            val uuid = savedInstanceState.getString("profile_uuid")
            if (uuid != null) {
                userProfile = ApiPfmMUserProfile()
                userProfile!!.pfmProfileId = uuid
                userProfile!!.transactionCount = savedInstanceState.getLong("TxnCnt")
                userProfile!!.statementCount = savedInstanceState.getLong("StmtCnt")
                userProfile!!.eventCount = savedInstanceState.getLong("EventCnt")
                disabledAccounts = savedInstanceState.getString("DisabledAccounts")
            }
            AppLogger.info(TAG, "---------- Restoring from savedInstance ------  $onboardingState")
        }

        // Ask the service to reset the setup state
        if (onboardingState == 11 ||
                onboardingState == 16) {
            // In states 11 and 16 the service is asked to reset its setup state. startService can
            // throw IllegalStateException when the app may not start a service in its current
            // state; here that is only logged.
            val serviceIntent = Intent(this, WalnutService::class.java)
            serviceIntent.action = "ResetSetupState"
            try {
                startService(serviceIntent)
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }
        }

        // Created before anything below can call startProcessing or startBackupRestoreCheck, both
        // of which add subscriptions to it.
        disposables = CompositeDisposable()

        AppUtils.initProgressBar(binding.root)
        bottomContainer = binding.bottomContainer
        permissionContainer = binding.permissionContainer

        // The restore card stays hidden until showBackupRestoreOption finds a backup.
        restoreProfileItem = binding.restoreProfile.root
        restoreProfileItem.visibility = View.GONE

        statusContainer = binding.statusContainer
        statusText = binding.statusText
        progressBar = binding.progressBar
        cancelButton = binding.cancelButton
        cancelButton.setOnClickListener(PermissionClickListener(this))

        buttonsBar = binding.splashSnackBar
        binding.retryButton.setOnClickListener(NextClickListener(this))
        errorImageView = binding.errorImageView
        errorImageView.setActionClickListener(RetryClickListener(this))

        previousContainer = binding.previousContainer
        previousContainer.setOnClickListener(PreviousClickListener(this))

        nextText = binding.nextText
        nextText.setOnClickListener(NextTextClickListener(this))

        // Initialize pages
        allPageViews = ArrayList(pageLayoutIds.size)
        // Each page is inflated without a parent view.
        for (i in pageLayoutIds.indices) {
            allPageViews.add(layoutInflater.inflate(pageLayoutIds[i], null, false))
        }

        // Initialize with first page
        visiblePageViews = ArrayList()
        // Only the first page is visible at start. progressReceiver and showOnboardingComplete add
        // the others later: subList(1, 3) grows the list from one view to three.
        visiblePageViews.add(allPageViews[0])

        pager = binding.pager
        pagerAdapter = TabPagerAdapter(visiblePageViews)
        pager.adapter = pagerAdapter

        indicator = binding.indicator
        indicator.setupWithViewPager(pager)
        // The listener only adjusts the bottom controls; the scroll callbacks are empty.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {

            }

            override fun onPageSelected(position: Int) {
                // On the last page the next text changes to done only in state 21; in other states
                // it keeps whatever text and visibility it already had. Every other page shows
                // next, and the previous control is INVISIBLE on page 0, so it keeps its space in
                // the layout.
                if (position == 2) {
                    if (onboardingState == 21) {
                        nextText.text = resources.getString(R.string.done)
                        nextText.visibility = View.VISIBLE
                    }
                } else {
                    nextText.text = resources.getString(R.string.action_next)
                    nextText.visibility = View.VISIBLE
                }

                previousContainer.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        pager.setOnTouchListener(PagerTouchListener(this))
        permissionHelper = PermissionUtils()
        // Registers for the seven service actions before resumeOnboardingState runs, so broadcasts
        // answering the service calls made while resuming reach progressReceiver.
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager = broadcastManager
        val filter = IntentFilter()
        filter.addAction("walnut.app.WALNUT_PROGRESS")
        filter.addAction("walnut.app.WALNUT_FINISH")
        filter.addAction("walnut.app.WALNUT_OTP")
        filter.addAction("walnut.app.REQUEST_FOR_READ_SMS_PERM")
        filter.addAction("walnut.app.WALNUT_PROGRESS_RESTORE")
        filter.addAction("walnut.app.WALNUT_UPDATE_RESTORE")
        filter.addAction("walnut.app.WALNUT_ONBOARDING_SETUP_STATE_RESET")
        broadcastManager.registerReceiver(progressReceiver, filter)

        // Picks up from the stored state, whether this is a first launch or a recreated activity.
        resumeOnboardingState()
    }

    /**
     * Initialized when the activity object is constructed, before onCreate, so it exists when
     * onCreate registers it. LocalBroadcastManager delivers to it on the main thread. Each action
     * takes effect only in the states its branch tests, and is ignored otherwise.
     */
    val progressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("walnut.app.WALNUT_PROGRESS" == intent.action ||
                TextUtils.equals(intent.action, "walnut.app.WALNUT_PROGRESS_RESTORE")) {
                // Progress is shown only while the state is 16, 10 or 11. The first such broadcast
                // reveals the pager with all its pages, the status area and the bottom bar, and
                // hides the restore card.
                if (onboardingState == 16 ||
                        onboardingState == 10 ||
                        onboardingState == 11) {
                    if (visiblePageViews.size != allPageViews.size) {
                        pager.visibility = View.VISIBLE
                        visiblePageViews.addAll(allPageViews.subList(1, allPageViews.size))
                        pagerAdapter.notifyDataSetChanged()
                    }

                    if (statusContainer.visibility != View.VISIBLE) statusContainer.visibility = View.VISIBLE
                    if (bottomContainer.visibility == View.GONE) {
                        indicator.visibility = View.VISIBLE
                        bottomContainer.visibility = View.VISIBLE
                    }
                    if(restoreProfileItem.visibility == View.VISIBLE) restoreProfileItem.visibility = View.GONE

                    // The text becomes "prefix value" when a prefix extra is sent. Otherwise it
                    // uses the analyse or the restoring string, depending on which of the two
                    // progress actions arrived.
                    val str = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING")
                    val strPrefix = intent.getStringExtra("walnut.app.WALNUT_PROGRESS_EXTRA_STRING_PREFIX")
                    if(strPrefix != null) {
                        statusText.text = "$strPrefix $str"
                    } else if ("walnut.app.WALNUT_PROGRESS" == intent.action) {
                        statusText.text = getString(R.string.analyse) + " " + str
                    } else {
                        statusText.text = getString(R.string.restoring_from_backup) + " " + str
                    }
                    // The value is expected as "done/total" and must be present, since the !!
                    // throws otherwise. For "12/40" the bar's max becomes 40 and its progress 12.
                    // "12/40/" still yields two parts, because empty trailing entries are dropped.
                    // Any other shape leaves the bar unchanged, and both parts must parse as
                    // integers.
                    val progress = str!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (progress.size == 2) {
                        progressBar.visibility = View.VISIBLE
                        // The max is updated, only when it differs, before progress is set, so
                        // progress is measured against the new max.
                        if (progressBar.max != Integer.valueOf(progress[1])) progressBar.max = Integer.valueOf(progress[1])
                        progressBar.progress = Integer.valueOf(progress[0])
                        progressBar.isIndeterminate = false
                    }
                    cancelButton.visibility = View.GONE
                }
            } else if ("walnut.app.WALNUT_FINISH" == intent.action) {
                // A finish in state 17 shows all pages and the retry bar with an empty status
                // line. It adds a toast: the network failure message when there is no connection,
                // a generic error otherwise. A finish in state 21 shows the completed layout
                // instead.
                if (onboardingState == 17) {
                    if (visiblePageViews.size != allPageViews.size) {
                        visiblePageViews.addAll(allPageViews.subList(1, allPageViews.size))
                        pager.visibility = View.VISIBLE
                        restoreProfileItem.visibility = View.GONE
                        pagerAdapter.notifyDataSetChanged()
                    }

                    indicator.visibility = View.VISIBLE
                    bottomContainer.visibility = View.VISIBLE

                    progressBar.visibility = View.GONE
                    statusContainer.visibility = View.VISIBLE
                    statusText.text = ""
                    buttonsBar.visibility = View.VISIBLE

                    if (!TextUtils2.isNetworkConnected(this@PFMOnboardingActivity)) {
                        Toast.makeText(this@PFMOnboardingActivity, getString(R.string.network_failure),Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@PFMOnboardingActivity, getString(R.string.something_went_wrong_try_again_later), Toast.LENGTH_LONG).show()
                    }
                } else if (onboardingState == 21) {
                    showOnboardingComplete()
                }
            } else if ("walnut.app.REQUEST_FOR_READ_SMS_PERM" == intent.action) {
                // Offers an enable button that opens the system settings screen when some activity
                // resolves ACTION_SETTINGS, and a plain OK button otherwise. isFinishing is
                // checked again right before show, so no dialog is shown on a finishing activity.
                if(!isFinishing) {
                    val helpIntent = Intent(Settings.ACTION_SETTINGS)
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this@PFMOnboardingActivity, R.style.AppCompatAlertDialogStyle_AndroidX)
                    alertDialogBuilder.setTitle(getString(R.string.read_sms_permission_required)).setMessage(resources.getString(R.string.intro_1) + getString(R.string.enable_read_sms_perm))
                    if (packageManager.resolveActivity(helpIntent, 0) != null) {
                        alertDialogBuilder.setPositiveButton(R.string.enable, OpenSettingsClickListener((this@PFMOnboardingActivity), helpIntent))
                    } else {
                        alertDialogBuilder.setPositiveButton(R.string.ok, null)
                    }

                    if(!isFinishing) {
                        alertDialogBuilder.show()
                    }
                }
            } else if (TextUtils.equals(intent.action, "walnut.app.WALNUT_UPDATE_RESTORE")) {
                AppLogger.debug("PFMOnboardingActivity", "In WALNUT_UPDATE_RESTORE $onboardingState")
                // State 14 shows the retry bar. A finished restore (state 9) goes on reading the SMS
                // after the last SMS time it stored, as the SMS read (state 8) that closes the setup.
                if(onboardingState != 12 && onboardingState == 14) {
                    buttonsBar.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    statusText.text = resources.getString(R.string.splash_no_network)
                } else if (onboardingState == 9) {
                    setOnboardingState(8)
                    // Resumes from the stored last SMS time, which is 0 when none was stored.
                    // resumeRestoreService acts here because the state was just set to 8.
                    resumeRestoreService(true, preferences.getLong("Pref-RestoreLastSmsTime", 0L))
                }
            } else if (TextUtils.equals(intent.action, "walnut.app.WALNUT_ONBOARDING_SETUP_STATE_RESET")) {
                // Re-runs the state dispatch with whatever state is stored now.
                resumeOnboardingState()
            }
        }
    }

    /**
     * Saves the timestamp and, when a profile exists, its id, its three counts and the disabled
     * accounts, under the keys onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        AppLogger.info(TAG, "---------- OnSaveInstance ----------- : $onboardingState")
        super.onSaveInstanceState(outState)

        outState.putLong("lastTimeStamp", lastTimeStamp)
        if (userProfile != null) {
            outState.putString("profile_uuid", userProfile!!.pfmProfileId)
            outState.putLong("TxnCnt", userProfile!!.transactionCount)
            outState.putLong("StmtCnt", userProfile!!.statementCount)
            outState.putLong("EventCnt", userProfile!!.eventCount)
            if (disabledAccounts != null) outState.putString("DisabledAccounts", disabledAccounts)
        }
    }

    override fun onBackPressed() {
        AppLogger.info(TAG, "Back pressed")
        // Back acts only in states 6, 7, 9 and 14. There it resets the state to 5, clears the
        // timestamp and profile, and finishes with RESULT_CANCELED. super is not called, so in
        // every other state the back press does nothing.
        if (onboardingState == 6
                || onboardingState == 7
                || onboardingState == 9
                || onboardingState == 14) {
            setOnboardingState(5)
            lastTimeStamp = 0
            userProfile = null
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to the helper set by the latest requestSmsPermission. Every result also goes
        // to the notification helper, together with its request code.
        if (activePermissionHelper != null) activePermissionHelper!!.onRequestPermissionsResult(this, requestCode, permissions, grantResults)

        notificationPermissionRequester.onPermissionResult(grantResults, requestCode)
    }

    fun requestSmsPermission() {
        // When the default SMS app's package matches this name, a preference records it before the
        // permission screen is shown.
        val defaultSmsAppPackage = Telephony.Sms.getDefaultSmsPackage(application)
        if (TextUtils.equals("org.thoughtcrime.securesms", defaultSmsAppPackage)) {
            TextUtils2.putPref(preferences, "IsSecureMessagingAppOnFirstLaunch", true)
        }
        // The container is emptied on every call, so repeated requests don't stack permission
        // views.
        permissionContainer.removeAllViews()
        permissionContainer.visibility = View.VISIBLE
        val permissionHelper = this.permissionHelper
        permissionHelper.requested = true
        // Granting hides the container. It then shows the service SMS dialog when
        // MiuiUtils.isMiui() is true and the dialog has not yet been confirmed; otherwise it
        // starts processing. Denial ends onboarding with RESULT_CANCELED.
        permissionHelper.showPermissions(this, permissionContainer, PermissionIdList(), object : PermissionCallback {
            override fun onGranted() {
                permissionContainer.visibility = View.GONE
                // The preference is written by the dialog's confirm button, so after a
                // confirmation later grants go straight to processing.
                if(MiuiUtils.isMiui() && !preferences.getBoolean("Pref-XiaomiMiui8ServiceSmsPerm", false)) {
                    showSmsPermissionDialog(false)
                } else {
                    startProcessing(this@PFMOnboardingActivity)
                }
            }

            override fun onDenied() {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
        // Stored so that onRequestPermissionsResult routes permission results to this helper.
        activePermissionHelper = permissionHelper
    }

    /**
     * Turns on the general, daily and weekly notification preferences, then asks the restore
     * service to resume with isStart false and timestamp -1. resumeRestoreService acts only in
     * states 15, 13, 8, 12 and 18, so the caller must set the state first, as
     * showBackupRestoreOption does with 8.
     */
    fun enableDefaultNotifications() {
        preferences.edit()
            .putBoolean(getString(R.string.pref_walnut_notifications_key), true)
            .putBoolean("Summary-Pref-DailyNotifications", true)
            .putBoolean("Summary-Pref-WeeklyNotifications", true).apply()

        resumeRestoreService(false, -1)
    }

    /**
     * isSmsProcessing stops this instance from starting the sync twice, and the shared
     * ProfileSyncTask.activeTask stops a second task from starting while one is held. The spinner
     * and processing text are shown either way, and onDestroy clears both guards.
     */
    fun startProfileSync(pfmProfileId: String?) {
        if(!isSmsProcessing) {
            isSmsProcessing = true
            val progressListener = SyncProgressListener(this)

            if (ProfileSyncTask.activeTask == null) {
                ProfileSyncTask.activeTask = ProfileSyncTask.Worker(this, progressListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pfmProfileId)
            }
        }

        progressBar.visibility = View.VISIBLE
        statusText.text = resources.getString(R.string.splash_processing)
        progressBar.isIndeterminate = true
    }

    /**
     * Makes the backup check run at most once per activity instance; onDestroy resets it.
     */
    var isRestoreStarted = false

    /**
     * With the backup preference on (the default when it is unset), the check runs on the io
     * scheduler and its result reaches BackupCheckConsumer or ErrorConsumer on the main thread.
     * With the preference off, showBackupRestoreOption(null) is called directly, which moves to
     * state 8 and resumes the restore service.
     */
    fun startBackupRestoreCheck() {
        if(!isRestoreStarted) {
            isRestoreStarted = true
            if(preferences.getBoolean("Pref-Backup-Restore", true)) {
                disposables.add(
                        Single.fromCallable(BackupCheckCallable(this))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(BackupCheckConsumer(this), ErrorConsumer(this)))
            } else {
                statusContainer.visibility = View.VISIBLE
                statusText.text = getString(R.string.analyse)

                pager.visibility = View.VISIBLE
                restoreProfileItem.visibility = View.GONE
                showBackupRestoreOption(null)
            }
        }

        // This block runs on every call, even after the check has started. A repeat call therefore
        // only re-shows the spinner and hides the retry bar, error view and cancel button.
        if(preferences.getBoolean("Pref-Backup-Restore", true)) {
            buttonsBar.visibility = View.GONE
            errorImageView.visibility = View.GONE
            cancelButton.visibility = View.GONE
            statusContainer.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            statusText.text = resources.getString(R.string.splash_processing)
            progressBar.isIndeterminate = true
        }
    }

    /**
     * Does nothing outside states 15, 13, 8, 12 and 18.
     */
    fun resumeRestoreService(isStart: Boolean, timestamp: Long) {
        if (onboardingState == 15 || onboardingState == 13 || onboardingState == 8 || onboardingState == 12 || onboardingState == 18) {
            WalnutService.resumeRestore(this, timestamp, isStart)
        }
    }

    /**
     * Makes sure all pages are present, hides the status area and the retry and error views, and
     * shows the indicator and bottom bar.
     */
    fun showOnboardingComplete() {
        if (visiblePageViews.size != allPageViews.size) {
            visiblePageViews.addAll(allPageViews.subList(1, allPageViews.size))
            pager.visibility = View.VISIBLE
            restoreProfileItem.visibility = View.GONE
            pagerAdapter.notifyDataSetChanged()
        }

        if (statusContainer.visibility == View.VISIBLE) statusContainer.visibility = View.GONE

        indicator.visibility = View.VISIBLE
        bottomContainer.visibility = View.VISIBLE

        buttonsBar.visibility = View.GONE
        errorImageView.visibility = View.GONE
    }

    /**
     * The checks are separate ifs, not an else chain, so a state set by one branch is seen by the
     * later ones in the same call. State 7 becomes 5, and then requestSmsPermission runs. State 14
     * with no userProfile also drops to 5 and asks for permissions, and so does state 6 without a
     * backupCheckResponse.
     */
    fun resumeOnboardingState() {
        AppLogger.info(TAG, "Setup State = $onboardingState")
        if (onboardingState == 7) setOnboardingState(5)
        if (onboardingState == 14 || onboardingState == 9 || onboardingState == 8) {
            if (userProfile != null) {
                startProfileSync(userProfile!!.pfmProfileId)
            } else {
                setOnboardingState(5)
            }
        }
        if (onboardingState == 6) {
            if (backupCheckResponse != null) {
                showBackupRestoreOption(backupCheckResponse)
            } else {
                setOnboardingState(5)
            }
        }
        if (onboardingState == 5 || onboardingState == 20) {
            requestSmsPermission()
        }
        if (onboardingState == 18) {
            // A stored time above 0 resumes with isStart true from that time; with none stored, it
            // resumes with isStart false from 0.
            val pref_restore_last_sms_timestamp = preferences.getLong("Pref-RestoreLastSmsTime", 0L)
            resumeRestoreService(pref_restore_last_sms_timestamp > 0, pref_restore_last_sms_timestamp)
        }
        // State 19 re-shows the SMS dialog in its confirmation form.
        if (onboardingState == 19) showSmsPermissionDialog(true)

        if (onboardingState == 17) syncProfileAndComplete()
        else if (onboardingState == 21) showOnboardingComplete()
    }

    /**
     * Does nothing when the state is already 10 or 11, so a repeat call can't start a second
     * restore. Otherwise it sets state 10 before starting the service, which lets progress
     * broadcasts show. Count is the sum of the three profile counts: 120 transactions, 5
     * statements and 3 events send 128. From Android O on, the service is started as a foreground
     * service.
     */
    fun startProfileRestore(response: ApiPfmMUserProfile) {
        if (onboardingState != 11 && onboardingState != 10) {
            setOnboardingState(10)
            val count = response.transactionCount + response.statementCount + response.eventCount
            val profileUuid = response.pfmProfileId
            val profileVersion = profileAppVersion
            val profileAccounts = disabledAccounts
            val serviceIntent = Intent(this, WalnutService::class.java)
            serviceIntent.action = "walnut.service.RESTORE_PROFILE_ACTION"
            serviceIntent.putExtra("Count", count)
            serviceIntent.putExtra("uuid", profileUuid)
            serviceIntent.putExtra("ProfileAppVersion", profileVersion)
            serviceIntent.putExtra("DisabledAccounts", profileAccounts)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else startService(serviceIntent)
        }
    }

    /**
     * Guards startProfileSync against starting the sync again in this instance.
     */
    var isSmsProcessing = false

    /**
     * Saved and restored across recreation, and reset to 0 on back.
     */
    var lastTimeStamp: Long = 0
    /**
     * Writes to the same preference the onboardingState getter reads.
     */
    fun setOnboardingState(state: Int) {
        TextUtils2.putPref(preferences, "Pref-OnboardingState", state)
    }

    /**
     * Records state 6 first, so a recreated activity can re-show the offer from
     * backupCheckResponse. When backupAvailable is true, the pager, status area and bottom bar are
     * hidden and the restore card is filled in. A null response, or a backupAvailable of false or
     * null, moves on to state 8 and enables notifications.
     */
    fun showBackupRestoreOption(response: BackupCheckResponse?) {
        setOnboardingState(6)
        if (response != null && response.backupAvailable == true) {
            pager.visibility = View.GONE
            statusContainer.visibility = View.GONE
            bottomContainer.visibility = View.GONE
            restoreProfileItem.visibility = View.VISIBLE

            val binder = binding.restoreProfile
            val containerBinder = binder.restoreItem

            containerBinder.backupNameText.setText(R.string.restore_my_backup)

            var lastSyncDate: String
            val lastUpdate = AppUtils.CalendarHelper.parseBackupTime(response.backupUpdateTime)
            // A parsed time of 0 shows "-" instead of a formatted last sync date.
            lastSyncDate = if (lastUpdate != 0L) getString(R.string.last_sync, AppUtils.CalendarHelper.dateFormat.format(Date(lastUpdate))) else "-"

            val backupInfoText = getString(R.string.transactions_and_last_sync, response.smsCount.toString(), lastSyncDate)
            // Highlights from the first occurrence of the sync date text to the end of the string,
            // so the date part gets the secondary colour.
            val ssb: SpannableStringBuilder = TextUtils2.highlightText(backupInfoText, this, backupInfoText.indexOf(lastSyncDate), backupInfoText.length, R.color.secondary_text_color)
            containerBinder.backupInfoText.text = ssb
            // The card and the restore button get separate listeners; only the button's listener
            // also receives the response.
            val backupSelectListener = RestoreClickListener(this, containerBinder, binder)
            containerBinder.itemRoot.setOnClickListener(backupSelectListener)

            val backupOptionClickListener = BackupOptionClickListener(this, containerBinder, response)
            binder.restoreButton.setOnClickListener(backupOptionClickListener)
        } else {
            setOnboardingState(8)
            enableDefaultNotifications()
        }
    }

    var smsPermissionDialog: AlertDialog? = null
    /**
     * Builds the dialog once and keeps it in smsPermissionDialog; later calls reuse the same
     * views. With isOpenDeviceSettings true, the dialog switches to its confirmation form: new
     * title, message and image, cancel and dismiss buttons shown, and the confirm button hidden.
     */
    fun showSmsPermissionDialog(isOpenDeviceSettings: Boolean) {
        if(smsPermissionDialog == null) {
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle_AndroidX)

            val dialogBinding = SmsPermissionDialogBinding.inflate(LayoutInflater.from(this))
            smsDialogTitle = dialogBinding.title
            smsDialogMessage = dialogBinding.message
            smsDialogConfirmButton = dialogBinding.confirmButton
            smsDialogCancelButton = dialogBinding.cancelButton
            smsDialogDismissButton = dialogBinding.dismissButton
            smsDialogImage = dialogBinding.image
            GlideHelper.with(this)
                .load(R.drawable.privacy_animation)
                .into(dialogBinding.image)

            val miuiVersion = MiuiUtils.getVersion()
            var incremMiuiVersion: String?
            try {
                // Reads the first line of getprop output for the incremental build version. An
                // IOException leaves it null, which skips the message override below.
                val p = Runtime.getRuntime().exec("getprop ro.build.version.incremental")
                val reader = BufferedReader(InputStreamReader(p.inputStream), 1024)
                incremMiuiVersion = reader.readLine()
                reader.close()
            } catch(e: IOException) {
                e.printStackTrace()
                incremMiuiVersion = null
            }
            // The message is replaced only when MiuiUtils.getVersion() returns "V8" and the
            // incremental version starts with "V8.1".
            if(TextUtils.equals(miuiVersion, "V8")) {
                if(incremMiuiVersion != null) {
                    if(incremMiuiVersion.startsWith("V8.1")) {
                        smsDialogMessage?.text = "Enable permission for SMS and Service SMS as below inside \"Other Permissions\" on the next screen."
                    }
                }
            }

            alertDialogBuilder.setView(dialogBinding.root)
            alertDialogBuilder.setCancelable(false)
            // The dialog is not cancelable, so only the buttons below close it.
            smsPermissionDialog = alertDialogBuilder.show()

            // Dismiss shows a toast, closes the dialog and starts processing. The isShowing check
            // keeps a repeated tap from starting processing twice.
            smsDialogDismissButton?.setOnClickListener({ v: View ->
                Toast.makeText(this@PFMOnboardingActivity, getString(R.string.sms_perm_no_toast_msg), Toast.LENGTH_LONG).show()
                if(smsPermissionDialog != null && smsPermissionDialog!!.isShowing) {
                    smsPermissionDialog!!.dismiss()
                    smsPermissionDialog = null

                    startProcessing(this)
                }
            })

            // Confirm records that the dialog was answered, stores state 19 and opens the
            // permission screen, so onStart brings back the confirmation form when the user
            // returns. With no permission intent, the message and a toast switch to
            // sms_perm_toast_msg and the cancel button appears.
            smsDialogConfirmButton?.setOnClickListener({ v: View ->
                preferences.edit().putBoolean("Pref-XiaomiMiui8ServiceSmsPerm", true).apply()
                val permissionIntent = MiuiUtils.getPermissionIntent(this)
                if (permissionIntent != null) {
                    setOnboardingState(19)
                    startActivityForResult(permissionIntent, 4479)
                } else {
                    smsDialogMessage?.text = getString(R.string.sms_perm_toast_msg)
                    Toast.makeText(
                        this@PFMOnboardingActivity,
                        getString(R.string.sms_perm_toast_msg),
                        Toast.LENGTH_LONG
                    ).show()
                    smsDialogCancelButton?.visibility = View.VISIBLE
                }
            })

            // Tapping the image does the same as confirm.
            smsDialogImage?.setOnClickListener { smsDialogConfirmButton?.callOnClick() }

            // Cancel closes the dialog, resets the state to 5 and starts processing.
            smsDialogCancelButton?.setOnClickListener { v: View? ->
                if (smsPermissionDialog != null && smsPermissionDialog!!.isShowing) {
                    smsPermissionDialog!!.dismiss()
                    smsPermissionDialog = null

                    setOnboardingState(5)
                    startProcessing(this)
                }
            }
        }

        if(isOpenDeviceSettings) {
            smsDialogTitle?.text = getString(R.string.sms_perm_confirm_dialog_title)
            smsDialogMessage?.text = getString(R.string.sms_perm_confirm_dialog_message)
            if(smsDialogImage != null) GlideHelper.with(this).load(R.drawable.privacy_image_set).into(smsDialogImage!!)
            smsDialogCancelButton?.visibility = View.VISIBLE
            smsDialogConfirmButton?.visibility = View.GONE
            smsDialogDismissButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Results are only logged. A return with request code 4479 is handled through state 19 in
     * onStart instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        AppLogger.info("PFMOnboardingActivity", "onActivityResult " + requestCode + " " + resultCode)
        if (requestCode != 4479) {
            AppLogger.info(TAG, getString(R.string.unknown_activity_request_code, requestCode))
        }
    }

    override fun onStart() {
        super.onStart()
        AppLogger.info("PFMOnboardingActivity", "---------- onStart -----------")
        // State 19 is stored before the permission screen opens, so returning here shows the
        // confirmation form. The dialog is cached, so it is reused when the activity was not
        // destroyed in between.
        if(onboardingState == 19) {
            showSmsPermissionDialog(true)
        }

        // Restarts the carousel three seconds after each start.
        scheduleCarousel(3000L)
    }

    override fun onStop() {
        super.onStop()

        // Setting isPaused and removing the pending callback together stop the loop;
        // scheduleCarousel undoes both.
        isPaused = true
        handler.removeCallbacks(carouselRunnable)
    }

    /**
     * Clears the pause flag and queues the runnable after the given delay, which must be non-null.
     */
    fun scheduleCarousel(delay: Long?) {
        isPaused = false
        handler.postDelayed(carouselRunnable, delay!!)
    }

    override fun onDestroy() {
        AppLogger.info(TAG, "---------onDestroy-------")
        super.onDestroy()

        // Unregistered so the receiver doesn't outlive the activity.
        localBroadcastManager?.unregisterReceiver(progressReceiver)

        isSmsProcessing = false
        isRestoreStarted = false
        // The task reference is shared, so cancelling and clearing it lets the next instance start
        // a new sync.
        if(ProfileSyncTask.activeTask != null) {
            ProfileSyncTask.activeTask!!.cancel(true)
            ProfileSyncTask.activeTask = null
        }

        if(smsPermissionDialog != null && smsPermissionDialog!!.isShowing) {
            smsPermissionDialog!!.dismiss()
            smsPermissionDialog = null
        }

        // Disposes pending processing and backup check subscriptions, so their consumers don't run
        // after destruction.
        if (!disposables.isDisposed) disposables.dispose()
    }

    /**
     * Clears the status line and hides the progress bar, then asks the service to sync the profile
     * and complete onboarding; an IllegalStateException from startService is only logged.
     */
    fun syncProfileAndComplete() {
        progressBar.visibility = View.GONE
        statusContainer.visibility = View.VISIBLE
        statusText.text = ""

        val serviceIntent = Intent(this, WalnutService::class.java)
        serviceIntent.action = "SyncProfileAndCompletePFMOnboard"
        try {
            startService(serviceIntent)
        } catch(e: IllegalStateException) {
            e.printStackTrace()
        }
    }
}
