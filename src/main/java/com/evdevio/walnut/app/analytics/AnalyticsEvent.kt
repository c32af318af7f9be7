/*
 * Defines analytics events as a small class hierarchy. The runtime simple class name of each
 * subtype becomes the event name, and its constructor arguments become an ordered parameter map.
 * Events with no data are singleton objects, and events that carry data are classes built once per
 * send. Summary hands out fixed instances through its companion. EventsManager reads name and
 * params when it logs an event, and toString renders both together.
 */
package com.evdevio.walnut.app.analytics

/**
 * An analytics event: its name (the event type's) and parameters, as [EventsManager] logs them. The events the
 * screens send are the nested types.
 */
open class AnalyticsEvent(vararg params: Pair<String, Any?>) {
    /**
     * Computed on each read from the runtime class, so a subtype gets its own name without an
     * override. Example: MerchantClicked yields "MerchantClicked", because simpleName leaves out
     * the outer AnalyticsEvent. Renaming a subtype therefore renames its logged event.
     */
    val name: String get() = javaClass.simpleName
    /**
     * linkedMapOf keeps the order in which the subtype passed its pairs, so logs list parameters
     * in declaration order. A duplicate key keeps the later value but stays at the first key's
     * position. Null values stay in the map as entries.
     */
    val params: Map<String, Any?> = linkedMapOf(*params)

    /**
     * Example: MerchantClicked("Cafe", 7, true) prints MerchantClicked{name=Cafe, merchantId=7,
     * fromSearch=true}.
     */
    override fun toString() = "$name$params"

