/*
 * Keeps the UPI payment module's client state (session token, device id, key, feature flags,
 * server-supplied limits and endpoints) in the default SharedPreferences, with static fields
 * acting as a lazy in-memory cache. Most setters write the preference with apply() and then update
 * the matching field. Getters read preferences only while the field still holds its unset value
 * (null, 0 or a non-positive number), so after the first successful read the field is what callers
 * see for the rest of the process. getHMAC signs a request by chaining SHA256, AES and Base64 with
 * a supplied key. resetUPI and clearUPI wipe registration state, and the icon helpers map operator
 * and bank names to drawables through keyword checks and two parallel arrays.
 */
package com.evdevio.walnut.app.upi.Components;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.WalnutApp;
import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.db.DBHelper;
import com.garvanix.upisdk.PNBPaymentActivity;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All members are static, so every caller in the process shares one copy of the cached fields;
 * there is no instance state and no synchronisation around the lazy loads.
 */
public class UPIUtil {

    private static final String TAG = UPIUtil.class.getSimpleName();
    /**
     * Cached session token; null means not loaded yet or reset, so getToken falls back to
     * preferences.
     */
    private static String mToken;
    /**
     * Save time of the token in epoch milliseconds from System.currentTimeMillis(); 0 is treated
     * as "not loaded".
     */
    private static long mTokenTime;
    private static String mDeviceId;
    /**
     * Verified phone number, shared by both phone-number getters and by setUPIVerifiedPhoneNumber.
     */
    private static String mMobile;
    private static String mChannelCode;
    private static String mApiUrl;
    private static String mAppId;
    private static String mSeqNoPrefix;
    private static String mKey;
    private static String mVerificationData;
    private static String mVPASuffix;
    /**
     * Zero or below means not loaded, which makes getVPALimit read preferences again.
     */
    private static long mVPALimit;
    /**
     * Boxed Boolean so that null can mean "not read from preferences yet", as distinct from a
     * stored false; the flag fields below work the same way.
     */
    private static Boolean mUPIEnabled;
    private static Boolean mUPIDirectP2PEnabled;
    private static Boolean mUPIGroupP2PEnabled;
    private static Boolean mUPIBankPayEnabled;
    private static Boolean mUPIRequestEnabled;
    private static String mPaymentSuspendedMsg;
    private static String mGroupP2PSuspendedMsg;
    /**
     * Public, so it can be read or replaced without going through getRefUrl; a value set that way
     * skips the preference write in setRefUrl.
     */
    public static String mRefUrl;
    /**
     * Overwritten from preferences on every getRequestExpiryTime call, so it only mirrors the last
     * value stored or read.
     */
    public static Long mExpiryTime;

    /**
     * Ends registration and session. It removes the registration flag, key, verification data,
     * token, token time and profile-complete flag from preferences, then clears the in-memory
     * copies.
     */
    public static void resetUPI(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("Pref-Upi-AppRegistered")
                .remove("Pref-Upi-Key")
                .remove("Pref-Upi-VerificationData")
                .remove("Pref-Upi-Token")
                .remove("Pref-Upi-TokenTime")
                .remove("Pref-Upi-ProfileRegistrationComplete")
                .apply();
        // Device id, phone, channel code and VPA suffix stay in preferences, but their caches are
        // cleared here. The next getter reloads them from storage, and the channel code falls back
        // to its built-in default if none is stored.
        mToken = null;
        mTokenTime = 0;
        mDeviceId = null;
        mMobile = null;
        mChannelCode = null;
        mKey = null;
        mToken = null;
        mVerificationData = null;
        mVPASuffix = null;
    }

    /**
     * Returns the text of the first closing keyValue element, or null if the document has none or
     * cannot be parsed. For example, "<r><keyValue>abc</keyValue></r>" yields "abc".
     */
    public static String getKeyValue(String xml){
        String tagValue = null;
        String[] tagNames = {
                "keyValue"
        };
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            // Holds the most recent TEXT event. Every text node overwrites it, including
            // whitespace between tags, so at the keyValue end tag it holds the text read just
            // before that tag.
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT ||
                        eventType == XmlPullParser.START_TAG) {
                } else if (eventType == XmlPullParser.END_TAG && TextUtils.equals(xpp.getName(), tagNames[0])) {
                        tagValue = text;
                        // Stops at the first match; any later keyValue elements are ignored.
                        break;
                } else if (eventType == XmlPullParser.TEXT) {
                    text = xpp.getText();
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are only printed, and the method then returns tagValue, which
            // is still null unless the break had already run.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tagValue;
    }


