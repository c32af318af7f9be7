/*
 * Part of the stand-in for the program's backend: UPI and card payments as the backend keeps
 * them (upi, payment.instrument). The user's UPI profile, bank accounts, VPAs and payees, the
 * payment transactions (seen by both the payer's and the payee's number) and the saved cards are
 * what the app sent. The bank list, UPI settings, texts, error codes and payment discounts come
 * from backend-data.json, and the UPI bank server (PSP) the profile points at is this server
 * (UpiBankServer). The SIM-binding SMS the app sends to the backend's number reaches it through
 * BackendServer.receiveSms.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProvider;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMAccountProviders;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMResolveVPA;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccount;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIAccounts;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIDetails;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMap;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorCodeMaps;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIErrorLogs;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstrument;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIInstruments;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMessageConfig;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIMobileNumber;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransaction;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactions;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIPaymentTransactionsPaging;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIProfile;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpa;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMUPIVpas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class PaymentEndpoints {

    /** How long the backend waits for the SIM-binding SMS before it gives up. */
    private static final long SMS_WAIT_MILLIS = 2 * 60 * 1000;

    void register(BackendServer server) {
        server.add("GET", "upi_account_providers", this::accountProviders);
        server.add("GET", "upi_profile", this::profile);
        server.add("POST", "upi_message_config", this::messageConfig);
        server.add("POST", "upi_error_code_map", this::errorCodeMap);
        server.add("POST", "upi_accounts", this::accounts);
        server.add("POST", "upi_vpas", this::vpas);
        server.add("POST", "upi_instruments", this::instruments);
        server.add("POST", "upi_set_profile", this::setProfile);
        server.add("POST", "upi_resolve_vpa", this::resolveVpa);
        server.add("POST", "upi_validate", this::validate);
        server.add("GET", "upi_payment_transactions", this::getTransactions);
        server.add("POST", "upi_transaction_add", this::transactionAdd);
        server.add("POST", "upi_report_error", call -> {
            call.user().received.add(call.body(WalnutMUPIErrorLogs.class));
            return null;
        });
        server.add("POST", "payment_instrument_add", this::instrumentAdd);
        server.add("GET", "payment_instrument_list", this::instrumentList);
        server.add("GET", "payment_discount", this::discount);
    }

    private Object accountProviders(ApiCall call) throws ApiException {
        long since = call.longParam("last_sync_time", 0);
        long syncTime = since;
        List<WalnutMAccountProvider> providers = new ArrayList<>();
        for (WalnutMAccountProvider provider : call.data.models("upi_account_providers", WalnutMAccountProvider.class)) {
            if (provider.getUpdatedTime() == null) {
                provider.set("updated_time", call.store.startMillis);
            }
            if (provider.getUpdatedTime() > since) {
                providers.add(provider);
                syncTime = Math.max(syncTime, provider.getUpdatedTime());
            }
        }
        WalnutMAccountProviders result = new WalnutMAccountProviders();
        result.set("account_providers", providers);
        result.set("last_sync_time", syncTime);
        return result;
    }

    /**
     * The UPI settings, with the PSP address (this server), and what the user registered: UPI is
     * validated once the app has set its UPI profile.
     */
    private Object profile(ApiCall call) {
        BackendStore.User user = call.user();
        WalnutMUPIProfile profile = call.data.model("upi_profile", WalnutMUPIProfile.class);
        if (profile == null) {
            profile = new WalnutMUPIProfile();
        }
        profile.set("api_url", call.server.getUrl());
        profile.set("is_upi_validated", user.upiDetails != null);
        profile.set("is_primary_validated", user.mobileNumber != null);
        profile.set("upi_accounts", new ArrayList<>(user.upiAccounts.values()));
        return profile;
    }

    private Object messageConfig(ApiCall call) {
        WalnutMUPIMessageConfig config = call.data.model("upi_message_config", WalnutMUPIMessageConfig.class);
        return config != null ? config : new WalnutMUPIMessageConfig();
    }

    private Object errorCodeMap(ApiCall call) throws ApiException {
        long since = call.longParam("last_sync_time", 0);
        WalnutMUPIErrorCodeMaps result = new WalnutMUPIErrorCodeMaps();
        result.set("upi_error_code_maps", since < call.store.startMillis
                ? call.data.models("upi_error_code_maps", WalnutMUPIErrorCodeMap.class)
                : Collections.<WalnutMUPIErrorCodeMap>emptyList());
        result.set("reload_map", since == 0);
        result.set("last_sync_time", Math.max(since, call.store.startMillis));
        return result;
    }

    /** Keeps the accounts sent and answers those changed since the app's last sync. */
    private Object accounts(ApiCall call) throws ApiException {
        WalnutMUPIAccounts request = call.body(WalnutMUPIAccounts.class);
        BackendStore.User user = call.user();
        long now = System.currentTimeMillis();
        if (request.get("accounts") != null) {
            for (Object item : (List<?>) request.get("accounts")) {
                WalnutMUPIAccount account = (WalnutMUPIAccount) item;
                account.setUpdatedTime(now);
                user.upiAccounts.put(account.getAccountUuid(), account);
            }
        }
        long since = request.getLastSyncTime() == null ? 0 : request.getLastSyncTime();
        List<WalnutMUPIAccount> changed = new ArrayList<>();
        for (WalnutMUPIAccount account : user.upiAccounts.values()) {
            if (account.getUpdatedTime() != null && account.getUpdatedTime() > since) {
                changed.add(account);
            }
        }
        WalnutMUPIAccounts result = new WalnutMUPIAccounts();
        result.setAccounts(changed);
        result.setDeviceUuid(Fields.string(request, "device_uuid"));
        result.setLastSyncTime(now);
        return result;
    }

    /** The app sends its sync time in milliseconds and keeps the one answered in seconds. */
    private Object vpas(ApiCall call) throws ApiException {
        WalnutMUPIVpas request = call.body(WalnutMUPIVpas.class);
        BackendStore.User user = call.user();
        long now = System.currentTimeMillis();
        if (request.getVpas() != null) {
            for (WalnutMUPIVpa vpa : request.getVpas()) {
                vpa.setUpdatedTime(now);
                user.upiVpas.put(vpa.getUuid(), vpa);
            }
        }
        long since = request.getLastSyncTime() == null ? 0 : request.getLastSyncTime();
        List<WalnutMUPIVpa> changed = new ArrayList<>();
        for (WalnutMUPIVpa vpa : user.upiVpas.values()) {
            Long updated = Fields.number(vpa, "updated_time");
            if (updated != null && updated > since) {
                changed.add(vpa);
            }
        }
        WalnutMUPIVpas result = new WalnutMUPIVpas();
        result.setVpas(changed);
        result.setDeviceUuid(Fields.string(request, "device_uuid"));
        result.setLastSyncTime(now / 1000);
        return result;
    }

    private Object instruments(ApiCall call) throws ApiException {
        WalnutMUPIInstruments request = call.body(WalnutMUPIInstruments.class);
        BackendStore.User user = call.user();
        long now = System.currentTimeMillis();
        if (request.getInstruments() != null) {
            for (WalnutMUPIInstrument instrument : request.getInstruments()) {
                if (instrument.getInstrumentUuid() == null) {
                    instrument.setInstrumentUuid(UUID.randomUUID().toString());
                }
                instrument.setUpdatedTime(now);
                user.upiInstruments.put(instrument.getInstrumentUuid(), instrument);
            }
        }
        long since = request.getLastSyncTime() == null ? 0 : request.getLastSyncTime();
        List<WalnutMUPIInstrument> changed = new ArrayList<>();
        for (WalnutMUPIInstrument instrument : user.upiInstruments.values()) {
            if (instrument.getUpdatedTime() != null && instrument.getUpdatedTime() > since) {
                changed.add(instrument);
            }
        }
        WalnutMUPIInstruments result = new WalnutMUPIInstruments();
        result.setInstruments(changed);
        result.setDeviceUuid(Fields.string(request, "device_uuid"));
        result.setLastSyncTime(now);
        result.set("reload_data", false);
        return result;
    }

    private Object setProfile(ApiCall call) throws ApiException {
        WalnutMUPIDetails details = call.body(WalnutMUPIDetails.class);
        BackendStore.User user = call.user();
        long now = System.currentTimeMillis();
        user.upiDetails = details;
        if (details.get("accounts") != null) {
            for (Object item : (List<?>) details.get("accounts")) {
                WalnutMUPIAccount account = (WalnutMUPIAccount) item;
                account.setUpdatedTime(now);
                user.upiAccounts.put(account.getAccountUuid(), account);
            }
        }
        if (details.get("vpas") != null) {
            for (Object item : (List<?>) details.get("vpas")) {
                WalnutMUPIVpa vpa = (WalnutMUPIVpa) item;
                vpa.setUpdatedTime(now);
                user.upiVpas.put(vpa.getUuid(), vpa);
            }
        }
        return null;
    }

    /** The VPA of whoever has the number: their primary one, else their first. */
    private Object resolveVpa(ApiCall call) throws ApiException {
        String number = call.required("mobile_number");
        WalnutMResolveVPA result = new WalnutMResolveVPA();
        result.set("is_on_walnut", false);
        result.set("is_on_bhim", false);
        for (BackendStore.User user : call.store.users.values()) {
            String upiNumber = user.upiDetails == null ? null : Fields.string(user.upiDetails, "upi_mobile_number");
            if (!number.equals(user.mobileNumber) && !number.equals(upiNumber)) {
                continue;
            }
            WalnutMUPIVpa chosen = null;
            for (WalnutMUPIVpa vpa : user.upiVpas.values()) {
                Long deleted = Fields.number(vpa, "deleted");
                if ((deleted == null || deleted == 0) && (chosen == null || Fields.flag(vpa, "is_primary"))) {
                    chosen = vpa;
                }
            }
            if (chosen != null) {
                result.set("vpa", Fields.string(chosen, "vpa"));
                result.set("vpa_name", user.name);
                result.set("walnut_name", user.name);
                result.set("is_on_walnut", true);
            }
        }
        return result;
    }

    /**
     * SIM binding: the app sent an SMS carrying encrypted_message to the backend's number. Once
     * that SMS has arrived, its sender is the verified UPI number; until then the app is told to
     * ask again, for two minutes from request_init_time.
     */
    private Object validate(ApiCall call) throws ApiException {
        String message = call.required("encrypted_message");
        WalnutMUPIMobileNumber result = new WalnutMUPIMobileNumber();
        for (BackendStore.Message sms : call.store.inbox) {
            if (sms.text.trim().equals(message.trim())) {
                result.set("status", "success");
                result.set("valid", true);
                result.set("mobile_number", sms.address);
                return result;
            }
        }
        long initTime = call.longParam("request_init_time", System.currentTimeMillis());
        if (System.currentTimeMillis() - initTime < SMS_WAIT_MILLIS) {
            result.set("status", "pending");
            result.set("retry_after", 3L);
        } else {
            result.set("status", "failed");
            result.set("valid", false);
            result.set("response_code", "W001");
            result.set("message", "The verification SMS did not reach us");
        }
        return result;
    }

    /** Payments the caller made or received, changed after last_sync_time, a page at a time. */
    private Object getTransactions(ApiCall call) throws ApiException {
        String number = call.user().mobileNumber;
        long since = call.longParam("last_sync_time", 0);
        List<WalnutMUPIPaymentTransaction> changed = new ArrayList<>();
        long syncTime = since;
        for (WalnutMUPIPaymentTransaction payment : call.store.payments.values()) {
            boolean mine = number != null && (number.equals(payment.getSenderPhone()) || number.equals(payment.getReceiverPhone()));
            if (mine && payment.getUpdateDate() > since) {
                changed.add(payment);
                syncTime = Math.max(syncTime, payment.getUpdateDate());
            }
        }
        int from = 0;
        String cursor = call.param("upi_cursor");
        if (cursor != null && !cursor.isEmpty()) {
            try {
                from = Math.min(changed.size(), Integer.parseInt(cursor));
            } catch (NumberFormatException e) {
                throw new ApiException(400, "Bad upi_cursor");
            }
        }
        int to = Math.min(changed.size(), from + 50);
        WalnutMUPIPaymentTransactionsPaging result = new WalnutMUPIPaymentTransactionsPaging();
        result.set("transactions", new ArrayList<>(changed.subList(from, to)));
        result.set("upi_cursor", String.valueOf(to));
        result.set("paynimo_cursor", "");
        result.set("more", to < changed.size());
        result.set("reload", false);
        result.set("last_sync_time", syncTime);
        return result;
    }

    private Object transactionAdd(ApiCall call) throws ApiException {
        WalnutMUPIPaymentTransaction payment = call.body(WalnutMUPIPaymentTransaction.class);
        if (payment.getTransactionUuid() == null) {
            payment.setTransactionUuid(UUID.randomUUID().toString());
        }
        long now = System.currentTimeMillis();
        WalnutMUPIPaymentTransaction previous = call.store.payments.get(payment.getTransactionUuid());
        if (previous != null && payment.getInitiationDate() == null) {
            payment.setInitiationDate(previous.getInitiationDate());
        }
        if (payment.getInitiationDate() == null) {
            payment.setInitiationDate(now / 1000);
        }
        payment.set("update_date", now);
        call.store.payments.put(payment.getTransactionUuid(), payment);

        WalnutMUPIPaymentTransactions result = new WalnutMUPIPaymentTransactions();
        result.set("transactions", Collections.singletonList(payment));
        result.set("last_sync_time", now);
        result.set("reload", false);
        return result;
    }

    private Object instrumentAdd(ApiCall call) throws ApiException {
        WalnutMPaymentInstrument card = call.body(WalnutMPaymentInstrument.class);
        BackendStore.User user = call.user();
        if (card.getInstrumentUuid() == null) {
            card.setInstrumentUuid(UUID.randomUUID().toString());
        }
        if (card.getOwnerMobileNumber() == null) {
            card.setOwnerMobileNumber(user.mobileNumber);
        }
        // what the server decides of a card: it is active until removed, and the stand-in offers
        // no fast funds (instant credit to a card)
        if (card.getIsActive() == null) {
            card.setIsActive(true);
        }
        if (card.getFastFundEnabled() == null) {
            card.setFastFundEnabled(false);
        }
        user.cards.put(card.getInstrumentUuid(), card);
        user.cardUpdated.put(card.getInstrumentUuid(), System.currentTimeMillis());
        return card.clone();
    }

    private Object instrumentList(ApiCall call) throws ApiException {
        BackendStore.User user = call.user();
        long since = call.longParam("last_sync_time", 0);
        long now = System.currentTimeMillis();
        List<WalnutMPaymentInstrument> changed = new ArrayList<>();
        for (WalnutMPaymentInstrument card : user.cards.values()) {
            if (user.cardUpdated.get(card.getInstrumentUuid()) > since) {
                changed.add(card);
            }
        }
        WalnutMPaymentInstruments result = new WalnutMPaymentInstruments();
        result.set("instruments", changed);
        result.set("reload", false);
        result.set("last_sync_time", now);
        return result;
    }

    /**
     * The discounts of backend-data.json on offer for a payment type ("all": every one without a
     * coupon); with a coupon code, the discounts that code unlocks, or status 1 with an error
     * when it unlocks none.
     */
    private Object discount(ApiCall call) throws ApiException {
        String paymentType = call.required("payment_type");
        String coupon = call.param("coupon_code");
        List<WalnutMPaymentDiscount> offered = new ArrayList<>();
        for (WalnutMPaymentDiscount discount : call.data.models("payment_discounts", WalnutMPaymentDiscount.class)) {
            boolean typeMatches = paymentType.equals("all") || paymentType.equals(discount.getPaymentType());
            boolean couponMatches = coupon == null || coupon.isEmpty()
                    ? discount.getCouponCode() == null : coupon.equalsIgnoreCase(discount.getCouponCode());
            if (typeMatches && couponMatches) {
                discount.setDeviceUuid(call.param("device_uuid"));
                offered.add(discount);
            }
        }
        WalnutMPaymentDiscounts result = new WalnutMPaymentDiscounts();
        result.set("discounts", offered);
        if (coupon != null && !coupon.isEmpty() && offered.isEmpty()) {
            result.set("status", 1L);
            result.set("error", "The coupon " + coupon + " is not valid");
        } else {
            result.set("status", 0L);
        }
        return result;
    }
}
