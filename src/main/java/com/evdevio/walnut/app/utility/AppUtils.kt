/*
 * Most members are one-line forwards to Util and DateTimeUtil under other names, and several names
 * lead to the same helper. A few do their own small work: the night-mode check, the colour blend,
 * sharing text, opening a transaction, resending queued SMS, tinting progress bars and reading
 * setup flags. The nested objects repeat some of the date forwards for callers that use those
 * names, and the top-level extensions add a network check, an install check and decimal trimming.
 */
package com.evdevio.walnut.app.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.core.graphics.ColorUtils
import com.evdevio.walnut.app.R
import com.evdevio.walnut.app.ShowTxnActivity
import com.evdevio.walnut.app.WalnutApp
import com.google.api.client.util.DateTime
import com.evdevio.walnut.app.components.Util
import com.evdevio.walnut.app.components.Util.DateTimeUtil
import com.evdevio.walnut.app.db.DBHelper
import com.evdevio.walnut.app.prioritysms.components.SmsUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The other versions' names for the main program's helpers in [Util] and [DateTimeUtil]: each
 * member does what the helper it names does.
 */
object AppUtils {

    /**
     * Broadcast actions and extra keys; the sender and the receivers must use the same strings.
     */
    const val BROADCAST_GROUP_DELETED = "walnut.app.GROUP_DELETED"
    const val BROADCAST_SPLIT_DELETED = "walnut.app.SPLIT_DELETED"
    const val GROUP_ID = "GroupId"
    const val GROUP_TXN_ID = "GroupTxnId"

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Float = Util.dpToPx(context, dp)

    @JvmStatic
    fun isEmpty(text: CharSequence?) = text.isNullOrEmpty()

    @JvmStatic
    fun toCamelCase(text: String?): String? = Util.toCamelCase(text)

    /**
     * toDisplayName and formatName give the same result.
     */
    @JvmStatic
    fun toDisplayName(text: String?): String? = Util.toCamelCaseName(text)

    @JvmStatic
    fun formatName(text: String?): String? = Util.toCamelCaseName(text)

