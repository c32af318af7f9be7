/*
 * Part of the stand-in for the program's backend: a call the stand-in refuses, sent back as an
 * HTTP error whose message carries {"Error": "..."} as the real backend's did.
 */
package com.appspot.walnut_backend_2014.server;

class ApiException extends Exception {

    private final int mCode;

    ApiException(int code, String error) {
        super(error);
        mCode = code;
    }

    int getCode() {
        return mCode;
    }
}
