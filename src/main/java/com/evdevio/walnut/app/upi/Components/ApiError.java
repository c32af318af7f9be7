/*
 * Holds the details of one failed API call: the API name, error code and message, the raw request
 * or response text, the time it was added and the transaction id. It is either built empty and
 * filled through setters, or built with the five-argument constructor, which leaves _id, modifyCnt
 * and txnUUID at their defaults. toWalnutErrorLog turns it into the backend's error-log model, and
 * toString gives a one-line dump for logging.
 */
package com.evdevio.walnut.app.upi.Components;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLog;

public class ApiError
{
    /**
     * Row id; it stays 0 until set_id is called and is not copied into the backend log.
     */
    private long _id;
    private String apiName;
    private String errorCode;
    private String errorMsg;
    private String requestResponse;
    private long addedOnTime;
    /**
     * Only read and written through its accessors; it appears neither in toString nor in the
     * backend log.
     */
    private int modifyCnt;
    private String txnUUID;

    public ApiError()
    {

    }

    /**
     * txnUUID must be set separately if the backend log should carry a transaction id.
     */
    public ApiError(String api, String errorCode, String errorMsg, String requestResponse, long addedOnTime)
    {
        this.apiName = api;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.requestResponse = requestResponse;
        this.addedOnTime = addedOnTime;
    }

    public long get_id()
    {
        return _id;
    }

    public void set_id(long _id)
    {
        this._id = _id;
    }

    public String getApiName()
    {
        return apiName;
    }

    public void setApiName(String apiName)
    {
        this.apiName = apiName;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public String getRequestResponse()
    {
        return requestResponse;
    }

    public void setRequestResponse(String requestResponse)
    {
        this.requestResponse = requestResponse;
    }

    public int getModifyCnt()
    {
        return modifyCnt;
    }

    public void setModifyCnt(int modifyCnt)
    {
        this.modifyCnt = modifyCnt;
    }

    public long getAddedOnTime()
    {
        return addedOnTime;
    }

    public void setAddedOnTime(long addedOnTime)
    {
        this.addedOnTime = addedOnTime;
    }

    public String getTxnUUID()
    {
        return txnUUID;
    }

    public void setTxnUUID(String txnUUID)
    {
        this.txnUUID = txnUUID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApiError{");
        builder.append("_id=");builder.append(_id);
        builder.append(", apiName='");builder.append(apiName);builder.append('\'');
        builder.append(", errorCode='");builder.append(errorCode);builder.append('\'');
        builder.append(", errorMsg='");builder.append(errorMsg);builder.append('\'');
        // The requestResponse value is printed under the label request.
        builder.append(", request='");builder.append(requestResponse);builder.append('\'');
        builder.append(", txnUUID='");builder.append(txnUUID);builder.append('\'');
        builder.append(", addedOnTime='");builder.append(addedOnTime);builder.append('\'');
        builder.append('}');
        return builder.toString();
    }


    /**
     * Copies apiName, errorCode, requestResponse, addedOnTime and txnUUID into a new log object;
     * the other fields of this object are not carried over.
     */
    public WalnutMUPIErrorLog toWalnutErrorLog()
    {
        WalnutMUPIErrorLog wLog = new WalnutMUPIErrorLog();
        wLog.setApiName(apiName);
        wLog.setErrCode(errorCode);
        wLog.setRequestresponse(requestResponse);
        wLog.setErrorTimestamp(addedOnTime);
        wLog.setTransactionUuid(txnUUID);

        return wLog;
    }
}
