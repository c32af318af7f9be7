/*
 * Part of the stand-in for the program's backend: one call to an endpoint, with the signed-in
 * account, the query parameters (the request classes' @Key fields) and the JSON body (a WalnutM*
 * model, read with the models the endpoints client itself uses).
 */
package com.appspot.walnut_backend_2014.server;

import java.io.IOException;
import java.util.Map;

final class ApiCall {

    final BackendServer server;
    final BackendStore store;
    final BackendData data;
    final String account;
    private final Map<String, String> mQuery;
    private final String mBody;

    ApiCall(BackendServer server, BackendStore store, BackendData data, String account,
            Map<String, String> query, String body) {
        this.server = server;
        this.store = store;
        this.data = data;
        this.account = account;
        mQuery = query;
        mBody = body;
    }

    String param(String name) {
        return mQuery.get(name);
    }

    String required(String name) throws ApiException {
        String value = mQuery.get(name);
        if (value == null) {
            throw new ApiException(400, "Missing " + name);
        }
        return value;
    }

    Long longParam(String name) throws ApiException {
        String value = mQuery.get(name);
        try {
            return value == null || value.isEmpty() ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Bad " + name);
        }
    }

    long longParam(String name, long fallback) throws ApiException {
        Long value = longParam(name);
        return value == null ? fallback : value;
    }

    Double doubleParam(String name) throws ApiException {
        String value = mQuery.get(name);
        try {
            return value == null || value.isEmpty() ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Bad " + name);
        }
    }

    boolean boolParam(String name) {
        return Boolean.parseBoolean(mQuery.get(name));
    }

    <T> T body(Class<T> type) throws ApiException {
        if (mBody == null || mBody.trim().isEmpty()) {
            throw new ApiException(400, "Missing request body");
        }
        try {
            return BackendServer.JSON.fromString(mBody, type);
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiException(400, "Bad request body: " + e.getMessage());
        }
    }

    BackendStore.User user() {
        return store.user(account);
    }

    /** The caller's mobile number, verified by OTP; calls between numbers need it. */
    String number() throws ApiException {
        String number = user().mobileNumber;
        if (number == null) {
            throw new ApiException(403, "Verify your mobile number first");
        }
        return number;
    }
}