    /**
     * Encrypts the input with AES in CBC mode with PKCS7 padding and returns the ciphertext, or
     * null on any crypto failure. The key length selects the AES variant and must be 16, 24 or 32
     * bytes; any other length raises InvalidKeyException, which is caught here.
     */
    public static byte[] AES(byte[] strToEncrypt, byte[] key) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
            byte[] iv = new byte[16]; //Zero IV
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            // Padding always adds between one byte and a whole block. A 32-byte SHA-256 digest
            // therefore becomes 48 bytes of ciphertext: two full data blocks plus one padding
            // block.
            return cipher.doFinal(strToEncrypt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the text's UTF-8 bytes, or null if anything fails.
     * That includes a null argument, because the Throwable catch swallows the resulting exception.
     */
    public static byte[] SHA256(String textToHash) {
        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            hash = digest.digest(textToHash.getBytes("UTF-8"));
        }catch (Throwable t){
            Log.d(TAG, "Error generating hash ", t);
        }
        return hash;
    }

    /**
     * HMAC Msg = RequestHash+"|"+DeviceID+"|"+Time
     * <p>
     * 1. Create a SHA256 Hash from HMAC Msg.
     * <p>
     * 2. AES Encryption of HMAC Hashed Msg With the Base64 decoded key.
     * <p>
     * 3. Base64 Encoding of the AES Encryption.
     * <p>
     * REQ.HMAC = AES Msg on Step 3.
     *
     * @param requestHash
     * @param deviceId
     * @return
     */
    public static String getHMAC(String requestHash, String deviceId, String key, String time) {
        // Stays null if any step throws; the catch below logs and returns it, so callers get null
        // instead of an exception.
        String base64 = null;
        try {
            // The three parts are joined with "|" in this order, e.g. hash "ab", device "d1" and
            // time "t" give "ab|d1|t". Changing the order or the separator changes the whole
            // result.
            String msg = requestHash + "|" + deviceId + "|" + time;
            Log.d(TAG, "PSP Hmac Msg - "+msg);
            byte[] hash = SHA256(msg);
            // The key argument is Base64 text and is decoded to raw bytes first, so its decoded
            // length must be a valid AES key size or AES returns null.
            byte[] hmac = AES(hash, Base64.decode(key, Base64.NO_WRAP));
            // If AES returned null, encodeToString throws on the null array and the catch turns
            // that into a null result. With DEFAULT flags, a 48-byte ciphertext encodes to 64
            // characters followed by a line break, which NO_WRAP would omit.
            base64 = android.util.Base64.encodeToString(hmac, android.util.Base64.DEFAULT);
        } catch(Throwable t){
            Log.d(TAG, "populateHMAC ", t);
        }
    return base64;
    }

    /**
     * Records the save time together with the token so getToken can age it; both values go through
     * one editor, so they are written together.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mTokenTime = System.currentTimeMillis();
        mToken = token;
        prefs.edit()
                .putString("Pref-Upi-Token", mToken)
                .putLong("Pref-Upi-TokenTime", mTokenTime)
                .apply();
    }

    /**
     * Returns the token while it is at most 30 days (2592000 seconds) old, otherwise null. The
     * comparison is in whole seconds: a token saved at second T is returned as long as the current
     * second is no later than T + 2592000.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Zero means the time was never loaded in this process. If nothing was ever saved, the
        // preference default 0 remains, the check below fails because 0 is far below now minus 30
        // days, and null is returned.
        if(mTokenTime == 0){
            mTokenTime = prefs.getLong("Pref-Upi-TokenTime", 0);
        }
        Log.d(TAG, "tokenSyncTime " + mTokenTime
                + " 2592000 System.currentTimeMillis() " + System.currentTimeMillis());
        if (mTokenTime / 1000 >= (System.currentTimeMillis() / 1000 - 2592000)) {
            if (mToken == null)
                mToken = prefs.getString("Pref-Upi-Token", null);
            return mToken;
        } else
            return null;
    }

    /**
     * The cache is updated right after apply(), and getDeviceId reads the field first, so callers
     * in this process see the new id immediately even though the disk write is asynchronous.
     */
    public static void setDeviceId(Context context, String deviceId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-DeviceId", deviceId)
                .apply();
        mDeviceId = deviceId;
    }

    /**
     * Returns null when no device id has been stored; a null result is not cached, so each call
     * tries preferences again.
     */
    public static String getDeviceId(Context context) {
        if (mDeviceId == null) {
            mDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Upi-DeviceId", null);
        }
        return mDeviceId;
    }

