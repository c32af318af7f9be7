// Stand-in for the YPP SDK's SendSmsResponse (com.pritavan.ypp.sdk): the server's answer to a send request: the
// text to send (referenceData), where to send it, and how long to wait for it.
package com.pritavan.ypp.sdk;

public class SendSmsResponse {

    public Result result;

    public static class Result {
        public String statusCode;
        public String statusMessage;
        public String referenceData;
        public String destination;
        public String intervalSeconds;
        public String totalSeconds;
    }
}
