/*
 * Decides when to ask for a Google Play in-app review by keeping its settings and counters in the
 * default shared preferences. requestInAppReviewFor runs the canAskForReview throttle, starts a
 * one-time fetch of ReviewInfo into reviewInfoLiveData and posts the trigger to showCardOnLiveData
 * for observers. The shared lifecycleObserver reads activity on every resume, so activity must be
 * set before the observer sees ON_RESUME. When isReviewDialogPending is set, the observer judges
 * whether the dialog appeared from how long the activity stayed paused, and it bumps the shown
 * count that canAskForReview uses for its limits.
 */
package com.evdevio.walnut.app.review

import android.content.Context
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.model.ReviewErrorCode
import com.evdevio.walnut.app.analytics.AnalyticsEvent
import com.evdevio.walnut.app.utility.get
import com.evdevio.walnut.app.utility.putInt
import com.evdevio.walnut.app.analytics.AnalyticsTracker
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

object InAppReviewManager {

    private const val TAG = "InAppReviewManager"
    /**
     * Created lazily in startPrefetch; once non-null, later prefetch calls do nothing, so
     * ReviewInfo is requested at most once while this object lives.
     */
    private var reviewManager: ReviewManager? = null

    /**
     * Read in onResumed only while a dialog is pending; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentScreenOrEvent: String
    lateinit var activity: FragmentActivity
    /**
     * Cleared by onResumed on the next resume, so each pending flag is judged once.
     */
    var isReviewDialogPending: Boolean = false

    val showCardOnLiveData = MutableLiveData<ReviewTrigger>()
    val reviewInfoLiveData = MutableLiveData<ReviewInfo>()

