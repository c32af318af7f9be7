package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPromotionImages.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPromotionImages extends GenericJson
{
    @Key("gif_url")
    private String gifUrl;

    @Key("image_url")
    private String imageUrl;

    @Key("image_uuid")
    private String imageUuid;

    @JsonString
    @Key
    private Long order;

    @Key
    private String text;

    /**
     * Getters only. Values come from parsing or from set(...) with the JSON key names.
     */
    public String getGifUrl()
    {
        return gifUrl;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getImageUuid()
    {
        return imageUuid;
    }

    public Long getOrder()
    {
        return order;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public WalnutMPromotionImages set(String fieldName, Object value)
    {
        return (WalnutMPromotionImages) super.set(fieldName, value);
    }

    @Override
    public WalnutMPromotionImages clone()
    {
        return (WalnutMPromotionImages) super.clone();
    }
}
