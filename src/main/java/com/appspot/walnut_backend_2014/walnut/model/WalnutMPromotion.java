/*
 * Holds one promotion as a typed JSON record parsed by the Google HTTP client, with its images as
 * a list of WalnutMPromotionImages and an optional nested WalnutMPromotionPopup object. Callers
 * only read it, through getters, while the set override and clone keep this type for chaining.
 */
package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPromotion.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPromotion extends GenericJson
{
    /**
     * end_date and start_date arrive as quoted decimal strings that are parsed into Long values.
     * Neither has a typed getter, so read them with get("start_date") or get("end_date") and cast
     * the result to Long.
     */
    @JsonString
    @Key("end_date")
    private Long endDate;

    @Key
    private java.util.List<WalnutMPromotionImages> images;

    @Key("payment_details_text")
    private String paymentDetailsText;

    @Key("payment_message_text")
    private String paymentMessageText;

    @Key("pop_up")
    private WalnutMPromotionPopup popUp;

    @Key("promotion_type")
    private String promotionType;

    @Key("promotion_uuid")
    private String promotionUuid;

    @JsonString
    @Key("start_date")
    private Long startDate;

    public java.util.List<WalnutMPromotionImages> getImages()
    {
        return images;
    }

    public String getPaymentDetailsText()
    {
        return paymentDetailsText;
    }

    public String getPaymentMessageText()
    {
        return paymentMessageText;
    }

    public WalnutMPromotionPopup getPopUp()
    {
        return popUp;
    }

    public String getPromotionType()
    {
        return promotionType;
    }

    public String getPromotionUuid()
    {
        return promotionUuid;
    }

    @Override
    public WalnutMPromotion set(String fieldName, Object value)
    {
        return (WalnutMPromotion) super.set(fieldName, value);
    }

    @Override
    public WalnutMPromotion clone()
    {
        return (WalnutMPromotion) super.clone();
    }
}
