/*
 * Reports app analytics to a CleverTap client: profile attributes go out at once through
 * pushProfile or onUserLogin, while named events all pass through pushEvent. pushEvent can hold
 * events back. Once setCtEventDelay stores a deadline under Pref-CTPushEventsTime, events are
 * appended to a JSON list under Pref-CTPendingPushEvents instead of being sent. sendQueuedEvents
 * replays that list in order, then drops the deadline and empties the list, so later events go
 * straight out. It runs either from the coroutine that setCtEventDelay starts or from the first
 * pushEvent call made after the deadline has passed.
 */
package com.evdevio.walnut.app.analytics.clevertap

import android.content.Context
import androidx.preference.PreferenceManager
import cn.AppLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.getPref
import me.getSharedPreferences2
import me.isNotEmpty
import me.putValue
import v9.ClevertapEvents
import x8.CleverTapClient
import java.util.TimeZone

/**
 * Each interface method either records an event with a fixed name and an optional property map, or
 * pushes a one-key profile update; the context is used only to reach preferences.
 */
class ClevertapEventsImpl(val context: Context, private val cleverTapAPI: CleverTapClient): ClevertapEvents {

    private val logTag = "ClevertapEventsImpl"

    override fun sendUserProfile(userId: String, phone: String?) {
        val profileUpdate: HashMap<String, Any> = HashMap()

        // The owner name falls back to an empty string, so Name is always set, while Phone and
        // Email are added only when present.
        val ownerName = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref("Pref-Owner-Name", "")
        val emailId = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref("Pref-AccountName", "")

        profileUpdate["Identity"]= userId
        profileUpdate["Name"]= ownerName
        if (phone != null) {
            profileUpdate["Phone"]= phone
        }

        if (isNotEmpty(emailId)) {
            profileUpdate["Email"]= emailId
        }

        // The display name of the default time zone is sent, not its ID.
        val timezone = TimeZone.getDefault()
        profileUpdate["Tz"]= timezone.displayName

        val pfmOnboarded = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref("Pref-SetupComplete", false)
        profileUpdate["PFM_ONBOARDED"]= pfmOnboarded

        // Sent as a login rather than a profile push, with userId as the Identity value.
        cleverTapAPI.onUserLogin(profileUpdate)
    }

    override fun sendUserIdentity() {
        val profileUpdate: HashMap<String, Any> = HashMap()
        val emailId = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref("Pref-AccountName", "")

        if (isNotEmpty(emailId)) {
            profileUpdate["Email"] = emailId
        }

        // The profile, which holds at most the email, is pushed only when a GA4UserID value is
        // stored; with no email the pushed map is empty.
        val ga4UserID = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref<String>("GA4UserID")
        if (ga4UserID != null) {
            cleverTapAPI.pushProfile(profileUpdate)
        }
    }

    override fun activatePfmCardClicked() {
        // Events without properties pass null as the action map.
        pushEvent("ACTIVATE_PFM_CARD_CLICKED", null)
    }

    override fun pfmEnabledButtonClicked() {
        pushEvent("PFM_ENABLED_BUTTON_CLICKED", null)
    }

    override fun pfmOnboardedSuccess() {
        pushEvent("PFM_ONBOARDED_SUCCESS", null)
    }

    override fun homeTabOpened() {
        pushEvent("HOME_TAB_OPENED", null)
    }

    override fun pfmTabOpened() {
        pushEvent("PFM_TAB_OPENED", null)
    }

    override fun headerBannerCardClicked(cardUUID: String) {
        // The card's UUID is sent under the CardName key.
        pushEvent("HEADER_BANNER_CARD_CLICKED", mapOf("CardName" to cardUUID))
    }

    override fun headerBannerButtonClicked(buttonName: String?) {
        // A null button name sends the event with no properties rather than with a null value.
        pushEvent("HEADER_BANNER_BUTTON_CLICKED", if (buttonName != null) mapOf("ButtonName" to buttonName) else null)
    }

