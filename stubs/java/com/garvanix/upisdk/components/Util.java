// Replacement for the UPI SDK's components.Util (not in the tree): the trust value the SDK hands
// to the common library, made like the app's own UPIUtil.getHMAC: SHA-256 of the fields joined by
// "|", AES-encrypted (CBC, zero IV) with the Base64-decoded token, Base64-encoded.
package com.garvanix.upisdk.components;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {

    private static final String TAG = "Util";

    /**
     * The last value is the token; the ones before it make the message. Returns null when the
     * token is not a usable AES key.
     */
    public static String getHMAC(String... fieldsThenToken) {
        try {
            String token = fieldsThenToken[fieldsThenToken.length - 1];
            String msg = TextUtils.join("|", Arrays.copyOf(fieldsThenToken, fieldsThenToken.length - 1));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(msg.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(token, Base64.NO_WRAP), "AES"),
                    new IvParameterSpec(new byte[16]));
            return Base64.encodeToString(cipher.doFinal(hash), Base64.NO_WRAP);
        } catch (Exception e) {
            android.util.Log.w(TAG, "getHMAC", e);
            return null;
        }
    }
}