    /**
     * resetUPI removes this preference and clears the field, so the data has to be set again after
     * a reset.
     */
    public static void setVerificationData(Context context, String data) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-VerificationData", data)
                .apply();
        mVerificationData = data;
    }

    public static String getVerificationData(Context context) {
        if (mVerificationData == null) {
            mVerificationData = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Upi-VerificationData", null);
        }
        return mVerificationData;
    }

    /**
     * resetUPI removes the stored key, so getKey returns null until a new key is saved here.
     */
    public static void saveKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-Key", key)
                .apply();
        mKey = key;
    }

    public static String getKey(Context context) {
        if (mKey == null) {
            mKey = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Upi-Key", null);
        }
        return mKey;
    }

    /**
     * Not cached in a field. isAppRegistered reads preferences on every call, and once resetUPI
     * removes the flag the default false applies.
     */
    public static void setAppRegistered(Context context, boolean registered) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-AppRegistered", registered)
                .apply();
    }

    public static boolean isAppRegistered(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Pref-Upi-AppRegistered", false);
    }

    /**
     * Builds a 35-character id: the prefix plus the first (35 − prefix length) hex digits of a
     * random UUID with its dashes removed. With the default four-character prefix, that is 31 of
     * the 32 available digits. A prefix shorter than 3 or longer than 35 characters makes
     * substring throw StringIndexOutOfBoundsException.
     */
    public static String getNextSeqNo(Context context) {
        String seqNoPrefix = getSeqNoPrefix(context);
        int uuidSize = 35 - seqNoPrefix.length();
        return seqNoPrefix + UUID.randomUUID().toString().replaceAll("-", "").substring(0, uuidSize);
    }

    /**
     * Falls back to the built-in prefix when none is stored and caches it. Unlike setSeqNoPrefix,
     * this fallback is never written to preferences.
     */
    public static String getSeqNoPrefix(Context context) {
        if (mSeqNoPrefix == null) {
            mSeqNoPrefix = PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Upi-SeqNoPrefix", null);
            if (mSeqNoPrefix == null)
                mSeqNoPrefix = "PNBW";
        }
        return mSeqNoPrefix;
    }

    /**
     * Not cached: every get reads preferences directly, and returns null when nothing is stored.
     */
    public static void setSMSValidationNo(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-SMSValidationNo", value)
                .apply();
    }

    public static String getSMSValidationNo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Pref-Upi-SMSValidationNo", null);
    }

    public static void setVPASuffix(Context context, String vpaSuffix) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-VPASuffix", vpaSuffix)
                .apply();
        mVPASuffix = vpaSuffix;
    }

    /**
     * Cached after the first non-null read. resetUPI clears only the cache, so the stored suffix
     * is reloaded afterwards.
     */
    public static String getVPASuffix(Context context) {
        if (mVPASuffix == null) {
            mVPASuffix = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-VPASuffix", null);
        }
        return mVPASuffix;
    }

    public static void setVPALimit(Context context, long vpaLimit) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("Pref-Upi-VPALimit", vpaLimit)
                .apply();
        mVPALimit = vpaLimit;
    }

    /**
     * Defaults to 1 when nothing is stored. Because the reload triggers on any value of zero or
     * less, a stored 0 or negative limit is read from preferences on every call instead of being
     * cached.
     */
    public static long getVPALimit(Context context) {
        if (mVPALimit <= 0) {
            mVPALimit = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong("Pref-Upi-VPALimit", 1);
        }
        return mVPALimit;
    }

    /**
     * Not cached. The stored pattern text is returned as is and is not compiled or checked here.
     */
    public static void setVPAExcludeRegex(Context context, String vpaExcludeRegex) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-VPAExcludeRegex", vpaExcludeRegex)
                .apply();
    }

    public static String getVPAExcludeRegex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("Pref-Upi-VPAExcludeRegex", "");
    }


    public static void setUPIPaymentEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-PaymentEnabled", enabled)
                .apply();
        mUPIEnabled = enabled;
    }

    /**
     * False until setUPIPaymentEnabled runs. Once loaded, the cached value is returned even if the
     * preference is later changed without going through this class.
     */
    public static boolean isUPIPaymentEnabled(Context context) {
        if (mUPIEnabled == null) {
            mUPIEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("Pref-Upi-PaymentEnabled", false);
        }
        return mUPIEnabled;
    }

    /**
     * Also updates the cache, so getNextSeqNo uses the new prefix immediately; the 3–35 character
     * range required by getNextSeqNo applies here too.
     */
    public static void setSeqNoPrefix(Context context, String seqNoPrefix) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-SeqNoPrefix", seqNoPrefix)
                .apply();
        mSeqNoPrefix = seqNoPrefix;
    }

    public static void setUPIDirectP2PEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-DirectP2PEnabled", enabled)
                .apply();
        mUPIDirectP2PEnabled = enabled;
    }

    /**
     * Same lazy pattern as isUPIPaymentEnabled: false until set, then cached for the rest of the
     * process.
     */
    public static boolean getUPIDirectP2PEnabled(Context context) {
        if (mUPIDirectP2PEnabled == null) {
            mUPIDirectP2PEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("Pref-Upi-DirectP2PEnabled", false);
        }
        return mUPIDirectP2PEnabled;
    }

    public static void setUPIGroupP2PEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-GroupP2PEnabled", enabled)
                .apply();
        mUPIGroupP2PEnabled = enabled;
    }

    /**
     * Same lazy pattern: false until setUPIGroupP2PEnabled stores a value, then cached.
     */
    public static boolean getUPIGroupP2PEnabled(Context context) {
        if (mUPIGroupP2PEnabled == null) {
            mUPIGroupP2PEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("Pref-Upi-GroupP2PEnabled", false);
        }
        return mUPIGroupP2PEnabled;
    }

    public static void setUPIBankPayEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-BankPayEnabled", enabled)
                .apply();
        mUPIBankPayEnabled = enabled;
    }

    /**
     * Same lazy pattern: false until setUPIBankPayEnabled stores a value, then cached.
     */
    public static boolean getUPIBankPayEnabled(Context context) {
        if (mUPIBankPayEnabled == null) {
            mUPIBankPayEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("Pref-Upi-BankPayEnabled", false);
        }
        return mUPIBankPayEnabled;
    }


    public static void setUPIRequestEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("Pref-Upi-RequestEnabled", enabled)
                .apply();
        mUPIRequestEnabled = enabled;
    }

    /**
     * Same lazy pattern: false until setUPIRequestEnabled stores a value, then cached.
     */
    public static boolean getUPIRequestEnabled(Context context) {
        if (mUPIRequestEnabled == null) {
            mUPIRequestEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("Pref-Upi-RequestEnabled", false);
        }
        return mUPIRequestEnabled;
    }

    public static void setUPIPaymentSuspendedMsg(Context context, String msg) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-PaymentSuspendedMsg", msg)
                .apply();
        mPaymentSuspendedMsg = msg;
    }

    /**
     * Null when unset. A null result is not cached, so the preference lookup repeats until a
     * message is stored.
     */
    public static String getUPIPaymentSuspendedMsg(Context context) {
        if (mPaymentSuspendedMsg == null) {
            mPaymentSuspendedMsg = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-PaymentSuspendedMsg", null);
        }
        return mPaymentSuspendedMsg;
    }

    public static void setUPIGroupP2PSuspendedMsg(Context context, String msg) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-GroupP2PSuspendedMsg", msg)
                .apply();
        mGroupP2PSuspendedMsg = msg;
    }

    /**
     * Same rule as getUPIPaymentSuspendedMsg: null when unset, and re-read until a message exists.
     */
    public static String getUPIGroupP2PSuspendedMsg(Context context) {
        if (mGroupP2PSuspendedMsg == null) {
            mGroupP2PSuspendedMsg = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-GroupP2PSuspendedMsg", null);
        }
        return mGroupP2PSuspendedMsg;
    }

    /**
     * Stored as given; this class attaches no unit to the value.
     */
    public static void setUPICollectReqAnimationTimeout(Context context, long timeout) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("Pref-Upi-CollectReqAnimationTimeout", timeout)
                .apply();
    }

    /**
     * Returns 35 when nothing is stored; not cached.
     */
    public static long getUPICollectReqAnimationTimeout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("Pref-Upi-CollectReqAnimationTimeout", 35);
    }

    public static void setUPIUpiEnableBalance(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-EnableBalanceRequest", enable)
                .apply();
    }

    /**
     * Not cached; false until a value is stored. The other uncached feature flags below follow the
     * same rule.
     */
    public static boolean getUPIUpiEnableBalance(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-EnableBalanceRequest", false);
    }

    public static void setUPIUpiEnableAddVpa(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-EnableAddVpa", enable)
                .apply();
    }

    public static boolean getUPIUpiEnableAddVpa(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-EnableAddVpa", false);
    }

    public static void setUPIEnableAppLock(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-EnableAppLock", enable)
                .apply();
    }

    public static boolean getUPIEnableAppLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-EnableAppLock", false);
    }

    public static void setUPIUpdateApp(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-UpdateApp", enable)
                .apply();
    }

    public static boolean getUPIUpdateApp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-UpdateApp", false);
    }

    public static void setUPIFeatureEnabled(Context context, boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-FeatureEnabled", enable)
                .apply();
    }

    public static boolean getUPIFeatureEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-FeatureEnabled", false);
    }

    public static void setUPIMinAppVersion(Context context, long minVersion) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("Pref-Upi-MinAppVersion", minVersion)
                .apply();
    }

    /**
     * Returns -1 when nothing has been stored, so an unset minimum can be told apart from any
     * stored value that is not negative.
     */
    public static long getUPIMinAppVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("Pref-Upi-MinAppVersion", -1);
    }


    public static void showUPINotEnabledDialog(Activity context) {
        // Uses the same text for title and message.
        showUPINotEnabledDialog(context, "UPI Payments Disabled", "UPI Payments Disabled");
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch. Its only button finishes the
     * given activity, so the screen that showed it always closes.
     */
    public static void showUPINotEnabledDialog(Activity context, String title, String msg) {
        new AlertDialog
                .Builder(context, R.style.MyDialogTheme)
                .setMessage(msg)
                .setTitle(title)
                .setPositiveButton("Ok", (dialogInterface, i) -> {
                    context.finish();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The stored flag and the enabled state of the payment activity component are changed
     * together, so both follow isComplete.
     */
    public static void setUPIRegistrationComplete(Context context, boolean isComplete) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("Pref-Upi-ProfileRegistrationComplete", isComplete)
                .apply();
        enableUPIComponent(context, isComplete);

    }

    public static boolean isUPIRegistrationComplete(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("Pref-Upi-ProfileRegistrationComplete", false);
    }

    /**
     * Returns -1 when no SIM subscription has been selected.
     */
    public static int getUPISelectedSimSubscriptionId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("Pref-Upi-Selected-Sim", -1);
    }
    public static void setUPISelectedSimSubscriptionId(Context context, int subId) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("Pref-Upi-Selected-Sim", subId)
                .apply();
    }

    /**
     * Returns an empty set when nothing is stored.
     */
    public static Set<String> getUPIPendingErrorCodeList(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("Pref-Upi-pending-error-codes", new HashSet<>());
    }

    /**
     * Converting the list to a set drops duplicate codes and their order; a null list throws in
     * the HashSet constructor.
     */
    public static void setUPIPendingErrorCodeList(Context context, List<String> errorCodes) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet("Pref-Upi-pending-error-codes", new HashSet<>(errorCodes))
                .apply();
    }

    /**
     * Cached after the first non-null read; setUPIVerifiedPhoneNumber updates the stored value and
     * the cache together.
     */
    public static String getUPIVerifiedPhoneNumber(Context context) {
        if(mMobile==null){
            mMobile = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-VerifiedPhone", null);
        }
        return mMobile;
    }

    /**
     * Drops only the first character, so a ten-character stored value yields its last nine
     * characters. An empty or missing number gives null. Shares the mMobile cache with
     * getUPIVerifiedPhoneNumber.
     */
    public static String getUPIVerifiedPhoneNumberStripped(Context context) {
        if(mMobile==null){
            mMobile = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-VerifiedPhone", null);
        }
        String stripped = null;
        if(!TextUtils.isEmpty(mMobile)){
            stripped = mMobile.substring(1);
        }
        return stripped;
    }

    public static void setUPIVerifiedPhoneNumber(Context context, String verifiedPhone) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("Pref-Upi-VerifiedPhone", verifiedPhone)
                .apply();
        mMobile = verifiedPhone;
    }

    /**
     * No built-in default: returns null until setApiUrlPrefix stores a value, and a null result is
     * not cached.
     */
    public static String getApiUrlPrefix(Context context) {
        if(mApiUrl==null) {
            mApiUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-ApiUrl", null);
            Log.d(TAG, "mApiURL = "+mApiUrl);
        }
        return mApiUrl;
    }
    public static void setApiUrlPrefix(Context context, String apiUrl) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-ApiUrl", apiUrl)
                .apply();
        mApiUrl = apiUrl;
    }

    /**
     * Falls back to a built-in channel code when none is stored. The fallback is cached for the
     * process but never written to preferences, so only setChannelCode persists a value.
     */
    public static String getChannelCode(Context context) {
        if(mChannelCode==null) {
            mChannelCode = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-ChannelCode", null);
            if (mChannelCode == null)
                mChannelCode = "YOUR_UPI_CHANNEL_CODE";
        }
        return mChannelCode;
    }
    public static void setChannelCode(Context context, String channelCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-ChannelCode", channelCode)
                .apply();
        mChannelCode = channelCode;
    }

    /**
     * Same fallback rule as getChannelCode, applied to the app id.
     */
    public static String getAppId(Context context) {
        if(mAppId==null) {
            mAppId = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-AppId", null);
            if (mAppId == null)
                mAppId = "YOUR_UPI_APP_ID";
        }
        return mAppId;
    }
    public static void setAppId(Context context, String appId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-AppId", appId)
                .apply();
        mAppId = appId;
    }

    /**
     * Same fallback rule. The logged value is the stored one, before the fallback replaces a null.
     */
    public static String getRefUrl(Context context) {
        if(mRefUrl==null) {
            mRefUrl = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("Pref-Upi-RefUrl", null);
            Log.d(TAG, "mRefUrl = "+mRefUrl);
            if (mRefUrl == null)
                mRefUrl = "https://www.payments-app.example";
        }
        return mRefUrl;
    }
    /**
     * The parameter holds the reference URL despite its name; it is stored under the RefUrl key
     * and replaces the cache.
     */
    public static void setRefUrl(Context context, String appId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-RefUrl", appId)
                .apply();
        mRefUrl = appId;
    }

    public static void setRequestExpiryTime(Context context, Long expiryTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cache is set before the write. putLong unboxes expiryTime, so a null argument throws
        // NullPointerException after mExpiryTime has already changed.
        mExpiryTime = expiryTime;
        prefs.edit()
                .putLong("Pref-Upi-PaymentRequestExpiryMinutes", expiryTime)
                .apply();
    }

    /**
     * Always re-reads preferences instead of trusting mExpiryTime, and returns 0 when nothing is
     * stored.
     */
    public static Long getRequestExpiryTime(Context context) {
        mExpiryTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("Pref-Upi-PaymentRequestExpiryMinutes", 0);
        return mExpiryTime;
    }

    /**
     * Returns the built-in pin string unless setPnbCertSha256 has stored another; not cached.
     */
    public static String getPnbCertSha256(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("Pref-Upi-PnbCertSha256", "sha256/saniSwgNLd/2LCLS83PnoPJKdtXCWRyHSvkdn1o1J/M=");
    }

    public static void setPnbCertSha256(Context context, String sha256) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("Pref-Upi-PnbCertSha256", sha256)
                .apply();
    }

    /**
     * Returns 0 when no limit is stored; not cached.
     */
    public static long getUPIMaxTxnLimit(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("Pref-Upi-MaxTxnLimit", 0L);
    }

    public static void setUPIMaxTxnLimit(Context context, long maxTxnLimit){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("Pref-Upi-MaxTxnLimit", maxTxnLimit)
                .apply();
    }

    /** **************************************************** Bank Icons Code *********************************/
    public static int getTelecomOperatorEasy(String network){
        // Lower-cases a copy for matching but keeps the original text for the log. Matching uses
        // contains, so the keyword may appear anywhere in the name, and the first branch that
        // matches wins. The order of the checks therefore decides the icon for a name containing
        // two keywords. A null network throws NullPointerException.
        String originalNetwork = network;
        network = network.toLowerCase();
        // Default icon when no keyword matches; that case also logs the unrecognised name.
        int id = R.drawable.ic_no_logo;
        if(network.contains("aircel")){
            id = R.drawable.ic_aircel;
        } else if(network.contains("airtel")){
            id = R.drawable.ic_airtel;
        } else if(network.contains("vodafone")){
            id = R.drawable.ic_vodafone;
        } else if(network.contains("vodafone in")){
            id = R.drawable.ic_vodafone;
        } else if(network.contains("vodafone — vodafone in")){
            id = R.drawable.ic_vodafone;
        } else if(network.contains("telenor")){
            id = R.drawable.ic_telenor;
        } else if(network.contains("bsnl")){
            id = R.drawable.ic_bsnl;
        } else if(network.contains("!dea")){
            id = R.drawable.ic_idea;
        } else if(network.contains("idea")){
            id = R.drawable.ic_idea;
        } else if(network.contains("reliance")){
            id = R.drawable.ic_reliance_com;
        } else if(network.contains("mtnl")){
            id = R.drawable.ic_mtnl;
        } else if(network.contains("mts")){
            id = R.drawable.ic_mts;
        } else if(network.contains("jio")){
            id = R.drawable.ic_jio;
        } else if(network.contains("jio 4g")){
            id = R.drawable.ic_jio;
        } else if(network.contains("tata docomo")){
            id = R.drawable.ic_tata_docomo;
        } else {
            Log.e(TAG, "Unknown Telecom Operator name "+originalNetwork);
        }

        return id;
    }

    /**
     * Turns the no-image sentinel from getUPIBankIconFromName into null, so callers can test
     * whether a real icon was found.
     */
    public static Integer getUPIBankIconFromNameifPresent(UPIAccountProvider upiAccountProvider){
        int id = getUPIBankIconFromName(upiAccountProvider);
        return id == R.drawable.ic_no_image_icon?null:id;
    }

    /**
     * Looks up an icon in two stages. It tries the parallel UPI_BANKS and UPI_BANKS_ICON arrays
     * first, then, if nothing matched, the provider's linked account name through
     * Util.getBankIconFromName. Returns ic_no_image_icon when both fail.
     */
    public static int getUPIBankIconFromName(UPIAccountProvider upiAccountProvider){
        int id = R.drawable.ic_no_image_icon;
        boolean match = false;
        for(int i = 0; i< UPI_BANKS.length; i++){
            // Matches when a table entry starts with the provider name, ignoring case, so the
            // provider name must be a prefix of an entry and not the reverse. The first entry in
            // array order wins. An empty provider name matches index 0, because every string
            // starts with "", and a null provider name throws.
            if(UPI_BANKS[i].toUpperCase().startsWith(upiAccountProvider.getAccountProvider().toUpperCase())
                    || UPI_BANKS[i].startsWith(upiAccountProvider.getAccountProvider())){
                id = UPI_BANKS_ICON[i];
                match = true;
                break;
            }
        }
        if(!match){
            String walnutAccountName = upiAccountProvider.getWalnutAccountName();
            if(!TextUtils.isEmpty(walnutAccountName)){
                // Removes the DEBIT and CREDIT markers wherever they appear and trims the leftover
                // spaces, so "X DEBIT" and "X CREDIT" both look up "X".
                walnutAccountName = walnutAccountName.replace("DEBIT", "").trim();
                walnutAccountName = walnutAccountName.replace("CREDIT", "").trim();
                Integer iconResId = Util.getBankIconFromName(walnutAccountName.toUpperCase(), 2);
                // A null result means the helper found no icon, so the no-image default stays.
                if(iconResId != null){
                    id = iconResId;
                }
            }
        }
        return id;
    }

    /**
     * Same two-stage lookup as the account-provider overload. For a bare bank name, the fallback
     * first has to fetch the matching account from the database through the app singleton.
     */
    public static int getUPIBankIconFromName(String upiBankName){
        int id = R.drawable.ic_no_image_icon;
        boolean match = false;
        for(int i = 0; i< UPI_BANKS.length; i++){
            if(UPI_BANKS[i].toUpperCase().startsWith(upiBankName.toUpperCase())
                    || UPI_BANKS[i].startsWith(upiBankName)){
                id = UPI_BANKS_ICON[i];
                match = true;
                break;
            }
        }
        if(!match){
            UPIAccountProvider upiAccountProvider = WalnutApp.getInstance().getDbHelper().getWalnutAccountByProvider(upiBankName);
            // A missing account or an empty account name leaves the no-image default in place.
            if(upiAccountProvider!=null && !TextUtils.isEmpty(upiAccountProvider.getWalnutAccountName())){
                String walnutAccountName = upiAccountProvider.getWalnutAccountName();
                walnutAccountName = walnutAccountName.replace("DEBIT", "").trim();
                walnutAccountName = walnutAccountName.replace("CREDIT", "").trim();
                Integer iconResId = Util.getBankIconFromName(walnutAccountName.toUpperCase(), 2);
                if(iconResId != null){
                    id = iconResId;
                }
            }
        }
        return id;
    }

    /**
     * Parallel to UPI_BANKS: the icon at index i belongs to the name at the same index. Both
     * arrays hold 58 entries and must be edited together, and several names share one icon.
     */
    private static final int[] UPI_BANKS_ICON = new int[]{
            R.drawable.ic_hdfc, R.drawable.ic_hdfc, R.drawable.ic_hdfc, R.drawable.ic_sbi, R.drawable.ic_sbi,
            R.drawable.ic_icici, R.drawable.ic_icici, R.drawable.ic_axis, R.drawable.ic_citi, R.drawable.ic_kotak,
            R.drawable.ic_kotak, R.drawable.ic_kotak, R.drawable.ic_idbi, R.drawable.ic_pnb, R.drawable.ic_stanc,
            R.drawable.ic_bob, R.drawable.ic_canara, R.drawable.ic_boi, R.drawable.ic_boi, R.drawable.ic_union,
            R.drawable.ic_iob, R.drawable.ic_hsbc, R.drawable.ic_paytm, R.drawable.ic_payzapp, R.drawable.ic_allahbad_bk,
            R.drawable.ic_deutschebk, R.drawable.ic_amex, R.drawable.ic_dena, R.drawable.ic_idbi, R.drawable.ic_indus,
            R.drawable.ic_obc, R.drawable.ic_rblbank, R.drawable.ic_uco, R.drawable.ic_mobikwik, R.drawable.ic_dbs,
            R.drawable.ic_saraswat_bank, R.drawable.ic_dhanlaxmi_bank, R.drawable.ic_karnataka_bank,
            R.drawable.ic_kvb, R.drawable.ic_lakshmi_vilas, R.drawable.ic_south_indian_bank, R.drawable.ic_united_bank,
            R.drawable.ic_airtel_dth, R.drawable.ic_jiomoney, R.drawable.ic_sun_dth, R.drawable.ic_dish_tv, R.drawable.ic_tata_sky,
            R.drawable.ic_freecharge, R.drawable.ic_syndicate, R.drawable.ic_psb, R.drawable.ic_sbi, R.drawable.ic_sbi,
            R.drawable.ic_sbi, R.drawable.ic_sbi, R.drawable.ic_sbi, R.drawable.ic_videocon_d2h, R.drawable.ic_sbi,
            R.drawable.ic_yes_bank
    };

    /**
     * Entries are compared by prefix in this order. Placing a shorter entry before a longer one
     * that starts with it decides which index a short provider name resolves to.
     */
    private static final String[] UPI_BANKS = new String[]{
            "HDFC", "HDFC LIFE", "HDFC HOME", "SBI", "SBI LIFE", "ICICI", "ICICI PRUDENTIAL", "AXIS", "CITIBANK",
            "KOTAK", "KOTAK LIFE", "Kotak Mahindra Bank Limited", "IDBI", "Punjab National Bank", "STANC",
            "BOB", "CANARA", "BOI", "BANK OF INDIA", "UNION BANK", "IOB", "HSBC",
            "PAYTM", "PAYZAPP", "ALLAHBAD BK", "DEUTSCHEBK", "AMEX", "DENA", "IDBI", "INDUS",
            "OBC", "RBLBANK", "UCO",
            "MOBIKWIK", "DBS",
            "SARASWAT BANK", "DHANLAXMI BANK", "KARNATAKA BANK", "KVB", "LAKSHMI VILAS", "SOUTH INDIAN", "UNITED BANK",
            "AIRTEL DTH", "JIOMONEY", "SUN DTH", "DISH TV", "TATA SKY", "FREECHARGE", "SYNDICATE", "PSB", "SBH", "SBM",
            "SBP", "SBT", "SBBJ", "VIDEOCON D2H", "State Bank of India", "Yes Bank Ltd"
    };
    /********************************************** Bank Icons Code Ends *************************************/

    public static String getWalnutAccountName(String accountProvider){
        // Returns the linked account name stored for the provider when it exists and is not empty,
        // otherwise the provider string itself.
        String walnutAccountName = accountProvider;
        UPIAccountProvider existingUPIAccountProvider = WalnutApp.getInstance().getDbHelper().getAccountProviderByProvider(accountProvider);
        if(existingUPIAccountProvider!=null && !TextUtils.isEmpty(existingUPIAccountProvider.getWalnutAccountName())){
            walnutAccountName = existingUPIAccountProvider.getWalnutAccountName();
        }
        return walnutAccountName;
    }

    public static void createWalnutAccount(Context context, DBHelper dbHelper, UPIAccount upiAccount){
        String upiAccountNo = upiAccount.getAccount();
        // Only account numbers longer than four characters are handled; the last four characters
        // become the account suffix, e.g. a number ending in 7781 gives "7781". Shorter, empty or
        // null numbers leave everything unchanged.
        if(!TextUtils.isEmpty(upiAccountNo) && upiAccountNo.length()>4){
            upiAccountNo = upiAccountNo.substring(upiAccountNo.length() - 4, upiAccountNo.length());
            String walnutAccountName = UPIUtil.getWalnutAccountName(upiAccount.getAccountProvider());
            if (TextUtils.isEmpty(walnutAccountName)) walnutAccountName = upiAccount.getAccountProvider();
            // The account is looked up or created first so its UUID can be set on upiAccount. Only
            // then does updateWalnutAccountUUID persist that UUID, so the two calls must stay in
            // this order.
            upiAccount.setWalnutAccountUUID(dbHelper.createAccountFromUPIAccountIfNotExists(walnutAccountName, upiAccountNo, 2).getUuid());
            dbHelper.updateWalnutAccountUUID(upiAccount);
        }
    }

    /**
     * Enables or disables this package's PNBPaymentActivity component; while disabled, the system
     * will not start that activity.
     */
    public static void enableUPIComponent(Context context, boolean enabled){
        if(enabled){
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(),
                            PNBPaymentActivity.class.getCanonicalName()),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
        } else {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context.getPackageName(),
                            PNBPaymentActivity.class.getCanonicalName()),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        }
    }

    /**
     * Wipes UPI data in this order: database rows, the stored last-update times, preferences and
     * caches via resetUPI, the payment activity component, and finally every notification this app
     * has posted.
     */
    public static void clearUPI(Context context) {
        WalnutApp.getInstance().getDbHelper().updateUPIAccountDeleteFlag(null);
        WalnutApp.getInstance().getDbHelper().clearUPIVpaTable();
        WalnutApp.getInstance().getDbHelper().clearUPIInstrumentTable();
        // Resets the account and instrument last-update times to zero.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("Pref-Upi-AccountLastUpdateTime", 0)
                .putLong("Pref-Upi-InstrumentLastUpdateTime", 0)
                .apply();
        resetUPI(context);
        // Same effect as enableUPIComponent(context, false).
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(),
                        PNBPaymentActivity.class.getCanonicalName()),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // cancelAll removes all of this app's notifications, not only UPI ones.
            mNotificationManager.cancelAll();
        }
    }

    /**
     * Always returns "initial"; the context is not used.
     */
    public static String getTokenType(Context context) {
        return "initial";
    }

}
