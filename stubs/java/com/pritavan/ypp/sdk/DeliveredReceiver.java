// Stand-in for the YPP SDK's DeliveredReceiver (com.pritavan.ypp.sdk): the delivery report of the binding SMS is
// only logged; the server tells whether the SMS arrived.
package com.pritavan.ypp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeliveredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("YppSdk", "binding SMS delivery report " + getResultCode());
    }
}
