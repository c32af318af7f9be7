/*
 * Part of the stand-in for the program's backend: a plain stand-in for the UPI bank server (PSP)
 * the app talks to through upi/UPIApiInterface (form posts to /Walnut_UPI/upi/*), at the address
 * the backend's upi.profile hands out. A payment network can't be had, so every request succeeds
 * (response "0") and ids and references are made from what was sent (seq-no, mobile, account),
 * except a payment above the account balance, which the bank declines (response "Z9"), and a
 * collect request, which stays pending (response "92") as it waits for the payer.
 * It remembers only what later answers show: the accounts and VPAs a number added, which accounts
 * have an MPIN set, and the names behind VPAs. The balance comes from backend-data.json.
 */
package com.appspot.walnut_backend_2014.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class UpiBankServer {

    /** Every path of UPIApiInterface. */
    private static final List<String> PATHS = Arrays.asList("get-profile-details", "set-default-account",
            "register-mobile", "add-bank-account", "add-vpa", "bal-inq", "block-payee-va-collect",
            "change-mpin", "change-primary-account", "collect-request", "collect-auth",
            "delete-bank-account", "delete-vpa", "deregister-profile", "disable-vpa", "gotp", "list-keys",
            "get-pending-request", "get-token", "store-merchant-acc-details", "lap", "la",
            "list-virtual-address", "collect-merchant-request", "onboard-merchant", "common-pay-request",
            "pay-request-global", "transaction-status", "unblock-payee-va-collect", "update-device",
            "validate-address");

    /** What the bank knows of one mobile number. */
    private static final class Customer {
        String name;
        final Map<String, JsonObject> accounts = new LinkedHashMap<>();
        final Map<String, JsonObject> vpas = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();
    }

    private final BackendData mData;
    private final Map<String, Customer> mCustomers = new HashMap<>();
    private final Set<String> mMpinSet = new HashSet<>();

    UpiBankServer(BackendData data) {
        mData = data;
    }

    /** The JSON answer to a form post, or null for a path the bank doesn't serve. */
    String handle(String path, Map<String, String> form) {
        if (!PATHS.contains(path)) {
            return null;
        }
        String mobile = form.containsKey("mobile") ? form.get("mobile") : form.get("mid");
        Customer customer = customer(mobile);
        JsonElement appData = new JsonPrimitive("SUCCESS");
        boolean accepted = true;
        String responseCode = "0";
        String message = "SUCCESS";
        switch (path) {
            case "common-pay-request":
                if (Double.parseDouble(form.get("amount")) > Double.parseDouble(mData.string("upi_balance", "0.00"))) {
                    accepted = false;
                    responseCode = "Z9";
                    message = "Insufficient funds in customer account";
                    appData = new JsonPrimitive(message);
                }
                break;
            case "collect-request":
            case "collect-merchant-request":
                // a collect request goes to the payer, who has yet to approve it
                responseCode = "92";
                message = "PENDING";
                break;
            case "get-profile-details":
                appData = profileDetails(customer);
                break;
            case "la":
                appData = listAccounts(mobile, customer, form.get("ifsc"));
                break;
            case "add-bank-account":
                addAccount(mobile, customer, form);
                break;
            case "set-default-account":
                setDefault(customer, form);
                break;
            case "register-mobile":
                mMpinSet.add(reference(mobile, form.get("ifsc")));
                break;
            case "add-vpa":
                customer.name = form.get("customer-name");
                addVpa(customer, form.get("customer-vpa"), null);
                break;
            case "delete-bank-account":
                customer.accounts.remove(reference(mobile, form.get("ifsc-code")));
                break;
            case "delete-vpa":
                customer.vpas.remove(form.get("virtual-address"));
                break;
            case "disable-vpa":
                if (customer.vpas.containsKey(form.get("virtual-address"))) {
                    customer.vpas.get(form.get("virtual-address")).addProperty("status", "Disable");
                }
                break;
            case "deregister-profile":
                mCustomers.remove(mobile);
                break;
            case "block-payee-va-collect":
                customer.blocked.add(form.get("block-payee-va"));
                break;
            case "unblock-payee-va-collect":
                customer.blocked.remove(form.get("unblock-vpa"));
                break;
            case "bal-inq":
                appData = new JsonPrimitive("SUCCESS,Balance=" + mData.string("upi_balance", "0.00"));
                break;
            case "validate-address":
                appData = new JsonPrimitive("SUCCESS,Mask Name=" + nameOf(form.get("virtual-address")));
                break;
            case "get-token":
                appData = new JsonPrimitive("<TokenResp><keyValue>"
                        + digest(form.get("device-id") + "|" + form.get("challenge") + "|" + form.get("app-id"))
                        + "</keyValue></TokenResp>");
                break;
            case "list-keys":
                appData = new JsonPrimitive("<Keys><key code=\"NPCI\" owner=\"NPCI\" ki=\"1\"><keyValue>"
                        + digest("keys|" + form.get("channel-code")) + "</keyValue></key></Keys>");
                break;
            case "list-virtual-address":
                JsonArray list = new JsonArray();
                for (String vpa : customer.vpas.keySet()) {
                    list.add(vpa);
                }
                appData = list;
                break;
            default:
                break;
        }

        String seqNo = form.get("seq-no");
        JsonObject response = new JsonObject();
        response.addProperty("success", accepted);
        response.addProperty("response", responseCode);
        response.addProperty("message", message);
        response.addProperty("SeqNo", seqNo);
        response.addProperty("UpiTranlogId", "TL" + digits(seqNo + "|tl", 10));
        response.addProperty("BankRRN", digits(seqNo + "|rrn", 12));
        response.addProperty("UserProfile", "P" + digits(mobile + "|profile", 8));
        response.addProperty("PayerApprovalRef", digits(seqNo + "|payer", 6));
        response.addProperty("PayeeApprovalRef", digits(seqNo + "|payee", 6));
        response.add("MobileAppData", appData);
        return response.toString();
    }

    private Customer customer(String mobile) {
        Customer customer = mCustomers.get(mobile);
        if (customer == null) {
            customer = new Customer();
            mCustomers.put(mobile, customer);
        }
        return customer;
    }

    /** The one account the bank with this IFSC holds for the number, as list-accounts gives it. */
    private JsonObject account(String mobile, Customer customer, String ifsc) {
        String reference = reference(mobile, ifsc);
        JsonObject account = new JsonObject();
        account.addProperty("name", customer.name != null ? customer.name : "Customer " + last4(mobile));
        account.addProperty("accType", "SAVINGS");
        account.addProperty("account", "XXXXXXXX" + reference.substring(reference.length() - 4));
        account.addProperty("accRefNumber", reference);
        account.addProperty("ifsc", ifsc);
        account.addProperty("mmid", digits(reference + "|mmid", 7));
        account.addProperty("mbeba", mMpinSet.contains(reference) ? "Y" : "N");
        account.addProperty("aeba", "N");
        account.addProperty("default-debit", "N");
        account.addProperty("default-credit", "N");
        JsonArray creds = new JsonArray();
        creds.add(cred("OTP", "SMS"));
        creds.add(cred("PIN", "MPIN"));
        account.add("CredAllowed", creds);
        return account;
    }

    private static JsonObject cred(String type, String subtype) {
        JsonObject cred = new JsonObject();
        cred.addProperty("type", type);
        cred.addProperty("subtype", subtype);
        cred.addProperty("dType", "NUM");
        cred.addProperty("dLength", "6");
        return cred;
    }

    private JsonObject listAccounts(String mobile, Customer customer, String ifsc) {
        JsonArray accounts = new JsonArray();
        accounts.add(account(mobile, customer, ifsc));
        JsonObject details = new JsonObject();
        details.add("accounts", accounts);
        JsonObject result = new JsonObject();
        result.add("details", details);
        return result;
    }

    private void addAccount(String mobile, Customer customer, Map<String, String> form) {
        JsonObject account = account(mobile, customer, form.get("ifsc-code"));
        if (form.get("default-debit") != null) {
            account.addProperty("default-debit", form.get("default-debit"));
        }
        if (form.get("default-credit") != null) {
            account.addProperty("default-credit", form.get("default-credit"));
        }
        customer.accounts.put(account.get("accRefNumber").getAsString(), account);
        if (form.get("virtual-address") != null) {
            addVpa(customer, form.get("virtual-address"), account);
        }
    }

    private void addVpa(Customer customer, String vpa, JsonObject account) {
        if (vpa == null) {
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("va", vpa);
        entry.addProperty("status", "Active");
        if (account == null && !customer.accounts.isEmpty()) {
            account = customer.accounts.values().iterator().next();
        }
        if (account != null) {
            entry.add("debit", account);
            entry.add("credit", account);
        }
        customer.vpas.put(vpa, entry);
    }

    private void setDefault(Customer customer, Map<String, String> form) {
        for (JsonObject account : customer.accounts.values()) {
            boolean chosen = account.get("account").getAsString().equals(form.get("account-no"))
                    || account.get("accRefNumber").getAsString().equals(form.get("account-no"));
            account.addProperty("default-debit", chosen ? form.get("default-debit") : "N");
            account.addProperty("default-credit", chosen ? form.get("default-credit") : "N");
        }
    }

    private JsonObject profileDetails(Customer customer) {
        JsonArray vpas = new JsonArray();
        for (JsonObject vpa : customer.vpas.values()) {
            vpas.add(vpa);
        }
        JsonArray accounts = new JsonArray();
        for (JsonObject account : customer.accounts.values()) {
            accounts.add(account);
        }
        JsonObject details = new JsonObject();
        details.add("valist", vpas);
        details.add("accounts", accounts);
        JsonObject result = new JsonObject();
        result.add("details", details);
        return result;
    }

    /** The name the VPA was registered under, else one made from its handle ("asha.k@x": "Asha K"). */
    private String nameOf(String vpa) {
        if (vpa == null) {
            return "";
        }
        for (Customer customer : mCustomers.values()) {
            if (customer.vpas.containsKey(vpa) && customer.name != null) {
                return customer.name;
            }
        }
        StringBuilder name = new StringBuilder();
        for (String part : vpa.split("@")[0].split("[._\\-]+")) {
            if (!part.isEmpty()) {
                name.append(name.length() > 0 ? " " : "")
                        .append(part.substring(0, 1).toUpperCase(Locale.US)).append(part.substring(1));
            }
        }
        return name.toString();
    }

    /** The account reference the bank gives a number's account at a branch. */
    private static String reference(String mobile, String ifsc) {
        return digits(mobile + "|" + ifsc, 12);
    }

    private static String last4(String mobile) {
        return mobile == null || mobile.length() < 4 ? "" : mobile.substring(mobile.length() - 4);
    }

    /** A number of the given length made from the text: the same text, the same number. */
    private static String digits(String text, int length) {
        byte[] hash = sha256(text);
        StringBuilder digits = new StringBuilder();
        for (int i = 0; digits.length() < length; i++) {
            digits.append((hash[i % hash.length] & 0xff) % 10);
        }
        return digits.toString();
    }

    private static String digest(String text) {
        return Base64.getEncoder().encodeToString(sha256(text));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
