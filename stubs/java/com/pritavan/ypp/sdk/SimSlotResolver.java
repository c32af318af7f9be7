// Stand-in for the YPP SDK's SimSlotResolver (com.pritavan.ypp.sdk): the active subscription in SIM slot 0, or null.
package com.pritavan.ypp.sdk;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public final class SimSlotResolver {

    private SimSlotResolver() {
    }

    @SuppressLint("MissingPermission")
    public static SubscriptionInfo resolve(SubscriptionManager subscriptionManager) {
        return subscriptionManager == null ? null : subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
    }
}
