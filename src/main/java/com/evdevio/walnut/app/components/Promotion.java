/*
 * Holds one promotion received from the backend model classes: a type, an id, two payment texts, a
 * popup and a list of GIF entries. fromWalnutMPromotion copies the backend objects field by field
 * through instance helpers. Parcelable support lets Promotion and its nested PromotionPopup and
 * PromotionGif travel through Parcels, each reading fields back in the order they were written.
 * Type and position checks use TextUtils.equals, so a null value just fails to match.
 * addToCancelledPromotions records a promotion id in a string set in SharedPreferences.
 */
package com.evdevio.walnut.app.components;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPromotion;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPromotionImages;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMPromotionPopup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Promotion implements Parcelable{
    private PromotionPopup promotionPopup;
    private String promotionType;
    private String promotionUUID;
    private String paymentMessageText;
    private String paymentDetailsText;
    private ArrayList<PromotionGif> promotionGifs;

    /**
     * Settings for the popup that goes with a promotion. Its type and position strings are matched
     * exactly, case included, by the is* methods.
     */
    public static class PromotionPopup implements Parcelable{
        private String title;
        private String text;
        private String buttonText;
        private String type;
        private String position;
        private String intent;
        private String imageUrl;
        private boolean cancellable;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public void setIntent(String intent) {
            this.intent = intent;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public boolean isCancellable() {
            return cancellable;
        }

        /**
         * True only for the exact strings Card or Dialog. A null type or a different case, such as
         * card, gives false.
         */
        public boolean isSupportedPopupType () {
            if(TextUtils.equals(getType(), "Card"))
                return true;
            else if(TextUtils.equals(getType(), "Dialog"))
                return true;
            else
                return false;
        }

        public boolean isPopupCardType () {
            return TextUtils.equals(getType(), "Card");
        }

        public boolean isPopupDialogType () {
            return TextUtils.equals(getType(), "Dialog");
        }

        /**
         * Each position check matches one exact string, so at most one of the four is true, and
         * none is true for null or unknown positions.
         */
        public boolean isPopupPositionSpends () {
            return TextUtils.equals(getPosition(), "Spends");
        }

        public boolean isPopupPositionAccounts () {
            return TextUtils.equals(getPosition(), "Accounts");
        }

        public boolean isPopupPositionFriends () {
            return TextUtils.equals(getPosition(), "Friends");
        }

        public boolean isPopupPositionPayments () {
            return TextUtils.equals(getPosition(), "Payments");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public PromotionPopup(){}

        /**
         * The boolean is written as the int 1 or 0, and the Parcel constructor turns it back by
         * comparing it with 1.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.text);
            dest.writeString(this.buttonText);
            dest.writeString(this.type);
            dest.writeString(this.position);
            dest.writeString(this.intent);
            dest.writeString(this.imageUrl);
            dest.writeInt(this.cancellable ? 1 : 0);
        }

        /**
         * The Parcelable mechanism needs a public static CREATOR field to rebuild objects of this
         * class from a Parcel.
         */
        public static final Creator<PromotionPopup> CREATOR = new Creator<PromotionPopup>() {
            @Override
            public PromotionPopup createFromParcel(Parcel in) {
                return new PromotionPopup(in);
            }

            @Override
            public PromotionPopup[] newArray(int size) {
                return new PromotionPopup[size];
            }
        };

        /**
         * Must read the fields in the same order writeToParcel wrote them. Moving any line breaks
         * every field after it.
         */
        public PromotionPopup(Parcel in) {
            this.title = in.readString();
            this.text = in.readString();
            this.buttonText = in.readString();
            this.type = in.readString();
            this.position = in.readString();
            this.intent = in.readString();
            this.imageUrl = in.readString();
            this.cancellable = (in.readInt() == 1);
        }
    }

    /**
     * One image entry of a promotion: an animated URL, a static URL, text, and a numeric order.
     * Nothing in this class sorts entries by that order.
     */
    public static class PromotionGif implements Parcelable{
        private String UUID;
        private String URL;
        private String text;
        private String staticURL;
        private long order;

        public String getUUID() {
            return UUID;
        }

        public void setUUID(String UUID) {
            this.UUID = UUID;
        }

        public String getURL() {
            return URL;
        }

        public void setURL(String URL) {
            this.URL = URL;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setStaticURL(String staticURL) {
            this.staticURL = staticURL;
        }

        public long getOrder() {
            return order;
        }

        public void setOrder(long order) {
            this.order = order;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must keep the same order as the reads in PromotionGif(Parcel).
            dest.writeString(this.UUID);
            dest.writeString(this.URL);
            dest.writeString(this.text);
            dest.writeString(this.staticURL);
            dest.writeLong(this.order);
        }

        public static final Creator<PromotionGif> CREATOR = new Creator<PromotionGif>() {
            @Override
            public PromotionGif createFromParcel(Parcel in) {
                return new PromotionGif(in);
            }

            @Override
            public PromotionGif[] newArray(int size) {
                return new PromotionGif[size];
            }
        };

        public PromotionGif(Parcel in) {
            this.UUID = in.readString();
            this.URL = in.readString();
            this.text = in.readString();
            this.staticURL = in.readString();
            this.order = in.readLong();
        }

        public PromotionGif(){};
    }

    /**
     * Does not read or change this Promotion's fields. The argument must not be null, or the first
     * getter call throws NullPointerException.
     */
    public PromotionPopup fromWalnutMPromotionPopup(WalnutMPromotionPopup wPromotionPopup) {
        PromotionPopup promotionPopup = new PromotionPopup();
        promotionPopup.setText(wPromotionPopup.getText());
        promotionPopup.setButtonText(wPromotionPopup.getButtonText());
        // The backend's static image becomes imageUrl, and the backend's popup type and position
        // become type and position.
        promotionPopup.setImageUrl(wPromotionPopup.getStaticImage());
        promotionPopup.setIntent(wPromotionPopup.getIntent());
        promotionPopup.setPosition(wPromotionPopup.getPopupPosition());
        promotionPopup.setTitle(wPromotionPopup.getTitle());
        promotionPopup.setType(wPromotionPopup.getPopupType());

        return promotionPopup;
    }

    public PromotionGif fromWalnutMPromotionGIF(WalnutMPromotionImages wPromotionGIF) {
        PromotionGif promotionGif = new PromotionGif();

        promotionGif.setText(wPromotionGIF.getText());
        // The backend image URL becomes staticURL, and the GIF URL becomes URL.
        promotionGif.setStaticURL(wPromotionGIF.getImageUrl());
        promotionGif.setURL(wPromotionGIF.getGifUrl());
        promotionGif.setUUID(wPromotionGIF.getImageUuid());
        promotionGif.setOrder(wPromotionGIF.getOrder());

        return promotionGif;
    }

    /**
     * A null input gives null, not an empty list, while an empty input gives an empty list. The
     * resulting list is in the same order as the input.
     */
    public ArrayList<PromotionGif> fromWalnutMPromotionGIFs(List<WalnutMPromotionImages> wPromotionGIF) {
        ArrayList<PromotionGif> list = null;
        if(wPromotionGIF != null) {
            list = new ArrayList<>(wPromotionGIF.size());
            for (WalnutMPromotionImages wGif : wPromotionGIF) {
                list.add(fromWalnutMPromotionGIF(wGif));
            }
        }

        return list;
    }

    public PromotionPopup getPromotionPopup() {
        return promotionPopup;
    }

    public void setPromotionPopup(PromotionPopup promotionPopup) {
        this.promotionPopup = promotionPopup;
    }

    public String getPromotionType() {
        return promotionType;
    }

    public void setPromotionType(String promotionType) {
        this.promotionType = promotionType;
    }

    public String getPromotionUUID() {
        return promotionUUID;
    }

    public void setPromotionUUID(String promotionUUID) {
        this.promotionUUID = promotionUUID;
    }

    public String getPaymentMessageText() {
        return paymentMessageText;
    }

    public void setPaymentMessageText(String paymentMessageText) {
        this.paymentMessageText = paymentMessageText;
    }

    public String getPaymentDetailsText() {
        return paymentDetailsText;
    }

    public void setPaymentDetailsText(String paymentDetailsText) {
        this.paymentDetailsText = paymentDetailsText;
    }

    public ArrayList<PromotionGif> getPromotionGifs() {
        return promotionGifs;
    }

    public void setPromotionGifs(ArrayList<PromotionGif> promotionGifs) {
        this.promotionGifs = promotionGifs;
    }

    /**
     * wPromotion must not be null. The popup and GIF conversions run through the new instance's
     * helper methods.
     */
    public static Promotion fromWalnutMPromotion(WalnutMPromotion wPromotion) {
        Promotion promotion = new Promotion();

        promotion.setPaymentDetailsText(wPromotion.getPaymentDetailsText());
        promotion.setPaymentMessageText(wPromotion.getPaymentMessageText());
        promotion.setPromotionType(wPromotion.getPromotionType());
        promotion.setPromotionUUID(wPromotion.getPromotionUuid());
        promotion.setPromotionPopup(promotion.fromWalnutMPromotionPopup(wPromotion.getPopUp()));
        promotion.setPromotionGifs(promotion.fromWalnutMPromotionGIFs(wPromotion.getImages()));

        return promotion;
    }

    /**
     * Same test as isDirectPayPromotion: true only for the exact lowercase string directpay, and
     * false for null or any other case.
     */
    public boolean isSupportedPromotionType () {
        return TextUtils.equals("directpay", getPromotionType());
    }

    public boolean isDirectPayPromotion() {
        return TextUtils.equals("directpay", getPromotionType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match Promotion(Parcel). A null promotionGifs is written as an empty
        // array.
        dest.writeParcelable(this.promotionPopup, flags);
        dest.writeString(this.promotionType);
        dest.writeString(this.promotionUUID);
        dest.writeString(this.paymentMessageText);
        dest.writeString(this.paymentDetailsText);
        dest.writeParcelableArray(this.promotionGifs != null
                ? this.promotionGifs.toArray(new PromotionGif[0]) : new PromotionGif[0], flags);
    }

    public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
        @Override
        public Promotion createFromParcel(Parcel in) {
            return new Promotion(in);
        }

        @Override
        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    public Promotion(Parcel in) {
        // The class loader lets the Parcel find PromotionPopup's CREATOR. A popup written as null
        // is read back as null.
        this.promotionPopup = in.readParcelable(PromotionPopup.class.getClassLoader());
        this.promotionType = in.readString();
        this.promotionUUID = in.readString();
        this.paymentMessageText = in.readString();
        this.paymentDetailsText = in.readString();
        // the parcel returns a plain Parcelable[], so each element is cast on its own
        Parcelable[] promGifs = in.readParcelableArray(PromotionGif.class.getClassLoader());
        // Always non-null after reading. A Promotion whose promotionGifs was null comes back from
        // a Parcel with an empty list.
        this.promotionGifs = new ArrayList<>();
        for(int i = 0; i < promGifs.length; i++) {
            this.promotionGifs.add((PromotionGif) promGifs[i]);
        }
    }

    /**
     * Used by fromWalnutMPromotion. Every field stays null until a setter is called.
     */
    public Promotion(){};

    /**
     * Adds one promotion id to the cancelled set kept under the key Pref-CancelledPromotionsSet,
     * creating the set if it is absent. Adding an id that is already saved leaves the set
     * unchanged.
     */
    public static void addToCancelledPromotions(SharedPreferences sp, String promotionUUID) {
        Set<String> savedSet = sp.getStringSet("Pref-CancelledPromotionsSet", null);
        // copy, since the set returned by SharedPreferences must not be modified
        HashSet<String> promotionSet = savedSet != null ? new HashSet<>(savedSet) : new HashSet<String>();
        promotionSet.add(promotionUUID);
        // apply commits to memory at once and writes to disk in the background, so a later read
        // sees the new set right away.
        sp.edit().putStringSet("Pref-CancelledPromotionsSet", promotionSet).apply();
    }
}
