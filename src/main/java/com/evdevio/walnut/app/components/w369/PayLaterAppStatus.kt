package com.evdevio.walnut.app.components.w369

import com.evdevio.walnut.app.utility.AppLogger

/**
 * Ranks pay-later application statuses by level and picks the most advanced one from a list of
 * status names given as strings. Names that match no constant count as UNKNOWN at level 0. The
 * companion's extension predicates group statuses into named states, and the groups overlap: KYC,
 * for example, belongs to three of them.
 */
enum class PayLaterAppStatus(val level: Int) {
    UNKNOWN(0),
    NOT_ACTIVATED(1),
    APPROVED(2),
    CUSTOMER_ACCEPTANCE(3),
    KYC(4),
    DISBURSED(5),
    REJECTED(6);

    companion object {
        private const val TAG = "PayLaterAppStatus"
        private fun fromString(name: String?): PayLaterAppStatus {
            // Builds a name-to-constant map on each call; matching is exact and case-sensitive, so
            // "kyc", an unknown name or null all yield UNKNOWN.
            values().associateBy(PayLaterAppStatus::name)[name]?.let { return it }
            return UNKNOWN
        }

        fun getHighestLevelAppStatus(appStatusList: List<String>?): PayLaterAppStatus {
            // An empty list also gives UNKNOWN, because firstOrNull returns null and fromString
            // maps null to UNKNOWN.
            if(appStatusList == null) return UNKNOWN
            var highestLevelAppStatusItem = appStatusList.firstOrNull()
            val highestLevelAppStatus = fromString(highestLevelAppStatusItem)
            var highestLevelAppStatusLevel = highestLevelAppStatus.level
            appStatusList.drop(1).forEach { appStatusItem ->
                val appStatus = fromString(appStatusItem)
                val appStatusLevel = appStatus.level
                // Strict < keeps the earliest item among equal levels; for example
                // ["APPROVED","foo","KYC"] has levels 2, 0 and 4, so the result is KYC.
                if(highestLevelAppStatusLevel < appStatusLevel) {
                    highestLevelAppStatusItem = appStatusItem
                    highestLevelAppStatusLevel = appStatusLevel
                }
            }
            // Only the winning string is kept during the loop, so it is parsed again here to
            // return its constant.
            val hls = fromString(highestLevelAppStatusItem)
            AppLogger.log(TAG, "Returning HighestLevelAppStatus: $hls")
            return hls
        }

        /**
         * APPROVED also passes isAmazonLineRegistrationInitiatedState, so callers that test
         * several predicates must decide which one wins.
         */
        fun PayLaterAppStatus.isActivateLineState(): Boolean {
            return when(this) {
                NOT_ACTIVATED,
                APPROVED -> true
                else -> false
            }
        }
        fun PayLaterAppStatus.isAmazonLineRegistrationNotInitiatedState(): Boolean {
            return this == NOT_ACTIVATED
        }
        fun PayLaterAppStatus.isAmazonLineRegistrationInitiatedState(): Boolean {
            return when(this) {
                APPROVED,
                CUSTOMER_ACCEPTANCE,
                KYC -> true
                else -> false
            }
        }
        fun PayLaterAppStatus.isVerifyKycState(): Boolean {
            return when(this) {
                CUSTOMER_ACCEPTANCE,
                KYC -> true
                else -> false
            }
        }
        fun PayLaterAppStatus.isLineDisbursedState(): Boolean {
            return this == DISBURSED
        }
        fun PayLaterAppStatus.isLineRejectedState(): Boolean {
            return this == REJECTED
        }
        fun PayLaterAppStatus.isShowSummaryCardState(): Boolean {
            return when(this) {
                CUSTOMER_ACCEPTANCE,
                KYC,
                DISBURSED -> true
                else -> false
            }
        }
    }
}
