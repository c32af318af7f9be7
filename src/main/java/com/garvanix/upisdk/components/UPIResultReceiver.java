/*
 * A callback base class whose OnResult does nothing, so a subclass has to override it to receive
 * results.
 */
package com.garvanix.upisdk.components;

public class UPIResultReceiver {
    public static int RESEND_OTP = 2;
    public static String RESEND_OTP_STRING = "2";

    public void OnResult(String errorCode, String errorText, String nMPinCredBlock, String otpCredBlock, String mPinCredBlock, String atmpinCredBlock) {}
}
