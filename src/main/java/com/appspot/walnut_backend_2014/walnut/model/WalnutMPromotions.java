package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPromotions.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPromotions extends GenericJson
{
    /**
     * Each element is a full WalnutMPromotion. The field stays null when the "promotions" key is
     * absent.
     */
    @Key
    private java.util.List<WalnutMPromotion> promotions;

    /**
     * Returns the stored list itself. Changes made through it show in this object's JSON.
     */
    public java.util.List<WalnutMPromotion> getPromotions()
    {
        return promotions;
    }

    @Override
    public WalnutMPromotions set(String fieldName, Object value)
    {
        return (WalnutMPromotions) super.set(fieldName, value);
    }

    @Override
    public WalnutMPromotions clone()
    {
        return (WalnutMPromotions) super.clone();
    }

    /**
     * Runs once when the class loads. The returned value is not kept.
     */
    static
    {
        // registers the null placeholder for the promotion element type
        Data.nullOf(WalnutMPromotion.class);
    }
}