    /**
     * The check is a plain substring match on the stored list string, so any screenOrEvent that
     * occurs inside it passes, and the throttle must also agree.
     */
    fun canShowReviewCardOn(context: Context, tag: String?, screenOrEvent: String): Boolean {
        val showInAppReviewCardOnList: String =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext.applicationContext).get("Prefs-ShowInAppReviewCardOnList", "")
        return (showInAppReviewCardOnList.contains(screenOrEvent) && canAskForReview(context, tag))
    }

    /**
     * Returns silently when throttled; otherwise the prefetch starts before observers learn of the
     * trigger, giving the fetch a head start.
     */
    fun requestInAppReviewFor(tag: String, context: Context, trigger: ReviewTrigger) {
        if (!canAskForReview(context, tag))
            return
        Log.i(TAG, "$tag requestInAppReviewFor -> postValue -> showInAppReviewCardOn: $trigger")
        startPrefetch(context, tag)
        showCardOnLiveData.postValue(trigger)
    }

    /**
     * Pre-fetch the in-app review dialog because the turnover time requests can take time.
     */
    private fun startPrefetch(
        context: Context,
        tag: String
    ) {
        Log.i(TAG, "$tag startPrefetch called")
        // The null check is the once-only guard: on failure the manager stays set, so no retry
        // happens.
        if (reviewManager == null) {
            reviewManager = ReviewManagerFactory.create(context.applicationContext)
            val request = reviewManager!!.requestReviewFlow()
            // Runs when the Play request completes; success publishes the ReviewInfo, while
            // failure only logs, adding the error code when it is a ReviewException.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.i(TAG, "$tag startPrefetch Success, InAppReview flow prefetched")
                    reviewInfoLiveData.postValue(task.result)
                } else {
                    val error = task.exception
                    Log.e(TAG, "$tag startPrefetch Failure $error")
                    if (error is ReviewException) {
                        @ReviewErrorCode val reviewErrorCode = error.errorCode
                        Log.e(TAG, "$tag startPrefetch Failure reviewErrorCode $reviewErrorCode")
                    }
                }
            }
        }
    }

    class MyActivityLifecycleObserver : LifecycleObserver {
        /**
         * Set from elapsedRealtime, which wall-clock changes do not affect; it stays 0 until the
         * first pause, so a resume with no pause before it measures time since boot.
         */
        private var pausedAtMillis: Long = 0L

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResumed() {
            val amp = AnalyticsTracker.getInstance(activity.applicationContext)
            // Ensures we are able to calculate the diff to determine if the dialog was actually shown
            if (isReviewDialogPending) {
                // For example, a pause at 50000 ms and a resume at 52500 ms give 2500 ms, which
                // counts as shown; 400 ms would count as not shown.
                val durationActivityWasInactiveMillis = SystemClock.elapsedRealtime() - pausedAtMillis
                isReviewDialogPending = false

                val onePsec = 1000L
                // If below 1 second, it's likely that no flow was shown.
                if (durationActivityWasInactiveMillis > onePsec) {
                    // Update how many times the InAppReview dialog was shown
                    PreferenceManager.getDefaultSharedPreferences(activity.applicationContext.applicationContext).run {
                        // This count sets both the lifetime limit and the next wait interval in
                        // canAskForReview.
                        val reviewShownCount: Int = get("Prefs-InAppReviewDialogShownCount", 0)
                        putInt("Prefs-InAppReviewDialogShownCount", reviewShownCount + 1)
                    }

                    // Only the cohort launch trigger sends an analytics event; other screens or
                    // events are just counted.
                    when (currentScreenOrEvent) {
                        "on_app_launch_count_for_selected_cohort" -> {
                            amp trackEvent AnalyticsEvent.InAppReviewShown
                        }
                    }

                    Log.i(TAG, "onResumed -> ReviewDialog: Shown")
                } else {
                    Log.i(TAG, "onResumed -> ReviewDialog: Not Shown")
                }
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onPaused() {
            pausedAtMillis = SystemClock.elapsedRealtime()
        }
    }

    /**
     * A single shared instance, so pausedAtMillis is shared by every activity it observes.
     */
    val lifecycleObserver: MyActivityLifecycleObserver = MyActivityLifecycleObserver()

    /**
     * Both preference strings must still hold text once brackets are stripped; the interval
     * string, such as "[5, 10, 30]", is split on commas and trimmed to ["5","10","30"].
     */
    private fun canAskForReview(
        context: Context,
        tag: String?
    ): Boolean {
        val appContext = context.applicationContext
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext.applicationContext)
        val inAppReviewRequestIntervalDaysArrayString: String = sharedPreferences.get("Prefs-InAppReviewRequestIntervalDaysArray", "")
        val showInAppReviewCardOnList: String = sharedPreferences.get("Prefs-ShowInAppReviewCardOnList", "")

        if (inAppReviewRequestIntervalDaysArrayString.replace("[", "").replace("]", "").isNotEmpty() && showInAppReviewCardOnList.replace("[", "").replace("]", "").isNotEmpty()) {
            val inAppReviewRequestIntervalDaysArray: ArrayList<String> = ArrayList(inAppReviewRequestIntervalDaysArrayString.replace("[", "").replace("]", "").split(",").map { it.trim() })
            val inAppReviewDialogShownCount: Int = sharedPreferences.get("Prefs-InAppReviewDialogShownCount", 0)
            Log.i(
                TAG,
                "$tag canAskForReview -> inAppReviewDialogShownCount: $inAppReviewDialogShownCount,  inAppReviewRequestIntervalDaysArray: $inAppReviewRequestIntervalDaysArray"
            )

            /**
             * InAppReview dialog should not be initiated if the dialog was already shown [inAppReviewRequestIntervalDaysArray.size+1] times
             * For example, if [inAppReviewRequestIntervalDaysArray] = [5,10,30,90,nDays], it will be triggered for max 6 times i.e for each interval and nDay
             */
            if (inAppReviewDialogShownCount >= inAppReviewRequestIntervalDaysArray.size + 1) {
                // With three intervals, a shown count of 4 or more stops here, so four requests
                // are allowed in total.
                Log.i(TAG, "$tag canAskForReview -> Not pre-fetching/requesting InAppReview flow as we have requested the review max ($inAppReviewDialogShownCount) times.")
                return false
            }

            // A value of 0 means no request time was recorded, and then no wait applies.
            val lastInAppReviewRequestedTimeMillis: Long = sharedPreferences.get("Prefs-LastInAppReviewRequestedDate", 0L)
            // InAppReview - Local Calculation of Request Frequency
            val diffInDays = if (lastInAppReviewRequestedTimeMillis == 0L) {
                0L
            } else {
                // A same-day request is reported as 1 day, so the comparison below never sees 0
                // for a recorded request.
                val lastInAppReviewRequestedCal = Calendar.getInstance()
                lastInAppReviewRequestedCal.timeInMillis = lastInAppReviewRequestedTimeMillis
                /**
                 * If the app has already requested a review today, diffInDays is reported as 1
                 * instead of calculating the difference between the current day and the last request.
                 */
                if (DateUtils.isToday(lastInAppReviewRequestedCal.timeInMillis)) {
                    Log.i(TAG, "$tag Already asked for review today, returning diffInDays as 1")
                    1L
                } else {
                    // toDays truncates, so 47 hours gives 1; coerceAtLeast also turns a negative
                    // gap, from a clock set back, into 1.
                    TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastInAppReviewRequestedTimeMillis).coerceAtLeast(1L)
                }
            }
            // A count of k picks the k-th interval; with [5,10,30] and a count of 2 the wait is 10
            // days. The limit check above keeps the index within range, and a non-numeric entry
            // makes toLong throw NumberFormatException.
            val expectedDifference = if (inAppReviewDialogShownCount == 0) 0L else inAppReviewRequestIntervalDaysArray[inAppReviewDialogShownCount - 1].toLong()
            Log.i(TAG, "$tag canAskForReview -> lastInAppReviewRequestedTimeMillis: $lastInAppReviewRequestedTimeMillis, diffInDays: $diffInDays, expectedDifference: $expectedDifference")
            // A request is blocked only when both values are non-zero and too few days have
            // passed: requested today with a 10-day wait gives 1 < 10 and blocks, while an
            // interval of 1 allows a second request on the same day.
            if (diffInDays != 0L && expectedDifference != 0L && diffInDays < expectedDifference) {
                Log.i(TAG, "$tag canAskForReview -> Not pre-fetching/requesting InAppReview flow as we should not request InAppReview frequently, it has limited quota.")
                return false
            }
            return true
        } else {
            Log.i(TAG, "$tag canAskForReview -> Not pre-fetching/requesting InAppReview flow as inAppReviewRequestIntervalDaysArray/showInAppReviewCardOnList is empty")
            return false
        }
    }

    /**
     * These constants are posted through showCardOnLiveData; the last one's name matches the
     * string onResumed compares currentScreenOrEvent against.
     */
    enum class ReviewTrigger {
        on_transaction_note_added,
        on_loan_disbursed,
        on_month_end,
        on_home_screen_launch_count,
        custom_card_webpage_seen,
        on_app_launch_count_for_selected_cohort
    }

}
