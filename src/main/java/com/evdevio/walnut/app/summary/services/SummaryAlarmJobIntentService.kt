/*
 * Turns alarm and system broadcasts, queued as JobIntentService work, into alarm re-registration
 * or a posted daily or weekly spending summary notification. Callers enqueue an Intent through the
 * companion helper, and onHandleWork reads its "jobId" extra: two values re-register every alarm,
 * and a third dispatches on an alarm request code to build a summary. Each summary branch queries
 * WalnutDatabase for totals, fills a SummaryNotification with a title, a message, "review" and
 * "later" actions and a bitmap rendered from an off-screen view, shows it, and then schedules its
 * own next alarm. The default SharedPreferences gate all work and supply the summary time, week
 * settings and a remote-config value that changes the daily branch.
 */
package com.evdevio.walnut.app.summary.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import androidx.core.app.JobIntentService
import androidx.core.content.ContextCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.evdevio.walnut.app.utility.AppLogger

import com.evdevio.walnut.app.components.SummaryNotification
import com.evdevio.walnut.app.components.Transaction
import com.evdevio.walnut.app.database.WalnutDatabase
import com.evdevio.walnut.app.components.WalnutAlarmManager
import com.evdevio.walnut.app.components.WalnutResourceFactory
import com.evdevio.walnut.app.services.WalnutService
import com.evdevio.walnut.app.summary.R
import com.evdevio.walnut.app.summary.SummaryActivity
import com.evdevio.walnut.app.utility.AppUtils
import com.evdevio.walnut.app.utility.NumberFormatUtils

import com.evdevio.walnut.app.analytics.AnalyticsTracker

import com.evdevio.walnut.app.analytics.EventsManager
import com.evdevio.walnut.app.analytics.AnalyticsEvent

import androidx.preference.PreferenceManager

import com.evdevio.walnut.app.utility.TextUtils2

import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.roundToLong

/**
 * Holds no per-instance state, so every work item is handled on its own from its Intent and the
 * default preferences.
 */
class SummaryAlarmJobIntentService: JobIntentService() {
    companion object {
        @JvmStatic
        fun enqueueSummaryAlarmWork(context: Context, intent: Intent) {
            AppLogger.debug("SummaryAlarmJobIntentService", "enqueueWork $intent")
            // JobIntentService runs the work through JobScheduler on Android O and later, and as a
            // started service holding a wake lock on older versions. Either way onHandleWork
            // receives this same Intent.
            JobIntentService.enqueueWork(
                context, SummaryAlarmJobIntentService::class.java, 2002,
                intent
            )
        }
    }

