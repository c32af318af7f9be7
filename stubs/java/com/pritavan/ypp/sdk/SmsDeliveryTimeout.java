// Stand-in for the YPP SDK's SmsDeliveryTimeout (com.pritavan.ypp.sdk): once an interval has passed after the
// binding SMS went out, asks the server whether it arrived (SendOutwardSMSActivity.reportSmsResult).
package com.pritavan.ypp.sdk;

import android.content.Context;
import android.os.Handler;

public class SmsDeliveryTimeout implements Runnable {

    private final SendOutwardSMSActivity activity;
    private final Context context;
    private final Handler handler;
    final int intervalMillis;
    final int numberOfRetries;

    public SmsDeliveryTimeout(SendOutwardSMSActivity activity, Context context, Handler handler, int intervalMillis, int numberOfRetries) {
        this.activity = activity;
        this.context = context;
        this.handler = handler;
        this.intervalMillis = intervalMillis;
        this.numberOfRetries = numberOfRetries;
    }

    @Override
    public void run() {
        SendOutwardSMSActivity.reportSmsResult(activity, context, handler);
    }
}
