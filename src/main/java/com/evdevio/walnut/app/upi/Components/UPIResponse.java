/*
 * Holds the Gson-mapped result of a UPI call: a success flag, a response code, transaction
 * references and optional app data. Its helper methods sort the result into true success (success
 * true and code "0"), rejected (success true and code "ZA") and pending (code 91, 92 or any code
 * in the list from UPIUtil).
 */
package com.evdevio.walnut.app.upi.Components;

import android.text.TextUtils;

import com.evdevio.walnut.app.WalnutApp;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UPIResponse {
    @Expose
    @SerializedName("success")
    public Boolean success;
    @Expose
    @SerializedName("response")
    public String response;
    @Expose
    @SerializedName("message")
    public String message;
    @Expose
    @SerializedName("BankRRN")
    public String bankRRN;
    @Expose
    @SerializedName("UpiTranlogId")
    public String upiTranLogId;
    @Expose
    @SerializedName("UserProfile")
    public String userProfile;
    @Expose
    @SerializedName("SeqNo")
    public String seqNo;
    @Expose
    @SerializedName("PayerApprovalRef")
    public String payerApprovalRef;
    @Expose
    @SerializedName("PayeeApprovalRef")
    public String payeeApprovalRef;
    @Expose
    @SerializedName("MobileAppData")
    public UPIAppData appData;

    /**
     * Response code constants compared against the response field.
     */
    public static String RC_1006 = "1006";
    public static String RC_91 = "91";
    public static String RC_92 = "92";
    public static String RC_U66 = "U66";
    public static String RC_ZA = "ZA";

    public UPIResponse(){

    }


    /**
     * Boolean.TRUE.equals treats a missing success value as false. TextUtils.equals treats a null
     * response as not equal to "0".
     */
    public boolean isTrueSuccess(){
        return (Boolean.TRUE.equals(success) && TextUtils.equals(response, "0"));
    }

    /**
     * Builds the code list again on every call. Unlike the other checks, it ignores success and
     * looks only at the code.
     */
    public boolean isPending() {
        ArrayList<String> upiPendingResponseCode = new ArrayList<>();
        upiPendingResponseCode.add(RC_91);
        upiPendingResponseCode.add(RC_92);

        upiPendingResponseCode.addAll(UPIUtil.getUPIPendingErrorCodeList(WalnutApp.getInstance()));
        return upiPendingResponseCode.contains(response);
    }

    /**
     * Applies the same pending check as isPending to a code the caller supplies.
     */
    public static boolean isPendingResponseCode(String response){
        ArrayList<String> upiPendingResponseCode = new ArrayList<>();
        upiPendingResponseCode.add(RC_91);
        upiPendingResponseCode.add(RC_92);

        upiPendingResponseCode.addAll(UPIUtil.getUPIPendingErrorCodeList(WalnutApp.getInstance()));
        return upiPendingResponseCode.contains(response);
    }

    public boolean isRejected(){
        return (Boolean.TRUE.equals(success) && TextUtils.equals(response, RC_ZA));
    }

    /**
     * Callers must ensure MobileAppData was present. With appData null this dereference throws
     * NullPointerException, which toPrettyString guards against.
     */
    public String getData() {
        return appData.appData;
    }

    /**
     * Joins the entries with no separators, and a null field prints as "null".
     */
    public String toPrettyString(){
        String pretty = "";
        pretty += "success : " + success;
        pretty += "response : " + response;
        pretty += "message : " + message;
        pretty += "BankRRN : " + bankRRN;
        pretty += "upiTranLogId : "  + upiTranLogId;
        pretty += "userProfile : "  + userProfile;
        pretty += "seqNo : "  + seqNo;
        pretty += "payerApprovalRef : "  + payerApprovalRef;
        pretty += "payeeApprovalRef : "  + payeeApprovalRef;
        pretty += "mobileAppData : "  + (appData == null ? "null" : appData.toPrettyString());

        return pretty;
    }
}
