// Stand-in for the YPP SDK's SimSlotResolverOne (com.pritavan.ypp.sdk): the active subscription in SIM slot 1, or null.
package com.pritavan.ypp.sdk;

import android.annotation.SuppressLint;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public final class SimSlotResolverOne {

    private SimSlotResolverOne() {
    }

    @SuppressLint("MissingPermission")
    public static SubscriptionInfo resolve(SubscriptionManager subscriptionManager) {
        return subscriptionManager == null ? null : subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
    }
}
