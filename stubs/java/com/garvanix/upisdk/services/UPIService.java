// Stand-in for the UPI SDK's UPIService, the link to the bank's UPI common library (device
// challenge, app registration, credential blocks). No bank library is bound and no PIN pad is
// shown: the answers are worked out from what the caller sends. A credential block for each
// control asked for carries the key's code and ki and a SHA-256 digest of the subtype, salt and
// trust; anything missing or unreadable comes back as an error.
package com.garvanix.upisdk.services;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

public class UPIService {

    private static final String TAG = "UPIService";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    private static UPIService sInstance;

    private boolean mBound;

    public interface OnServiceReadyListener {
        void OnServiceReady(UPIService service);
    }

    private UPIService() {
    }

    public static synchronized UPIService getInstance() {
        if (sInstance == null) {
            sInstance = new UPIService();
        }
        return sInstance;
    }

    /** Hands this service to the listener, or null when there is no context to bind with. */
    public void isServiceReady(Context context, OnServiceReadyListener listener) {
        mBound = context != null;
        listener.OnServiceReady(mBound ? this : null);
    }

    public void unbindService() {
        mBound = false;
    }

    /** A fresh challenge for the device, or null when the type or the device id is missing. */
    public String getChallenge(String type, String deviceId) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(deviceId)) {
            return null;
        }
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        return Base64.encodeToString(sha256(type + "|" + deviceId + "|"
                + Base64.encodeToString(nonce, Base64.NO_WRAP)), Base64.NO_WRAP);
    }

    /** Registers the app for the device; false when a value is missing or the HMAC is not Base64. */
    public boolean registerApp(String appId, String mobile, String deviceId, String hmac) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(deviceId)
                || TextUtils.isEmpty(hmac)) {
            Log.w(TAG, "registerApp: missing value");
            return false;
        }
        try {
            return Base64.decode(hmac, Base64.DEFAULT).length > 0;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "registerApp: HMAC is not Base64");
            return false;
        }
    }

    /**
     * Answers through the receiver: "credBlocks" maps each subtype of the controls to its block
     * JSON {"type", "subtype", "data": {"code", "ki", "encryptedBase64String"}}; on a problem,
     * "error" holds {"errorCode", "errorText"}.
     */
    public void getCredentials(String keyCode, String controls, String configuration, String salt,
                               String payInfo, String trust, ResultReceiver receiver) {
        Bundle result = new Bundle();
        try {
            if (!mBound) {
                throw new CredentialsException("SERVICE", "The service is not bound");
            }
            if (TextUtils.isEmpty(salt) || TextUtils.isEmpty(trust)) {
                throw new CredentialsException("TRUST", "Salt or trust missing");
            }
            String[] codeAndKi = readKeyCodeAndIndex(keyCode);
            JSONArray creds = readCreds(controls);
            HashMap<String, String> credBlocks = new HashMap<>();
            for (int i = 0; i < creds.length(); i++) {
                JSONObject cred = creds.getJSONObject(i);
                String subtype = cred.optString("subtype");
                JSONObject data = new JSONObject()
                        .put("code", codeAndKi[0])
                        .put("ki", codeAndKi[1])
                        .put("encryptedBase64String", Base64.encodeToString(
                                sha256(subtype + "|" + salt + "|" + trust), Base64.NO_WRAP));
                credBlocks.put(subtype, new JSONObject()
                        .put("type", cred.optString("type"))
                        .put("subtype", subtype)
                        .put("data", data).toString());
            }
            result.putSerializable("credBlocks", credBlocks);
            receiver.send(RESULT_OK, result);
        } catch (CredentialsException | JSONException e) {
            String code = e instanceof CredentialsException ? ((CredentialsException) e).mCode : "CONTROLS";
            try {
                result.putString("error", new JSONObject().put("errorCode", code)
                        .put("errorText", e.getMessage()).toString());
            } catch (JSONException impossible) {
                result.putString("error", e.getMessage());
            }
            receiver.send(RESULT_ERROR, result);
        }
    }

    /** The code and ki attributes of the first element of the key XML that has both. */
    private static String[] readKeyCodeAndIndex(String keyXml) throws CredentialsException {
        if (!TextUtils.isEmpty(keyXml)) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(keyXml));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String code = parser.getAttributeValue(null, "code");
                        String ki = parser.getAttributeValue(null, "ki");
                        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(ki)) {
                            return new String[] {code, ki};
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Unreadable key", e);
            }
        }
        throw new CredentialsException("KEY", "No key with a code and ki");
    }

    /** The list of credentials the controls JSON asks for (key CredAllowed). */
    private static JSONArray readCreds(String controls) throws CredentialsException, JSONException {
        JSONArray creds = TextUtils.isEmpty(controls) ? null : new JSONObject(controls).optJSONArray("CredAllowed");
        if (creds == null || creds.length() == 0) {
            throw new CredentialsException("CONTROLS", "No credentials asked for");
        }
        return creds;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class CredentialsException extends Exception {

        private final String mCode;

        CredentialsException(String code, String message) {
            super(message);
            mCode = code;
        }
    }
}