    override fun sendPfmOnboarded(status: Boolean) {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["PFM_ONBOARDED"] = status

        // Profile updates like this bypass the event queue and are pushed at once, whatever
        // deadline is stored.
        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun sendNotificationEnabled(enabled: Boolean) {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["HasNotificationEnabled"] = enabled

        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun splitEntryAddOptionClicked() {
        pushEvent("SPLITENTRY_ADD_OPTION_CLICKED", null)
    }

    override fun createSplitGroupOptionClicked() {
        pushEvent("CREATE_SPLITGROUP_OPTION_CLICKED", null)
    }

    override fun customContentCardClicked(cardUUID: String) {
        pushEvent("CUSTOM_CONTENT_CARD_CLICKED", mapOf("CardName" to cardUUID))
    }

    override fun splitGroupCreated() {
        pushEvent("SPLITGROUP_CREATED", null)
    }

    override fun splitEntryAdded() {
        pushEvent("SPLITENTRY_ADDED", null)
    }

    override fun shopCardClicked() {
        pushEvent("SHOP_CARD_CLICKED", null)
    }

    override fun shopTabOpened() {
        pushEvent("SHOP_TAB_OPENED", null)
    }

    override fun paylaterTabOpened() {
        pushEvent("PAYLATER_TAB_OPENED", null)
    }

    override fun amzPaylaterTabOpened() {
        pushEvent("AMZ_PAYLATER_TAB_OPENED", null)
    }

    override fun creditTabOpened() {
        pushEvent("CREDIT_TAB_OPENED", null)
    }

    override fun paylaterActivateButtonClicked() {
        pushEvent("PAYLATER_ACTIVATE_BUTTON_CLICKED", null)
    }

    override fun verifyTabKycCardClicked() {
        pushEvent("VERIFY_TAB_KYC_CARD_CLICKED", null)
    }

    override fun verifyHomeKycCardClicked() {
        pushEvent("VERIFY_HOME_KYC_CARD_CLICKED", null)
    }

    override fun axplSignupButtonClicked() {
        pushEvent("AXPL_SIGNUP_BUTTON_CLICKED", null)
    }

    override fun plSignupButtonClicked() {
        pushEvent("PL_SIGNUP_BUTTON_CLICKED", null)
    }

    override fun fdSignupButtonClicked() {
        pushEvent("FD_SIGNUP_BUTTON_CLICKED", null)
    }

    override fun payBillClicked() {
        pushEvent("PAY_BILL_CLICKED", null)
    }

    override fun activatePaylaterCardClicked() {
        pushEvent("ACTIVATE_PAYLATER_CARD_CLICKED", null)
    }

    override fun fdJourneyEntryCardClicked() {
        pushEvent("FD_JOURNEY_ENTRY_CARD_CLICKED", null)
    }

    override fun fdJourneyEntryCardDismissed() {
        pushEvent("FD_JOURNEY_ENTRY_CARD_DISMISSED", null)
    }

    override fun fdSummaryCardClicked() {
        pushEvent("FD_SUMMARY_CARD_CLICKED", null)
    }

    override fun mobileVerified() {
        pushEvent("MOBILE_VERIFIED", null)
    }

    override fun fdPermissionsGranted() {
        pushEvent("FD_PERMISSIONS_GRANTED", null)
    }

    override fun setCtEventDelay(pushDelay: Long?) {
        // pushDelay is in seconds, and null means 10 seconds. For pushDelay 5, delayTime is 5000
        // ms and the stored deadline is the current time plus 5000.
        val delayTime = if (pushDelay != null) pushDelay*1000 else 10_000L
        // Storing this key is what switches pushEvent into queueing mode.
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).putValue("Pref-CTPushEventsTime", (System.currentTimeMillis() + delayTime))
        // Flush the queued events once the delay has passed
        GlobalScope.launch(Dispatchers.IO) {
            AppLogger.d(logTag, "setCTEventDelay $delayTime")
            // The coroutine runs in GlobalScope, so it is not cancelled with any caller's
            // lifecycle. Calling this again starts a second timer and moves the deadline.
            delay(delayTime)
            sendQueuedEvents()
        }
    }

    override fun resetPushEventsTime() {
        // Writing 0 keeps the key present, so pushEvent still queues, because its send branch
        // needs a non-zero deadline. Only sendQueuedEvents removes the key and ends queueing.
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).putValue("Pref-CTPushEventsTime", 0L)
    }

    override fun sendPersonalLoanOffer(hasOffer: Boolean) {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["HAS_PERSONAL_LOAN_OFFER"] = hasOffer

        cleverTapAPI.pushProfile(profileUpdate)
    }

    //Personal Loan events
    override fun plTopUpFromLandingScreen() {
        // Each top-up or auto-debit event shares its event name with the others of its kind and
        // differs only in EventSource.
        pushEvent("PL_TOPUP_OPTION_CLICKED", mapOf("EventSource" to "PLTabLandingScreen"))
    }

    override fun plTopUpFromSummaryCard() {
        pushEvent("PL_TOPUP_OPTION_CLICKED", mapOf("EventSource" to "PLSummaryCardTopUpButton"))
    }

    override fun plAutoDebitSetupFromOverflowMenu() {
        pushEvent("PL_AUTO_DEBIT_SETUP_CLICKED", mapOf("EventSource" to "PLTabOverflowMenu"))
    }

    override fun plAutoDebitSetupFromPaymentSheet() {
        pushEvent("PL_AUTO_DEBIT_SETUP_CLICKED", mapOf("EventSource" to "PLPaymentBottomSheet"))
    }

    override fun plTopUpFromOverflowNudge() {
        pushEvent("PL_TOPUP_OPTION_CLICKED", mapOf("EventSource" to "OverflowMenuNudge"))
    }

    override fun plTopUpFromLoanDashboard() {
        pushEvent("PL_TOPUP_OPTION_CLICKED", mapOf("EventSource" to "LoanDashboard"))
    }

