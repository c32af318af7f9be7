package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPaymentTransactions.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPaymentTransactions extends GenericJson
{
    /**
     * Quoted-string Long: a value of 42 is written as "42" and parsed back from that form.
     */
    @JsonString
    @Key("last_sync_time")
    private Long lastSyncTime;

    /**
     * Boxed, so null means the key was absent, which differs from false.
     */
    @Key
    private Boolean reload;

    @Key
    private java.util.List<WalnutMPaymentTransaction> transactions;

    /**
     * This class has only getters. Build instances through set("transactions", list) and similar
     * calls.
     */
    public Long getLastSyncTime()
    {
        return lastSyncTime;
    }

    public Boolean getReload()
    {
        return reload;
    }

    public java.util.List<WalnutMPaymentTransaction> getTransactions()
    {
        return transactions;
    }

    @Override
    public WalnutMPaymentTransactions set(String fieldName, Object value)
    {
        return (WalnutMPaymentTransactions) super.set(fieldName, value);
    }

    @Override
    public WalnutMPaymentTransactions clone()
    {
        return (WalnutMPaymentTransactions) super.clone();
    }
}