    /**
     * Objects are singletons, so every send of one of them logs the same instance with an empty
     * parameter map.
     */
    object AllAccountsOpened : AnalyticsEvent()
    object AllTransactions : AnalyticsEvent()
    object AmazonPayLaterBalanceCardClicked : AnalyticsEvent()
    object AmazonPayLaterUnlockCardClicked : AnalyticsEvent()
    object AxioPayLaterCardClicked : AnalyticsEvent()
    object AxioPayLaterSummaryClicked : AnalyticsEvent()
    /**
     * Classes store their values at construction, and a null argument becomes a null entry rather
     * than being left out.
     */
    class BannerClicked(uuid: String?) : AnalyticsEvent("uuid" to uuid)
    class BannerTagClicked(tag: String?) : AnalyticsEvent("tag" to tag)
    class CategoryChanged(isCredit: Boolean) : AnalyticsEvent("isCredit" to isCredit)
    class CategoryItemEvent(item: Any?) : AnalyticsEvent("item" to item)
    class CategoryRemoved(isCredit: Boolean) : AnalyticsEvent("isCredit" to isCredit)
    object CloseClick : AnalyticsEvent()
    object ConversionRateUpdated : AnalyticsEvent()
    object CreditBack : AnalyticsEvent()
    object CreditCategoryChanged : AnalyticsEvent()
    class CtEventDelay(delay: Any?) : AnalyticsEvent("delay" to delay)
    class CustomCardClicked(uuid: String?) : AnalyticsEvent("uuid" to uuid)
    class DailySummary(value: Any?) : AnalyticsEvent("value" to value)
    class DocumentDownloadEvent(documentId: Any?) : AnalyticsEvent("documentId" to documentId)
    class DownloadClicked(documentId: Any?) : AnalyticsEvent("documentId" to documentId)
    object EditGroup : AnalyticsEvent()
    object EmiPaymentAndPreCloseClicked : AnalyticsEvent()
    object GroupImageCameraClicked : AnalyticsEvent()
    object GroupImageGalleryClicked : AnalyticsEvent()
    object GroupImageRemoved : AnalyticsEvent()
    object GroupImageSelected : AnalyticsEvent()
    object GroupMembersEdited : AnalyticsEvent()
    object GroupOpened : AnalyticsEvent()
    object GroupSaveClicked : AnalyticsEvent()
    object GroupSettlementNotificationClicked : AnalyticsEvent()
    object InAppReviewShown : AnalyticsEvent()
    class LocationPermissionEvent(status: String?) : AnalyticsEvent("status" to status)
    /**
     * MerchantClicked and MerchantClickedEvent log under different names, so they are counted
     * separately. Their third key also differs: fromSearch here, isTopMerchant in the other.
     */
    class MerchantClicked(name: String?, merchantId: Any?, fromSearch: Boolean) :
        AnalyticsEvent("name" to name, "merchantId" to merchantId, "fromSearch" to fromSearch)
    class MerchantClickedEvent(name: String?, merchantId: Any?, isTopMerchant: Boolean) :
        AnalyticsEvent("name" to name, "merchantId" to merchantId, "isTopMerchant" to isTopMerchant)
    class MerchantDetailsViewed(name: String?, merchantId: Any?, hasOffer: Boolean) :
        AnalyticsEvent("name" to name, "merchantId" to merchantId, "hasOffer" to hasOffer)
    class MerchantRedirected(name: String?, merchantId: Any?, launchMethod: Any?, success: Boolean) :
        AnalyticsEvent("name" to name, "merchantId" to merchantId,
            "launchMethod" to launchMethod, "success" to success)
    object MonthTransactionsOpened : AnalyticsEvent()
    object Navigate : AnalyticsEvent()
    object PayLaterDayZeroCheckStarted : AnalyticsEvent()
    class PermissionStatus(granted: Boolean) : AnalyticsEvent("granted" to granted)
    object PersonalLoanAgreementsOpened : AnalyticsEvent()
    object PersonalLoanCardClicked : AnalyticsEvent()
    object PersonalLoanTabOpened : AnalyticsEvent()
    object PfmSetupLandingOpened : AnalyticsEvent()
    object PfmTabOpened : AnalyticsEvent()
    object PhotoAdded : AnalyticsEvent()
    class PromotionClicked(merchantId: Any?, tag: String?) :
        AnalyticsEvent("merchantId" to merchantId, "tag" to tag)
    object PromotionEvent : AnalyticsEvent()
    object RefreshEvent : AnalyticsEvent()
    object RegularBilledYesClicked : AnalyticsEvent()
    object SearchEvent : AnalyticsEvent()
    object SearchOpened : AnalyticsEvent()
    /**
     * screen is non-nullable, unlike most String parameters here, so every caller must supply a
     * value.
     */
    class ScreenOpened(screen: String) : AnalyticsEvent("screen" to screen)
    /**
     * Some constructor names differ from the logged keys: ownerSetByOTPLabel is logged as
     * ownerSetByOTP and ownerLabel as owner. Searching logs by the constructor names will miss
     * them.
     */
    class SessionStarted(
        ownerSetByOTPLabel: Any?, ownerLabel: Any?, rulesVersion: Any?, needsMigration: Any?, dateTimeAutomatic: Any?
    ) : AnalyticsEvent("ownerSetByOTP" to ownerSetByOTPLabel, "owner" to ownerLabel, "rulesVersion" to rulesVersion,
        "needsMigration" to needsMigration, "dateTimeAutomatic" to dateTimeAutomatic
    )
    /**
     * Same key as CtEventDelay, but logged under its own name.
     */
    class SetCtEventDelay(delay: Any?) : AnalyticsEvent("delay" to delay)
    class SetUserIds(userId: Any?, userIdCt: Any?, deviceId: Any?) :
        AnalyticsEvent("userId" to userId, "userIdCt" to userIdCt, "deviceId" to deviceId)
    class SettleReminderSent(withMessage: Boolean) : AnalyticsEvent("withMessage" to withMessage)
    object SettleUp : AnalyticsEvent()
    class SetupStatus(status: Any?) : AnalyticsEvent("status" to status)
    object ShareGroup : AnalyticsEvent()
    object SplitTxn : AnalyticsEvent()
    object SplitTxnFromMenu : AnalyticsEvent()
    class ShareTapped(cardUuid: String?) : AnalyticsEvent("cardUuid" to cardUuid)
    class ShopPromotionClicked(merchantId: Any?, tag: String?) :
        AnalyticsEvent("merchantId" to merchantId, "tag" to tag)
    object ShopTabOpened : AnalyticsEvent()
    object ShortSmsEvent : AnalyticsEvent()
    object SplitEditClicked : AnalyticsEvent()
    /**
     * Logged under the key screen, the same key ScreenOpened uses, even though the argument is
     * named screenName.
     */
    class SummaryOpened(screenName: String?, value: Any?) :
        AnalyticsEvent("screen" to screenName, "value" to value)
    object SyncCompleted : AnalyticsEvent()
    object TagAdded : AnalyticsEvent()
    object TransactionNoteAdded : AnalyticsEvent()
    /**
     * Carries the same three keys as SetUserIds but logs under a different name, so the two are
     * counted apart.
     */
    class UserIdentified(userId: Any?, userIdCt: Any?, deviceId: Any?) :
        AnalyticsEvent("userId" to userId, "userIdCt" to userIdCt, "deviceId" to deviceId)
    object UserIdsSet : AnalyticsEvent()
    object WalnutPrimeDashboardOpened : AnalyticsEvent()
    object WalnutPrimeLoanCardShown : AnalyticsEvent()
    class WeeklySummary(name: String?, total: Any?, action: Any?) :
        AnalyticsEvent("name" to name, "total" to total, "action" to action)

    /** The summary screen's events. */
    class Summary private constructor(state: String) : AnalyticsEvent("state" to state) {
        // The constructor is private, so the instances declared here are the only ones. Each one
        // logs its state string as its single parameter.
        companion object {
            @JvmField
            val LOADED = Summary("loaded")
        }
    }
}
