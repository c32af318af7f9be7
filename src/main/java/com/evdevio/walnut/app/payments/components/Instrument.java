/*
 * Gathers the card of a payment request into one Gson object. It nests the expiry, holder,
 * issuance and authentication objects and keeps the token, verification code, identifier, type and
 * alias as flat strings. Callers fill it through the setters. Only expiry and holder have getters,
 * so those two can be read back after being attached. Every field carries @Expose, which decides
 * whether it is written when the Gson instance excludes fields without that annotation.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The card of a payment request: its number or saved token, CVV, alias, expiry, holder, issuance
 * and authentication. Fields left null are omitted by Gson.
 */
public class Instrument {
    @Expose
    @SerializedName("expiry")
    private Expiry expiry;
    @Expose
    @SerializedName("holder")
    private Holder holder;
    @Expose
    @SerializedName("issuance")
    private Issuance issuance;
    @Expose
    @SerializedName("authentication")
    private Authentication authentication;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("verificationCode")
    private String verificationCode;
    @Expose
    @SerializedName("identifier")
    private String identifier;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("alias")
    private String alias;

    /**
     * Returns the attached object itself, so changing its fields changes what this instrument
     * serializes.
     */
    public Expiry getExpiry() {
        return expiry;
    }

    public void setExpiry(Expiry expiry) {
        this.expiry = expiry;
    }

    public Holder getHolder() {
        return holder;
    }

    public void setHolder(Holder holder) {
        this.holder = holder;
    }

    public void setIssuance(Issuance issuance) {
        this.issuance = issuance;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
