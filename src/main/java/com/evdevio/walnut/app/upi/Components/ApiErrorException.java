/*
 * Checked exception carrying an API error code and message; the second constructor also attaches
 * the UPIResponse and uses errorMsg as the exception message, while the first leaves response
 * null.
 */
package com.evdevio.walnut.app.upi.Components;

public class ApiErrorException extends Exception {
    public String errorCode;
    public String errorMsg;
    public UPIResponse response;

    public ApiErrorException(String message, String errorCode, String errorMsg)
    {
        super(message);

        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public ApiErrorException(String errorMsg, String errorCode, UPIResponse response)
    {
        super(errorMsg);
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
        this.response = response;
    }
}
