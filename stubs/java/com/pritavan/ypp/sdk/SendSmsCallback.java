// Stand-in for the YPP SDK's SendSmsCallback (com.pritavan.ypp.sdk): the server's answer whether the binding SMS
// arrived. "00": the device is registered and the screen finishes with RESULT_OK; otherwise it asks again after
// the interval until the retries are used up, then finishes with the server's status.
package com.pritavan.ypp.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import retrofit2.Call;
import retrofit2.Response;

public class SendSmsCallback implements ApiCallback<SmsResultResponse> {

    private final SendOutwardSMSActivity activity;
    private final Handler handler;

    public SendSmsCallback(SendOutwardSMSActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onServerUnreachable() {
        activity.finishWithError("Server not reachable", "DB118");
    }

    @Override
    public void onFailure(Call<SmsResultResponse> call, Throwable t) {
        activity.finishWithError("Server not reachable", "DB118");
    }

    @Override
    public void onResponse(Call<SmsResultResponse> call, Response<SmsResultResponse> response) {
        SmsResultResponse body = response.body();
        if (body == null || body.result == null) {
            activity.finishWithError("Unknown Error", "DB011");
        } else if ("00".equals(body.result.statusCode)) {
            activity.registerDevice(activity.simId);
            activity.shouldReportOnStop = false;
            activity.loadingOverlay.dismiss();
            Intent result = new Intent();
            result.putExtra("status_code", body.result.statusCode);
            result.putExtra("referenceData", activity.referenceData);
            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        } else if (activity.retryCount < activity.timeoutTask.numberOfRetries) {
            activity.retryCount++;
            handler.postDelayed(activity.timeoutTask, activity.timeoutTask.intervalMillis);
        } else {
            activity.finishWithError(body.result.statusMessage, body.result.statusCode);
        }
    }
}