    override fun sendPersonalLoanStatus() {
        val profileUpdate: HashMap<String, Any> = HashMap()
        // This only ever sets the flag to true; nothing here clears it.
        profileUpdate["HAS_PERSONAL_LOAN"] = true

        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun sendTopupOffer(hasOffer: Boolean) {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["HAS_TOPUP_OFFER"] = hasOffer

        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun plTopUpCardClicked() {
        pushEvent("PL_TOPUP_CARD_CLICKED", null)
    }

    override fun plTabOpened() {
        pushEvent("PL_TAB_OPENED", null)
    }

    override fun plSummaryCardClicked() {
        pushEvent("PL_SUMMARY_CARD_CLICKED", null)
    }

    override fun sendAxplLineStatus() {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["HAS_AXPL_LINE"] = true

        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun sendAmzplLineStatus() {
        val profileUpdate: HashMap<String, Any> = HashMap()
        profileUpdate["HAS_AMZPL_LINE"] = true

        cleverTapAPI.pushProfile(profileUpdate)
    }

    override fun trackMerchantCardClicked(merchantID: String, merchantName: String, withOffers: Boolean) {
        pushEvent("MERCHANT_CARD_CLICKED", mapOf(
            "MerchantId" to merchantID,
            "MerchantName" to merchantName,
            "WithOffers" to withOffers))
    }

    override fun trackThemeChanged(themeChangedTo: String, themeChangedFrom: String?) {
        // themeChangedFrom may be null, and it is then sent as a null property value.
        pushEvent("APP_THEME_CHANGED", mapOf(
            "ThemeChangedTo" to themeChangedTo,
            "ThemeChangedFrom" to themeChangedFrom))
    }

    override fun trackShopOfferCardClicked(merchantId: String?, tag: String) {
        // A null merchantId is kept as a null property value.
        pushEvent("SHOP_OFFER_CARD_CLICKED", mapOf(
            "MerchantId" to merchantId,
            "MerchantTag" to tag))
    }

    override fun logout() {
        // This goes through the same queue as other events, so a logout event is held while a
        // deadline is pending.
        pushEvent("LOGOUT", null)
    }

    override fun redirectedToMerchant(merchantID: String, merchantName: String, withOffers: Boolean) {
        pushEvent("REDIRECTED_TO_MERCHANT", mapOf(
            "MerchantId" to merchantID,
            "MerchantName" to merchantName,
            "WithOffers" to withOffers))
    }

    // While a push time is stored, events are queued until that time has passed
    fun pushEvent(event: String, actions: Map<String, Any?>?) {

        // With no stored deadline no delay was requested, so the event goes out at once.
        if (!context.getSharedPreferences2().contains("Pref-CTPushEventsTime")) {
            cleverTapAPI.pushEvent(event, actions)
        } else {
            val delayedTime = context.getSharedPreferences2().getPref("Pref-CTPushEventsTime", 0L)

            // The deadline has passed, so the backlog is flushed first to keep queued events ahead
            // of this one. Example: with a deadline at T+10000, an event at T+3000 is queued, and
            // one at T+12000 triggers the flush and is then sent.
            if ( delayedTime != 0L && System.currentTimeMillis() >= delayedTime ) {
                sendQueuedEvents()
                cleverTapAPI.pushEvent(event, actions)
            } else {
                val gson = Gson()
                val pendingEventJson = context.getSharedPreferences2().getPref("Pref-CTPendingPushEvents", "")
                val itemListType = object : TypeToken<MutableList<EventData>>() {}.type
                // Gson returns null for an empty stored string, so the first queued event starts a
                // new list.
                var queuedEventList: MutableList<EventData>? = gson.fromJson(pendingEventJson, itemListType)
                if (queuedEventList == null) {
                    queuedEventList = mutableListOf<EventData>()
                }
                queuedEventList.add(EventData(event, actions))

                val json = gson.toJson(queuedEventList)
                // The whole list is read, extended and rewritten for every queued event.
                context.getSharedPreferences2().putValue("Pref-CTPendingPushEvents", json)
            }
        }
    }

    /**
     * Gson stores this as an object with name and actions fields. This is the queue format that
     * pushEvent writes and sendQueuedEvents reads back.
     */
    data class EventData(
        val name: String,
        val actions: Map<String, Any?>?,
    )

    /**
     * Replays the stored queue through the client in its saved order, then ends queueing.
     */
    fun sendQueuedEvents() {
        AppLogger.d(logTag, "sendQueuedEvents")
        val gson = Gson()
        val pendingEventJson = PreferenceManager.getDefaultSharedPreferences(context.applicationContext).getPref("Pref-CTPendingPushEvents", "")
        val itemListType = object : TypeToken<List<EventData?>?>() {}.type
        val queuedEventList: List<EventData>? = gson.fromJson(pendingEventJson, itemListType)

        /**
         * The loop is skipped when isNotEmpty rejects the parsed list, but the cleanup below runs
         * either way.
         */
        if (isNotEmpty(queuedEventList)) {
            for (eventData in queuedEventList!!) {
                cleverTapAPI.pushEvent(eventData.name, eventData.actions)
            }
        }
        /**
         * Removing the deadline key, rather than zeroing it, returns pushEvent to immediate
         * sending; the queue is then reset to an empty string.
         */
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit().remove("Pref-CTPushEventsTime").apply()
        PreferenceManager.getDefaultSharedPreferences(context.applicationContext).putValue("Pref-CTPendingPushEvents", "")
    }
}