    @JvmStatic
    fun isDarkTheme(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic
    fun isDarkModeEnabled(context: Context) = isDarkTheme(context)

    @JvmStatic
    fun getDatePickerTheme() = Util.getDatePickerDialogTheme()

    /** The group's colour laid over the screen background, as the group screens tint with it. */
    @JvmStatic
    fun setGroupColor(context: Context, backgroundColor: Int, groupColor: Int): Int =
        ColorUtils.blendARGB(backgroundColor, groupColor, 0.2f)

    @JvmStatic
    fun shareText(activity: Activity, text: String?, title: String?) {
        // A chooser is shown every time, even when only one app can take the text.
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, title))
    }

    /** Home launches are counted while the home screen's tap targets are to be shown. */
    @JvmStatic
    fun shouldCountHomeLaunch(context: Context) = Util.shouldShowTapTarget(context)

    /** The biometric prompt (Android 9) can unlock; before it the device credential screen does. */
    @JvmStatic
    fun isSecurityPromptSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /** Opens the transaction screen on the transaction with this uuid; nothing when there is none. */
    @JvmStatic
    fun openTransaction(activity: Activity, txnUuid: String?) {
        // Returns early when the database has no transaction with this uuid.
        val txn = WalnutApp.getInstance().dbHelper.getTransactionByUUID(txnUuid) ?: return
        // The screen gets the row's _id under "StaTxnId", not the uuid.
        activity.startActivity(Intent(activity, ShowTxnActivity::class.java).putExtra("StaTxnId", txn._id))
    }

    /** Sends again the outgoing SMS still marked as sending (the app stopped before they went). */
    @JvmStatic
    fun sendQueuedSms(context: Context) {
        // Sends one SMS per row still in the sending state, each with a null first argument.
        for (sms in DBHelper.getInstance(context).allSendingSms) {
            SmsUtil.sendSms(null, sms.number, sms.body, sms)
        }
    }

    /** PFM setup (reading the SMS, the first analysis) has not been completed yet. */
    @JvmStatic
    fun isOnboardingNeeded(context: Context) =
        !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Pref-SetupComplete", false)

    /** Gives the progress bars under the view the app's colour. */
    @JvmStatic
    fun initProgressBar(view: View) {
        // A depth-first walk that tints every ProgressBar and descends into every ViewGroup; other
        // views are left alone.
        if (view is ProgressBar) {
            val tint = ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.colorPrimary))
            view.progressTintList = tint
            // Both tints are set so the colour shows in determinate and indeterminate mode.
            view.indeterminateTintList = tint
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) initProgressBar(view.getChildAt(i))
        }
    }

    @JvmStatic
    fun getShortMonthName(calendar: Calendar): String = DateTimeUtil.getShortMonth(calendar)

    @JvmStatic
    fun getMonthYearText(calendar: Calendar): String = DateTimeUtil.getMonthNameWithYearAlways(calendar)

    @JvmStatic
    fun getDayCount(start: Calendar, end: Calendar) = DateTimeUtil.daysBetween(start, end)

    @JvmStatic
    fun getWeekCount(start: Calendar, end: Calendar) = DateTimeUtil.weeksBetween(start, end)

    @JvmStatic
    fun getMonthCount(start: Calendar, end: Calendar) = DateTimeUtil.monthsBetween(start, end)

    /**
     * Counts the credit-card bill cycles between the two dates, through
     * DateTimeUtil.monthsCyclesBetweenForCC.
     */
    @JvmStatic
    fun getBillCycleCount(start: Calendar, end: Calendar) = DateTimeUtil.monthsCyclesBetweenForCC(start, end)

    @JvmStatic
    fun setToBillCycleStart(calendar: Calendar, cycleDay: Int): Calendar =
        DateTimeUtil.setTimeToBeginningOfCycle(calendar, cycleDay)

    @JvmStatic
    fun setToBillCycleEnd(calendar: Calendar, cycleDay: Int): Calendar =
        DateTimeUtil.setTimeToEndOfCycle(calendar, cycleDay)

    @JvmStatic
    fun setToEndOfDay(calendar: Calendar): Calendar = DateTimeUtil.setTimeToEndofDay(calendar)

    @JvmStatic
    fun setToStartOfMonth(calendar: Calendar): Calendar = DateTimeUtil.setTimeToBeginningOfMonth(calendar)

    @JvmStatic
    fun setToEndOfMonth(calendar: Calendar): Calendar = DateTimeUtil.setTimeToEndOfMonth(calendar)

    /** Keeps at most the given digits before and after the decimal point of an amount field. */
    class AmountTextWatcher(amountField: EditText, digitsBefore: Int, digitsAfter: Int) :
        Util.AmountChangeListener(amountField, digitsBefore, digitsAfter)

    /**
     * Repeats AppUtils' month bounds under these names.
     */
    object DateUtils {
        @JvmStatic
        fun setToStartOfMonth(calendar: Calendar) = AppUtils.setToStartOfMonth(calendar)

        @JvmStatic
        fun setToEndOfMonth(calendar: Calendar) = AppUtils.setToEndOfMonth(calendar)
    }

    /**
     * Date helpers the backup and transaction screens call by these names.
     */
    object CalendarHelper {
        /** Dates as the backup screens show them, e.g. "12 Mar 2021". */
        @JvmField
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

        @JvmStatic
        fun getTxnFormattedDate(calendar: Calendar): String = DateTimeUtil.getTxnFormattedDate(calendar)

        @JvmStatic
        fun getFormattedDate(calendar: Calendar): String = DateTimeUtil.getFormattedDateString(calendar)

        /** A backup's time as the server sends it (RFC 3339) in milliseconds; 0 when it has none. */
        @JvmStatic
        fun parseBackupTime(time: String?): Long =
            if (time.isNullOrEmpty()) 0L else try { DateTime.parseRfc3339(time).value } catch (e: NumberFormatException) { 0L }

        /**
         * normalize and setStartOfDay both move the calendar to the start of its day.
         */
        @JvmStatic
        fun normalize(calendar: Calendar): Calendar = DateTimeUtil.setTimeToBeginningOfDay(calendar)

        @JvmStatic
        fun setStartOfDay(calendar: Calendar): Calendar = DateTimeUtil.setTimeToBeginningOfDay(calendar)

        @JvmStatic
        fun setEndOfDay(calendar: Calendar): Calendar = DateTimeUtil.setTimeToEndofDay(calendar)

        @JvmStatic
        fun setStartOfMonth(calendar: Calendar): Calendar = DateTimeUtil.setTimeToBeginningOfMonth(calendar)

        /** Applies the week start the summary settings chose (Saturday or the locale's). */
        @JvmStatic
        fun setWeekStart(prefs: SharedPreferences, calendar: Calendar) =
            DateTimeUtil.setStartOfWeekByRemoteConfig(prefs, calendar)

        /**
         * setWeekBegin and setWeekEnd ignore the week-start setting that setWeekStart applies.
         */
        @JvmStatic
        fun setWeekBegin(calendar: Calendar) = DateTimeUtil.setTimeToBeginningOfWeek(calendar)

        @JvmStatic
        fun setWeekEnd(calendar: Calendar) = DateTimeUtil.setTimeToEndOfWeek(calendar)
    }
}

/** Whether a network connection is up. */
fun Context.isNetworkAvailable(): Boolean = TextUtils2.isNetworkAvailable(this)

/**
 * An install set up by the older Walnut setup and not yet by the W369 one: it still needs its
 * data moved over, and the one-time resets of newer setups don't apply to it.
 */
fun Context.isLegacyInstall(): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    // True only when the older setup flag is set and the W369 flag is not. With both set it is
    // false, and with neither set it is also false.
    return prefs.getBoolean("Pref-SetupComplete", false) && !prefs.getBoolean("Pref-W369SetupComplete", false)
}

/** An amount's text without its decimal part ("₹0.00" -> "₹0"). */
fun String.removeDecimalPoint(): String = TextUtils2.trimDecimalPoint(this)
