// Stand-in for the YPP SDK's RegistrationResponse (com.pritavan.ypp.sdk): the server's answer to a device
// registration.
package com.pritavan.ypp.sdk;

public class RegistrationResponse {

    public Result result;

    public static class Result {
        public String statusCode;
        public String statusMessage;
    }
}
