package com.appspot.walnut_backend_2014.walnut.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for WalnutMPromotionPopup.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the walnut.
 * </p>
 *
 */
public final class WalnutMPromotionPopup extends GenericJson
{
    @Key("button_text")
    private String buttonText;

    /**
     * Boxed Boolean with no getter. Read it through get("cancellable"); null means the key was
     * absent.
     */
    @Key
    private Boolean cancellable;

    /**
     * Has no getter. Read it through get("gif_image").
     */
    @Key("gif_image")
    private String gifImage;

    @Key
    private String intent;

    @Key("popup_position")
    private String popupPosition;

    @Key("popup_type")
    private String popupType;

    @Key("static_image")
    private String staticImage;

    @Key
    private String text;

    @Key
    private String title;

    /**
     * Getters only. Build instances through set(...) with the JSON key names, for example
     * set("popup_type", t).
     */
    public String getButtonText()
    {
        return buttonText;
    }

    public String getIntent()
    {
        return intent;
    }

    public String getPopupPosition()
    {
        return popupPosition;
    }

    public String getPopupType()
    {
        return popupType;
    }

    public String getStaticImage()
    {
        return staticImage;
    }

    public String getText()
    {
        return text;
    }

    public String getTitle()
    {
        return title;
    }

    @Override
    public WalnutMPromotionPopup set(String fieldName, Object value)
    {
        return (WalnutMPromotionPopup) super.set(fieldName, value);
    }

    @Override
    public WalnutMPromotionPopup clone()
    {
        return (WalnutMPromotionPopup) super.clone();
    }
}
