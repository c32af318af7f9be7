// Stand-in for the YPP SDK's answer to an SMS result report (com.pritavan.ypp.sdk): "00" once the server holds
// the binding SMS from the device; otherwise the device is not yet bound.
package com.pritavan.ypp.sdk;

public class SmsResultResponse {

    public Result result;

    public static class Result {
        public String statusCode;
        public String statusMessage;
    }
}
