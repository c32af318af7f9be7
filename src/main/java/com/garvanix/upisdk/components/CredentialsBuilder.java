/*
 * Gathers the inputs for a credentials request through chained add methods. build then checks
 * them, derives the salt JSON, the HMAC trust value and the controls JSON, adds optional pay-info
 * and configuration JSON, and passes all of these to UPIService once the service reports ready.
 * The reply arrives on mLocalResultReceiver, which unpacks the error details and encrypted
 * credential blocks and forwards them to the caller's UPIResultReceiver. All state lives in
 * instance fields, so every add call has to come before build, and build uses whatever value was
 * set last.
 */
package com.garvanix.upisdk.components;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvanix.upisdk.services.UPIService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialsBuilder {
    private static final String TAG = "CredentialsBuilder";
    private String mPayerVPA = null;
    private String mPayeeVPA = null;
    /**
     * Filled by addCreds. build will not call the service while this is null, so at least one
     * addCreds call is required.
     */
    private ArrayList<CredsAllowed.Creds> mCreds = null;
    private Configuration mConfigs = null;
    private String mControls = null;
    private String mConfiguration = null;
    private String mSalt = null;
    private String mPayInfo = null;
    private ArrayList<PayInfo> mPayInfoList = null;
    private String mTrust = null;
    private String mKey = null;
    private String mToken = null;
    /**
     * This is the caller's callback. It is separate from mLocalResultReceiver, which is the
     * receiver handed to the service.
     */
    private UPIResultReceiver mResultReceiver = null;
    private String mDeviceId = null;
    private String mAppId = null;
    private String mMobile = null;
    private String mTxnId = null;
    private String mTxnAmount = null;

    /**
     * mobile must not be null, because its length is read. A 10-digit number gets 91 in front, so
     * ten digits become twelve. Any other length is kept unchanged.
     */
    public CredentialsBuilder(String deviceId, String appId, String mobile) {
        this.mDeviceId = deviceId;
        this.mAppId = appId;
        if (mobile.length() == 10) {
            this.mMobile = "91" + mobile;
        } else {
            this.mMobile = mobile;
        }
    }

    /**
     * Each call appends one entry, so calling it twice with the same subtype adds two entries.
     */
    public CredentialsBuilder addCreds(String type, String subtype, String dType, String dLength) {
        if (mCreds == null) {
            mCreds = new ArrayList<>();
        }
        CredsAllowed.Creds creds = new CredsAllowed.Creds(type, subtype, dType, dLength);
        mCreds.add(creds);
        return this;
    }

    public CredentialsBuilder addConfigs(Configuration configs) {
        this.mConfigs = configs;
        return this;
    }

    public CredentialsBuilder addTxnId(String txnId) {
        this.mTxnId = txnId;
        return this;
    }

    public CredentialsBuilder addTxnAmount(String txnAmount) {
        this.mTxnAmount = txnAmount;
        return this;
    }

    /**
     * build uses the long salt and HMAC forms only when both addresses and the amount are all
     * present.
     */
    public CredentialsBuilder addVPAs(String payerVPA, String payeeVPA) {
        this.mPayerVPA = payerVPA;
        this.mPayeeVPA = payeeVPA;
        return this;
    }

    /**
     * Entries keep their insertion order and are serialized as a JSON array of name/value objects.
     */
    public CredentialsBuilder addPayInfo(String name, String value) {
        if (mPayInfoList == null) {
            mPayInfoList = new ArrayList<>();
        }
        mPayInfoList.add(new PayInfo(name, value));
        return this;
    }

    public CredentialsBuilder addToken(String token) {
        this.mToken = token;
        return this;
    }

    public CredentialsBuilder addKey(String key) {
        this.mKey = key;
        return this;
    }

    public CredentialsBuilder setResultReceiver(UPIResultReceiver resultReceiver) {
        this.mResultReceiver = resultReceiver;
        return this;
    }

    /**
     * If any required input is missing, build logs a message and returns without calling the
     * service, so the caller gets no callback. The required inputs are the key, token, result
     * receiver, transaction id, device id, app id and mobile. The amount and the two addresses are
     * optional, but only as a group.
     */
    public void build(Context context) {
        if (mKey == null) {
            Log.p(TAG, "Missing Key");
            return;
        }
        if (mToken == null) {
            Log.p(TAG, "Missing Token");
            return;
        }
        if (mResultReceiver == null) {
            Log.p(TAG, "Missing Result Receiver");
            return;
        }
        if (mTxnId == null || mDeviceId == null || mAppId == null || mMobile == null) {
            Log.p(TAG, "Missing parameters (TxnId/DeviceId/AppId/Mobile)");
            return;
        }
        // If any one of amount, payee or payer is missing, the short salt is used, which holds
        // only txnId, deviceId, appId and mobile. By default Gson leaves the unset fields out of
        // the JSON.
        if (mTxnAmount == null || mPayeeVPA == null || mPayerVPA == null) {
            Salt salt = new Salt(mTxnId, mDeviceId, mAppId, mMobile);
            mSalt = new Gson().toJson(salt);
        } else {
            Salt salt = new Salt(mTxnId, mTxnAmount, mDeviceId, mAppId, mMobile, mPayerVPA, mPayeeVPA);
            mSalt = new Gson().toJson(salt);
        }
        // This makes the same choice as the salt step. The HMAC input grows from five values to
        // eight only when the amount and both addresses are present, so the two conditions must
        // stay in step.
        if (mTxnAmount == null || mPayeeVPA == null || mPayerVPA == null) {
            mTrust = Util.getHMAC(mTxnId, mAppId, mMobile, mDeviceId, mToken);
        } else {
            mTrust = Util.getHMAC(mTxnId, mTxnAmount, mPayerVPA, mPayeeVPA, mAppId, mMobile, mDeviceId, mToken);
        }
        // With no credential types to capture, nothing is sent to the service.
        if (mCreds != null) {
            CredsAllowed credsAllowed = new CredsAllowed();
            credsAllowed.creds = mCreds;
            mControls = new Gson().toJson(credsAllowed);
            // Pay info and configuration are optional. When they are absent, their strings stay
            // null and are passed to the service as null.
            if (mPayInfoList != null) {
                mPayInfo = new Gson().toJson(mPayInfoList);
            }
            if (mConfigs != null) {
                mConfiguration = new Gson().toJson(mConfigs);
            }
            Log.p(TAG, "\nKey " + mKey);
            Log.p(TAG, "\nTrust " + mTrust);
            Log.p(TAG, "\nControls " + mControls);
            Log.p(TAG, "\nSalt " + mSalt);
            Log.p(TAG, "\nPayInfo " + mPayInfo);
            Log.p(TAG, "\nConfiguration " + mConfiguration);
            // The request is made inside the ready callback, with mLocalResultReceiver as the
            // reply target. The fields are read when that callback runs.
            UPIService.getInstance().isServiceReady(context, new UPIService.OnServiceReadyListener() {
                @Override
                public void OnServiceReady(UPIService service) {
                    service.getCredentials(mKey, mControls, mConfiguration, mSalt, mPayInfo, mTrust, mLocalResultReceiver);
                }
            });
        } else {
            Log.p(TAG, "Missing Cred Block");
        }
    }

    /**
     * Turns the service's reply into a single OnResult call on the caller's receiver.
     */
    public ResultReceiver mLocalResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            String errorCode = null;
            String errorText = null;
            // The error entry is expected to be JSON with errorCode and errorText. If it does not
            // parse, or lacks either key, the numeric resultCode becomes the error code and the
            // raw string becomes the error text.
            String errorData = resultData.getString("error");
            if (errorData != null && !errorData.isEmpty()) {
                Log.p("Error:", errorData);
                try {
                    JSONObject jsonObject = new JSONObject(errorData);
                    errorCode = jsonObject.getString("errorCode");
                    errorText = jsonObject.getString("errorText");
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorCode = String.valueOf(resultCode);
                    errorText = errorData;
                }
            }
            // A resend-OTP result code ends handling early. The caller gets "2" as the error code,
            // "generateOTP" as the text and null for every block, and any credential blocks in the
            // reply are ignored.
            if (resultCode == UPIResultReceiver.RESEND_OTP) {
                mResultReceiver.OnResult(UPIResultReceiver.RESEND_OTP_STRING, "generateOTP", null, null, null, null);
                return;
            }
            HashMap<String, String> credBlocks = (HashMap<String, String>) resultData.getSerializable("credBlocks");
            String otpCredBlock = null;
            String mPinCredBlock = null;
            String nMPinCredBlock = null;
            String aTMPinCredBlock = null;
            // Each value is a JSON string whose data object holds code, ki and
            // encryptedBase64String. These three are joined with commas, so a block reads
            // code,ki,encrypted. A parse failure skips only that entry, and keys other than the
            // four subtypes are ignored.
            if (credBlocks != null) {
                for (String controlName : credBlocks.keySet()) {
                    try {
                        JSONObject json = new JSONObject(credBlocks.get(controlName));
                        Log.p(TAG, json.toString());
                        Log.p(TAG, "Control name : " + controlName);
                        Log.p(TAG, "keyId : " + json.getJSONObject("data").getString("code"));
                        Log.p(TAG, "key index : " + json.getJSONObject("data").getString("ki"));
                        Log.p(TAG, "Encrypted Message from Common Library: " + json.getJSONObject("data").getString("encryptedBase64String"));
                        if (TextUtils.equals(controlName, CredsAllowed.Creds.SUBTYPE_MPIN)) {
                            mPinCredBlock = json.getJSONObject("data").getString("code") + "," + json.getJSONObject("data").getString("ki") + "," + json.getJSONObject("data").getString("encryptedBase64String");
                        } else if (TextUtils.equals(controlName, CredsAllowed.Creds.SUBTYPE_SMS)) {
                            otpCredBlock = json.getJSONObject("data").getString("code") + "," + json.getJSONObject("data").getString("ki") + "," + json.getJSONObject("data").getString("encryptedBase64String");
                        } else if (TextUtils.equals(controlName, CredsAllowed.Creds.SUBTYPE_NMPIN)) {
                            nMPinCredBlock = json.getJSONObject("data").getString("code") + "," + json.getJSONObject("data").getString("ki") + "," + json.getJSONObject("data").getString("encryptedBase64String");
                        } else if (TextUtils.equals(controlName, CredsAllowed.Creds.SUBTYPE_ATMPIN)) {
                            aTMPinCredBlock = json.getJSONObject("data").getString("code") + "," + json.getJSONObject("data").getString("ki") + "," + json.getJSONObject("data").getString("encryptedBase64String");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // When a new MPIN block exists, it goes in the third argument and the MPIN block moves
            // to the fifth. Otherwise the third argument carries the MPIN block, the fifth is null
            // and the sixth carries the ATM PIN block, which may also be null. The error code and
            // text are passed along in every case.
            if (mResultReceiver != null) {
                if (nMPinCredBlock != null) {
                    mResultReceiver.OnResult(errorCode, errorText, nMPinCredBlock, otpCredBlock, mPinCredBlock, null);
                } else {
                    if (aTMPinCredBlock != null) {
                        mResultReceiver.OnResult(errorCode, errorText, mPinCredBlock, otpCredBlock, null, aTMPinCredBlock);
                    } else {
                        mResultReceiver.OnResult(errorCode, errorText, mPinCredBlock, otpCredBlock, null, aTMPinCredBlock);
                    }
                }
            }
        }

    };
}
