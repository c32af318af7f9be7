/*
 * Part of the stand-in for the program's outside servers: a stand-in for the YPP SIM-binding server that the
 * YPP SDK's SendOutwardSMSActivity calls (JSON posts under /ypp/, the address of the SDK's ypp_server_url).
 * Each request is a partner's {iv, key, serviceName, body}, the body AES/CBC-encrypted with the partner's
 * encryption key; the partners and the server's long code come from backend-data.json (ypp_partners,
 * ypp_long_code, ypp_sms_wait_seconds). A send request gets a reference to send by SMS to the long code; the
 * device counts as bound once that SMS has reached the backend (receiveSms) from the number that asked.
 */
package com.appspot.walnut_backend_2014.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class YppServer {

    /** A send request that waits for its SMS. */
    private static final class Binding {
        final String mobileNumber;
        final String referenceData;
        boolean bound;

        Binding(String mobileNumber, String referenceData) {
            this.mobileNumber = mobileNumber;
            this.referenceData = referenceData;
        }
    }

    private final BackendData mData;
    private final BackendStore mStore;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Binding> mBindings = new HashMap<>();

    YppServer(BackendData data, BackendStore store) {
        mData = data;
        mStore = store;
    }

    /** The JSON answer to a post, or null for a path the server doesn't serve. */
    String handle(String path, String requestJson) {
        JsonObject request = new JsonParser().parse(requestJson).getAsJsonObject();
        JsonObject partner = mData.object("ypp_partners").getAsJsonObject(string(request, "key"));
        if (partner == null) {
            return result("P001", "Invalid partner key", null);
        }
        JsonObject body;
        try {
            body = decrypt(string(request, "body"), string(request, "iv"), partner.get("encryption_key").getAsString());
        } catch (Exception e) {
            return result("P002", "Request could not be decrypted", null);
        }
        switch (path) {
            case "sms/send":
                return sendSms(body);
            case "sms/result":
                return smsResult(body);
            case "device/register":
                return register(body);
            default:
                return null;
        }
    }

    private String sendSms(JsonObject body) {
        String mobile = string(body, "requestedMobileNumber");
        byte[] token = new byte[6];
        mRandom.nextBytes(token);
        String reference = "YPP " + hex(token);
        mBindings.put(string(body, "partnerReferenceNumber"), new Binding(mobile, reference));
        JsonObject extra = new JsonObject();
        extra.addProperty("referenceData", reference);
        extra.addProperty("destination", mData.string("ypp_long_code", ""));
        extra.addProperty("intervalSeconds", String.valueOf(mData.number("ypp_sms_wait_seconds", 5)));
        extra.addProperty("totalSeconds", String.valueOf(6 * mData.number("ypp_sms_wait_seconds", 5)));
        return result("00", "Send the SMS", extra);
    }

    private String smsResult(JsonObject body) {
        Binding binding = mBindings.get(string(body, "partnerReferenceNumber"));
        if (binding == null) {
            return result("DB119", "No such send request", null);
        }
        for (BackendStore.Message sms : mStore.inbox) {
            if (sms.channel.equals("sms") && sms.text.trim().equals(binding.referenceData)
                    && lastTen(sms.address).equals(lastTen(binding.mobileNumber))) {
                binding.bound = true;
                return result("00", "Device bound", null);
            }
        }
        return result("DB120", "The SMS has not reached us", null);
    }

    private String register(JsonObject body) {
        for (Binding binding : mBindings.values()) {
            if (binding.referenceData.equals(string(body, "udf1")) && binding.bound
                    && lastTen(binding.mobileNumber).equals(lastTen(string(body, "mobileNumber")))) {
                return result("00", "Device registered", null);
            }
        }
        return result("DB121", "Device not verified", null);
    }

    private static JsonObject decrypt(String body, String iv, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(iv)));
        String text = new String(cipher.doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static String result(String code, String message, JsonObject extra) {
        JsonObject result = extra == null ? new JsonObject() : extra;
        result.addProperty("statusCode", code);
        result.addProperty("statusMessage", message);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer.toString();
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static String lastTen(String number) {
        String digits = number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