    /**
     * Runs on a background worker thread, so the database queries and view rendering below do not
     * block the main thread. The work item is finished when this method returns.
     */
    override fun onHandleWork(intent: Intent) {

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Nothing at all happens before setup has finished, alarm re-registration included.
        // Because the default is false, a missing preference also returns early.
        if (!preferences.getBoolean("Pref-SetupComplete", false)) {
            return
        }

        AppLogger.debug("SummaryAlarmJobIntentService", "onHandleWork $intent")

        // A missing "jobId" extra yields 0. Like any other unlisted value, it matches no branch,
        // and this when has no else, so the work item does nothing.
        when (intent.getIntExtra("jobId", 0)) {
            // Boot and time-zone changes both rebuild every alarm through the same setupAlarms
            // call. Android clears registered alarms on reboot, and local clock times move when
            // the zone changes.
            4 -> {
                AppLogger.info("SummaryAlarmJobIntentService", "Launching for BOOT COMPLETE")
                WalnutAlarmManager.setupAlarms(this)
            }
            8 -> {
                AppLogger.info("SummaryAlarmJobIntentService", "Launching for TIMEZONE changed - resetting alarms")
                WalnutAlarmManager.setupAlarms(this)
            }
            6 -> {
                AppLogger.info("SummaryAlarmJobIntentService", "Launching for ALARM ACTION - resetting alarms")
                val intentExtra = intent.extras
                // The !! throws a NullPointerException when the Intent carries no extras at all.
                // If the extras exist but lack this key, getInt returns 0 and the else branch logs
                // it.
                when (intentExtra!!.getInt("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE")) {
                    // Daily summary. It either skips straight to rescheduling, or it builds a
                    // notification covering the period from yesterday at the configured summary
                    // time up to mEnd.
                    5006 -> {
                        val walnutDatabase = WalnutDatabase.getInstance(this)
                        val numFormat: NumberFormat = NumberFormatUtils.getNumberFormat(this)
                        val eventsManager: EventsManager =
                            AnalyticsTracker.getEventsManager(applicationContext)
                        val sharedPrefsManager: SharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(applicationContext.applicationContext)
                        AppLogger.debug(
                            "SummaryAlarmManager",
                            "SUMMARY PENDING ALARM 5006"
                        )
                        // -1 is the default when the value was never stored. Only the value 5
                        // changes behaviour: it skips the daily notification on Sundays, and on
                        // other days it drops the " today" suffix from the title.
                        val remoteConfigABTestSUmmary =
                            sharedPrefsManager.getLong("Pref-SummaryStatRemoteConfig", -1)
                        if (remoteConfigABTestSUmmary == 5L && Calendar.getInstance()
                                .get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                        ) {
                            // On a skipped Sunday nothing is shown, but the next daily alarm is
                            // still set, so the daily chain continues.
                            WalnutAlarmManager.setupNextSummaryAlarm(this)
                        } else {
                            // Only the hour and minute are read from this timestamp, and they are
                            // read in the device's default time zone. A stored value at a fixed
                            // UTC instant can therefore produce different local clock times in
                            // different zones.
                            val savedSummaryTime = sharedPrefsManager
                                .getLong(
                                    "Pref-Summary-Time",
                                    79200000L
                                )

                            val summaryCal = Calendar.getInstance()
                            summaryCal.timeInMillis = savedSummaryTime

                            // Builds today's date at the summary hour and minute, with seconds and
                            // milliseconds zeroed. For example, a summary time of 21:30 gives
                            // today at 21:30:00.000.
                            val mStart = Calendar.getInstance()
                            mStart.timeInMillis = System.currentTimeMillis()
                            mStart.set(Calendar.HOUR_OF_DAY, summaryCal.get(Calendar.HOUR_OF_DAY))
                            mStart.set(Calendar.MINUTE, summaryCal.get(Calendar.MINUTE))
                            mStart.set(Calendar.SECOND, 0)
                            mStart.set(Calendar.MILLISECOND, 0)

                            // The daily and weekly branches both use channel string "1009" and the
                            // logo icon. The message, action and picture are filled in later
                            // through setters.
                            val summary = SummaryNotification(
                                this,
                                getString(R.string.daily_summary_title),
                                null,
                                null,
                                R.drawable.ic_logo,
                                null,
                                "1009"
                            )

                            // Moves the start back one day. A 21:30 summary on the 10th queries
                            // from 21:30 on the 9th. The same shifted value is later handed to
                            // SummaryActivity as the summary start.
                            mStart.add(Calendar.DAY_OF_MONTH, -1)
                            AppLogger.debug("SummaryAlarmManager", "Summary start date : " + mStart.time)
                            // mEnd starts from the current moment and is then adjusted by
                            // TextUtils2.setMonthEnd, so the end of the queried range is whatever
                            // that helper sets.
                            val mEnd = Calendar.getInstance().apply {
                                TextUtils2.setMonthEnd(this)
                            }
                            val totalSpend = walnutDatabase.getTotalSpend(mStart.time, mEnd.time)

                            val sb = StringBuilder()
                            val eventValue: Int
                            val summaryText =
                                if (remoteConfigABTestSUmmary == 5L) "" else " today"
                            // The test is an exact comparison with 0.0. Any other result, negative
                            // included, takes the "spent" title. For example, 450.0 becomes the
                            // formatted amount followed by " spent today", or by " spent" alone
                            // when the remote value is 5.
                            if (totalSpend == 0.0) {
                                summary.updateTitle("No spends$summaryText")
                                eventValue = 0
                            } else {
                                summary.updateTitle("${numFormat.format(totalSpend)} spent$summaryText")
                                eventValue = 1
                            }

                            // eventValue is 0 for no spends and 1 otherwise. The same value is
                            // also put on the SummaryActivity intent below.
                            eventsManager.track(
                                AnalyticsEvent.DailySummary(eventValue)
                            )

                            // Sets the calendars to the first and last day of the current month,
                            // each then passed through the TextUtils2 month helpers, to get the
                            // month-to-date figure for the message and the image.
                            val startCal = Calendar.getInstance()
                            startCal.set(
                                Calendar.DAY_OF_MONTH,
                                startCal.getActualMinimum(Calendar.DAY_OF_MONTH)
                            )
                            TextUtils2.setMonthStart(startCal)

                            val endCal = Calendar.getInstance()
                            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH))
                            TextUtils2.setMonthEnd(endCal)

                            val totalSpendsMonth =
                                walnutDatabase.getTotalSpend(startCal.time, endCal.time)
                            // A month total of -1.0 is treated as "no value": the builder stays
                            // empty and both messages become empty strings. Otherwise the text
                            // reads as the formatted total, then " in ", then the month's full
                            // name in the default locale.
                            if (totalSpendsMonth != -1.0) {
                                sb.append(numFormat.format(totalSpendsMonth)).append(" in ")
                                    .append(
                                        startCal.getDisplayName(
                                            Calendar.MONTH,
                                            Calendar.LONG,
                                            Locale.getDefault()
                                        )
                                    )
                            }
                            // The message and the summary message receive identical text.
                            summary.setMessage(sb.toString())
                            summary.setSummaryMessage(sb.toString())

                            // The activity receives the start of the queried period, which is
                            // yesterday at the summary time, not the moment the alarm fired.
                            val summaryStart = mStart.timeInMillis
                            val mTimeExpIntent =
                                Intent(this@SummaryAlarmJobIntentService, SummaryActivity::class.java)
                            mTimeExpIntent.putExtra("summaryType", SummaryActivity.DAILY_SUMMARY)
                            mTimeExpIntent.putExtra("summaryStartTime", summaryStart)
                            mTimeExpIntent.putExtra("eventValue", eventValue)

                            // Adding the intent with its parent stack lets back navigation from
                            // SummaryActivity go to its declared parents. Request code 5008 is
                            // used only by this daily branch, and FLAG_CANCEL_CURRENT drops any
                            // earlier PendingIntent with that code so the new extras take effect.
                            var mTimeExpTaskStackBuilder =
                                TaskStackBuilder.create(this@SummaryAlarmJobIntentService)
                            val pendingIntent = if (TextUtils2.supportsMutablePendingIntents()) {
                                mTimeExpTaskStackBuilder.addNextIntentWithParentStack(mTimeExpIntent)
                                mTimeExpTaskStackBuilder.getPendingIntent(
                                    5008,
                                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
                                )
                            } else {
                                mTimeExpTaskStackBuilder =
                                    TaskStackBuilder.create(this@SummaryAlarmJobIntentService)
                                mTimeExpTaskStackBuilder.addNextIntentWithParentStack(mTimeExpIntent)
                                mTimeExpTaskStackBuilder.getPendingIntent(
                                    5008,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                                )
                            }
                            summary.addAction(
                                R.drawable.ic_done,
                                getString(R.string.summary_review_pfm_details),
                                pendingIntent
                            )

                            // The cancel request carries notification id 5015, the same id this
                            // notification is posted under further down.
                            val laterIntent = Intent(this, WalnutService::class.java).putExtra("NotificationId", 5015)
                                .setAction("walnut.service.CancelNotification")
                            // Request code -1 is shared with the weekly branch's "later" intent.
                            // FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and
                            // replaces its extras with these, and PendingIntent matching ignores
                            // extras.
                            val laterPendingIntent =
                                if (TextUtils2.supportsMutablePendingIntents()) {
                                    PendingIntent.getService(
                                        this,
                                        -1,
                                        laterIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                                    )
                                } else {
                                    PendingIntent.getService(
                                        this,
                                        -1,
                                        laterIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                    )
                                }
                            summary.addAction(
                                R.drawable.ic_close,
                                getString(R.string.summary_later_pfm_details),
                                laterPendingIntent
                            )

                            // The screen width in pixels sets the width of the rendered summary
                            // image.
                            val metrics = DisplayMetrics()
                            val wm = this@SummaryAlarmJobIntentService
                                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            wm.defaultDisplay.getMetrics(metrics)

                            // Builds the view that is drawn into the notification picture from
                            // today's total and the month total, with the label "Today".
                            val summaryView = WalnutResourceFactory.getDialySummaryImage(
                                this, ContextCompat.getColor(this, R.color.orangeDark), 3000.0, totalSpend, totalSpendsMonth, "Today"
                            )

                            // Newer releases than M, that is API 24 and above, get a 130 dp tall
                            // image, and older ones get 180 dp. In both cases the width is the
                            // screen width minus 40 dp. For example, on a 1080 px screen where 40
                            // dp is 110 px, the view is measured at exactly 970 px.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                val width = metrics.widthPixels - TextUtils2.dpToPx(40)
                                val height = 130

                                summaryView.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        width,
                                        View.MeasureSpec.EXACTLY
                                    ),
                                    View.MeasureSpec.makeMeasureSpec(
                                        TextUtils2.dpToPx(height),
                                        View.MeasureSpec.EXACTLY
                                    )
                                )
                            } else {
                                val width = metrics.widthPixels - TextUtils2.dpToPx(40)
                                val height = 180

                                summaryView.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                        width,
                                        View.MeasureSpec.EXACTLY
                                    ),
                                    View.MeasureSpec.makeMeasureSpec(
                                        TextUtils2.dpToPx(height),
                                        View.MeasureSpec.EXACTLY
                                    )
                                )
                            }
                            // The bitmap takes its size from the measured dimensions, so measure()
                            // must run first. createBitmap throws if either size is zero or
                            // negative.
                            val bm =
                                Bitmap.createBitmap(
                                    summaryView.measuredWidth, summaryView.measuredHeight,
                                    Bitmap.Config.ARGB_8888
                                )
                            val canvas = Canvas(bm)
                            // The view is never attached to a window, so it has to be laid out by
                            // hand at the origin before draw(). Without this step its children
                            // would have no positions.
                            summaryView.layout(
                                0, 0, summaryView.measuredWidth, summaryView
                                    .measuredHeight
                            )
                            summaryView.draw(canvas)

                            // Tapping the notification body fires the same PendingIntent as the
                            // review action.
                            summary.setContentIntent(pendingIntent)
                            summary.setNotificationId(5015)
                            summary.setAlert(true)
                            summary.setPicture(bm)
                            summary.show()

                            // This line is reached only after show() returns. An exception earlier
                            // in this branch leaves no next daily alarm set here.
                            WalnutAlarmManager.setupNextSummaryAlarm(this)
                        }
                    }
                    // Weekly summary. It compares the previous full week with the week before it,
                    // and it always shows a notification before rescheduling.
                    5013 -> {
                        val walnutDatabase = WalnutDatabase.getInstance(this)
                        val numFormat: NumberFormat = NumberFormatUtils.getNumberFormat(this)
                        val sharedPrefsManager: SharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(applicationContext.applicationContext)
                        val eventsManager: EventsManager =
                            AnalyticsTracker.getEventsManager(applicationContext)
                        AppLogger.debug(
                            "SummaryAlarmManager",
                            "WEEKLY SUMMARY PENDING ALARM 5013"
                        )
                        val summary = SummaryNotification(
                            this,
                            getString(R.string.weekly_summary_title),
                            null,
                            null,
                            R.drawable.ic_logo,
                            null,
                            "1009"
                        )
                        // Despite the names, after these steps mEnd holds the beginning of the
                        // previous week and mStart holds its end. The query receives (beginning,
                        // end), and thisWeekTotal covers the previous full week, not the current
                        // one.
                        val mEnd: Calendar = Calendar.getInstance(Locale.US)
                        // Each of the four calendars is created with Locale.US and passed through
                        // setWeekStart with the preferences before any week arithmetic, so they
                        // all share the same week rules.
                        AppUtils.CalendarHelper.setWeekStart(sharedPrefsManager, mEnd)
                        mEnd.add(Calendar.WEEK_OF_YEAR, -1)
                        AppUtils.CalendarHelper.setWeekBegin(mEnd)
                        val mStart: Calendar = Calendar.getInstance(Locale.US)
                        AppUtils.CalendarHelper.setWeekStart(sharedPrefsManager, mStart)
                        mStart.time = mEnd.time
                        AppUtils.CalendarHelper.setWeekEnd(mStart)
                        AppLogger.debug("SummaryAlarmManager", "mStart:${mStart.time} mEnd:${mEnd.time}")
                        // The first argument is null and the second is every expense type from
                        // Transaction, so the total covers all expenses in the range.
                        val thisWeekTotal =
                            walnutDatabase.getExpenseTotal(
                                null,
                                Transaction.getAllExpenseTypes(),
                                mEnd.time,
                                mStart.time
                            )
                        // Steps back one week from the end of the previous week and takes that
                        // week's beginning. mEndLastWeek then becomes that week's end. The query
                        // again passes the beginning first, as for thisWeekTotal.
                        val mStartLastWeek: Calendar = Calendar.getInstance(Locale.US)
                        AppUtils.CalendarHelper.setWeekStart(sharedPrefsManager, mStartLastWeek)
                        // The week before the previous one is found by starting from the previous
                        // week's end and stepping back one week.
                        mStartLastWeek.time = mStart.time
                        mStartLastWeek.add(Calendar.WEEK_OF_YEAR, -1)
                        AppUtils.CalendarHelper.setWeekBegin(mStartLastWeek)
                        val mEndLastWeek: Calendar = Calendar.getInstance(Locale.US)
                        AppUtils.CalendarHelper.setWeekStart(sharedPrefsManager, mEndLastWeek)
                        mEndLastWeek.time = mStartLastWeek.time
                        AppUtils.CalendarHelper.setWeekEnd(mEndLastWeek)
                        val lastWeekTotal =
                            walnutDatabase.getExpenseTotal(null, Transaction.getAllExpenseTypes(), mStartLastWeek.time, mEndLastWeek.time)
                        val eventName : String //Spends or No Spends
                        val eventAction : Int //1 if spends, 0 if No Spends

                        // These are the defaults for the no-spends case. The message changes only
                        // when thisWeekTotal is exactly 0.0, so a negative total keeps the
                        // standard message.
                        var title = getString(R.string.summary_weekly_notification_title_no_spends)
                        var message = getString(R.string.summary_weekly_notification_message)

                        // Only when both weeks have positive totals is a relative change computed.
                        // For example, a previous-previous week of 2000 and a previous week of
                        // 2500 give percent 0.25 and percentChange 25, which produces an "up"
                        // title. A previous week of 1500 gives -0.25, which produces a "down"
                        // title.
                        if (lastWeekTotal > 0 && thisWeekTotal > 0) {
                            val percent = (thisWeekTotal - lastWeekTotal)/lastWeekTotal
                            val percentChange = 100*percent
                            val percentSummary : String
                            // A decrease always passes this test, because percentChange is then
                            // negative. The "> 1000%" text appears only when the newer week is at
                            // least 11 times the older one, for example 11000 against 1000.
                            if (percentChange < 1000) {
                                // The percent format uses the default locale with no fraction
                                // digits by default, and it is given the absolute value, so 0.254
                                // and -0.254 both print as "25%". Direction is carried only by
                                // which title string is chosen.
                                percentSummary = NumberFormat.getPercentInstance().format(Math.abs(percent))
                            } else if (percent > 0) {
                                percentSummary = "> 1000%"
                            } else {
                                percentSummary = "< 1000%"
                            }

                            // roundToLong rounds to the nearest whole number, so changes between
                            // about -0.5% and 0.5% count as no change. For example, 2000 against
                            // 2004 gives 0.2, which rounds to 0, and the title shows the formatted
                            // amount instead of a percentage.
                            if (percentChange.roundToLong() == 0L) {
                                title = getString(R.string.summary_weekly_notification_title_spends, numFormat.format(thisWeekTotal))
                            } else {
                                if (percent > 0) {
                                    title = getString(R.string.summary_weekly_notification_title_spends_up_status, percentSummary)
                                } else {
                                    title = getString(R.string.summary_weekly_notification_title_spends_down_status, percentSummary)
                                }
                            }
                            eventName = "Spends"
                            eventAction = 1
                        } else {
                            // This covers a positive previous week when the week before it had no
                            // positive total: the title shows the amount with no comparison.
                            if (thisWeekTotal > 0) {
                                title = getString(R.string.summary_weekly_notification_title_spends, numFormat.format(thisWeekTotal))
                                eventName = "Spends"
                                eventAction = 1
                            } else {
                                eventName = "No spends"
                                eventAction = 0
                                // A total of exactly zero replaces the message with a fixed
                                // escaped string.
                                if (thisWeekTotal == 0.0) {
                                    message = "\ud83d\ude0e"
                                }
                            }
                        }

                        summary.updateTitle(title)
                        // The event records the name, the raw total and the 1/0 action, matching
                        // the values set in the branches above.
                        eventsManager.track(
                            AnalyticsEvent.WeeklySummary(
                                eventName,
                                thisWeekTotal,
                                eventAction
                            )
                        )

                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        bigTextStyle.bigText(message)
                        // As in the daily branch, the message and the summary message receive the
                        // same text.
                        summary.setMessage(message)
                        summary.setSummaryMessage(message)

                        // Taken from mStart, which holds the end of the previous week as described
                        // above.
                        val summaryStart = mStart.timeInMillis
                        val mTimeExpIntent =
                            SummaryActivity.launchIntentForWeeklySummary(this@SummaryAlarmJobIntentService, summaryStart)
                        mTimeExpIntent.putExtra("eventValue", eventAction)
                        var mTimeExpTaskStackBuilder =
                            TaskStackBuilder.create(this@SummaryAlarmJobIntentService)
                        // Request code 5014 is separate from the daily 5008, so the two review
                        // PendingIntents do not replace each other.
                        val pendingIntent = if (TextUtils2.supportsMutablePendingIntents()) {
                            mTimeExpTaskStackBuilder.addNextIntentWithParentStack(mTimeExpIntent)
                            mTimeExpTaskStackBuilder.getPendingIntent(
                                5014,
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
                            )
                        } else {
                            mTimeExpTaskStackBuilder =
                                TaskStackBuilder.create(this@SummaryAlarmJobIntentService)
                            mTimeExpTaskStackBuilder.addNextIntentWithParentStack(mTimeExpIntent)
                            mTimeExpTaskStackBuilder.getPendingIntent(
                                5014,
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )
                        }
                        summary.addAction(
                            R.drawable.ic_done,
                            getString(R.string.summary_review_pfm_details),
                            pendingIntent
                        )

                        // The cancel request carries notification id 5014, matching the id this
                        // weekly notification is posted under.
                        val laterIntent = Intent(this, WalnutService::class.java).putExtra("NotificationId", 5014)
                                .setAction("walnut.service.CancelNotification")
                        val laterPendingIntent = if (TextUtils2.supportsMutablePendingIntents()) {
                            PendingIntent.getService(
                                this,
                                -1,
                                laterIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                            )
                        } else {
                            PendingIntent.getService(
                                this,
                                -1,
                                laterIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        }
                        summary.addAction(
                            R.drawable.ic_close,
                            getString(R.string.summary_later_pfm_details),
                            laterPendingIntent
                        )

                        val metrics = DisplayMetrics()
                        val wm =
                            this@SummaryAlarmJobIntentService.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        wm.defaultDisplay.getMetrics(metrics)

                        // Computes the current month's total the same way as the daily branch, for
                        // display in the image.
                        val startCal = Calendar.getInstance()
                        startCal.set(
                            Calendar.DAY_OF_MONTH,
                            startCal.getActualMinimum(Calendar.DAY_OF_MONTH)
                        )
                        TextUtils2.setMonthStart(startCal)
                        val endCal = Calendar.getInstance()
                        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH))
                        TextUtils2.setMonthEnd(endCal)
                        val totalSpendsMonth =
                            walnutDatabase.getTotalSpend(startCal.time, endCal.time)

                        // Uses the same image factory as the daily branch, fed with the weekly
                        // total and the label "This Week".
                        val summaryView = WalnutResourceFactory.getDialySummaryImage(
                                this, ContextCompat.getColor(this, R.color.orangeDark), 3000.0, thisWeekTotal,
                            totalSpendsMonth,
                            "This Week"
                        )

                        // The sizing rules are the same as the daily branch: 130 dp above M, 180
                        // dp otherwise, and the width is the screen minus 40 dp.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            val width = metrics.widthPixels - TextUtils2.dpToPx(40)
                            val height = 130

                            summaryView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    width,
                                    View.MeasureSpec.EXACTLY
                                ),
                                View.MeasureSpec.makeMeasureSpec(
                                    TextUtils2.dpToPx(height),
                                    View.MeasureSpec.EXACTLY
                                )
                            )
                        } else {
                            val width = metrics.widthPixels - TextUtils2.dpToPx(40)
                            val height = 180

                            summaryView.measure(
                                View.MeasureSpec.makeMeasureSpec(
                                    width,
                                    View.MeasureSpec.EXACTLY
                                ),
                                View.MeasureSpec.makeMeasureSpec(
                                    TextUtils2.dpToPx(height),
                                    View.MeasureSpec.EXACTLY
                                )
                            )
                        }
                        // The order matters here too: measure, create a bitmap of the measured
                        // size, lay out at the origin, then draw into the bitmap's canvas.
                        val bm =
                            Bitmap.createBitmap(
                                summaryView.measuredWidth, summaryView.measuredHeight,
                                Bitmap.Config.ARGB_8888
                            )
                        val canvas = Canvas(bm)
                        summaryView.layout(
                            0, 0, summaryView.measuredWidth, summaryView
                                .measuredHeight
                        )
                        summaryView.draw(canvas)

                        // Posted under id 5014, the same id the "later" action asks WalnutService
                        // to cancel.
                        summary.setContentIntent(pendingIntent)
                        summary.setNotificationId(5014)
                        summary.setAlert(true)
                        summary.setPicture(bm)
                        summary.show()

                        // This line is reached only after show() returns, and it schedules the
                        // next weekly alarm independently of the daily chain.
                        WalnutAlarmManager.setupNextWeeklySummaryAlarm(this)
                    }
                    else -> { AppLogger.debug("SummaryAlarmManager", "UNKNOWN ALARM REQ CODE : ${intentExtra.getInt("walnut.service.WALNUT_ALARM_EXTRA_REQUEST_CODE")}") }
                }
                // Logged for every jobId 6 work item, including one with an unknown request code,
                // after its branch has finished.
                AppLogger.debug("SummaryAlarmManager", "Completed service @ " + SystemClock.elapsedRealtime())
            }
        }
    }
}
