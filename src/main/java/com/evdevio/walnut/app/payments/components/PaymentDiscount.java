/*
 * Holds one payment discount as an Android Parcelable, built from the backend
 * WalnutMPaymentDiscount by newInstanceFromWalnutMPaymentDiscount. That factory turns null numbers
 * into 0. It maps the type string to an int code and stores the discount as an absolute amount,
 * already capped by the maximum. setAmount later recomputes that amount for percent discounts, so
 * the stored value follows the payment amount. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order. discountObject, discountErrorMessage and
 * discountStatusCode are not written to the parcel, so a copy read back has them unset.
 */
package com.evdevio.walnut.app.payments.components;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMPaymentDiscount;

public class PaymentDiscount implements Parcelable
{
    private double amount;
    private double minTransactionAmount;
    private double discountValue;
    private double discountAbsoluteAmount;
    private double maxDiscountAmount;

    private long couponFrequency;
    private long endDate;
    private long transactionNumber;

    /**
     * Code 1 means absolute, 2 means percent and 0 means any other type string, as set by the
     * factory.
     */
    private int discountType;

    private String policyType;
    private String deviceUuid;
    private String paymentType;
    private String couponCode;
    private String validFor;
    private String discountId;
    private String description;
    private String discountObject;
    private String status;
    private String termsAndConditions;
    private String title;
    private String discountErrorMessage ;
    private int discountFor ;
    private Long discountStatusCode ;

    public double getDiscountAbsoluteAmount() {
        return discountAbsoluteAmount;
    }

    public double getMinTransactionAmount() {
        return minTransactionAmount;
    }

    /**
     * Sets the payment amount. A percent discount is worked out again for it, capped at the
     * maximum discount when there is one.
     */
    public void setAmount(double amount) {
        this.amount = amount;
        // Only a percent discount depends on the amount. For example, amount 500 with value 10
        // gives 50, and a maxDiscountAmount of 40 lowers it to 40. A maxDiscountAmount of 0 means
        // no cap, which is what the factory stores when the model has none.
        if (discountType == 2) {
            discountAbsoluteAmount = amount * discountValue / 100;
            if (maxDiscountAmount > 0 && discountAbsoluteAmount > maxDiscountAmount) {
                discountAbsoluteAmount = maxDiscountAmount;
            }
        }
    }

    public static boolean isDiscountTypeAbsolute(WalnutMPaymentDiscount discount) {
        // TextUtils.equals is null-safe, so a missing type string gives false here and in
        // isDiscountTypePercent.
        return TextUtils.equals(discount.getDiscountType(), "absolute");
    }

    public static boolean isDiscountTypePercent(WalnutMPaymentDiscount discount) {
        return TextUtils.equals(discount.getDiscountType(), "percent");
    }

    /**
     * The discount before the maximum is applied: the value itself, or that percent of the
     * discount's amount (0 while it has none).
     */
    public static double getDiscountAmount(WalnutMPaymentDiscount discount) {
        // For a percent discount with amount 200 and value 15 this returns 30; for an absolute one
        // it returns the value unchanged.
        double value = discount.getDiscountValue() != null ? discount.getDiscountValue() : 0;
        if (isDiscountTypePercent(discount)) {
            return (discount.getAmount() != null ? discount.getAmount() : 0) * value / 100;
        }
        return value;
    }

    public static double getDiscountAbsoluteAmount(WalnutMPaymentDiscount discount) {
        double amount = getDiscountAmount(discount);
        // The cap applies only when the model carries a maximum. For example, 30 with a maximum of
        // 25 becomes 25. A maximum that is present but 0 caps the result to 0, while setAmount
        // treats a stored 0 as no cap.
        if (discount.getMaxDiscountAmount() != null && amount > discount.getMaxDiscountAmount()) {
            amount = discount.getMaxDiscountAmount();
        }
        return amount;
    }

    public static PaymentDiscount newInstanceFromWalnutMPaymentDiscount(WalnutMPaymentDiscount discount) {
        PaymentDiscount paymentDiscount = new PaymentDiscount();
        paymentDiscount.amount = discount.getAmount() != null ? discount.getAmount() : 0;
        paymentDiscount.couponCode = discount.getCouponCode();
        paymentDiscount.couponFrequency = discount.getCouponFrequency() != null ? discount.getCouponFrequency() : 0;
        paymentDiscount.description = discount.getDescription();
        paymentDiscount.deviceUuid = discount.getDeviceUuid();
        // Computed straight from the model, so it does not depend on the discountType field set
        // two lines later.
        paymentDiscount.discountAbsoluteAmount = getDiscountAbsoluteAmount(discount);
        paymentDiscount.discountId = discount.getDiscountId();
        paymentDiscount.discountType = isDiscountTypeAbsolute(discount) ? 1 : (isDiscountTypePercent(discount) ? 2 : 0);
        paymentDiscount.discountValue = discount.getDiscountValue() != null ? discount.getDiscountValue() : 0;
        paymentDiscount.endDate = discount.getEndDate() != null ? discount.getEndDate() : 0;
        // A null maximum is stored as 0, and setAmount reads 0 as no cap.
        paymentDiscount.maxDiscountAmount = discount.getMaxDiscountAmount() != null ? discount.getMaxDiscountAmount() : 0;
        paymentDiscount.minTransactionAmount = discount.getMinTransactionAmount() != null ? discount.getMinTransactionAmount() : 0;
        paymentDiscount.paymentType = discount.getPaymentType();
        paymentDiscount.policyType = discount.getPolicyType();
        paymentDiscount.status = discount.getStatus();
        paymentDiscount.termsAndConditions = discount.getTermsAndConditions();
        paymentDiscount.title = discount.getTitle();
        paymentDiscount.transactionNumber = discount.getTransactionNumber() != null ? discount.getTransactionNumber() : 0;
        paymentDiscount.validFor = discount.getValidFor();
        return paymentDiscount;
    }

    public void setDiscountAbsoluteAmount(double discountAbsoluteAmount) {
        this.discountAbsoluteAmount = discountAbsoluteAmount;
    }

    public int getDiscountFor() {
        return discountFor;
    }

    public void setDiscountFor(int discountFor) {
        this.discountFor = discountFor;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    public int getDiscountType() {
        return discountType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public String getDiscountObject() {
        return discountObject;
    }

    public void setDiscountObject(String discountObject) {
        this.discountObject = discountObject;
    }

    public Long getDiscountStatusCode() {
        return discountStatusCode;
    }

    public void setDiscountStatusCode(Long discountStatusCode) {
        this.discountStatusCode = discountStatusCode;
    }

    /**
     * Android uses this to rebuild instances from a parcel through the Parcel constructor.
     */
    public static final Creator<PaymentDiscount> CREATOR = new Creator<PaymentDiscount>()
    {
        @Override
        public PaymentDiscount createFromParcel(Parcel source)
        {
            return new PaymentDiscount(source);
        }

        @Override
        public PaymentDiscount[] newArray(int size)
        {
            return new PaymentDiscount[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // A Parcel has no field names, so values must be read back in exactly this order and with
        // these types.
        dest.writeDouble(amount);
        dest.writeString(couponCode);
        dest.writeLong(couponFrequency);
        dest.writeString(description);
        dest.writeString(deviceUuid);
        dest.writeDouble(discountAbsoluteAmount);
        dest.writeInt(discountFor);
        dest.writeString(discountId);
        dest.writeInt(discountType);
        dest.writeDouble(discountValue);
        dest.writeLong(endDate);
        dest.writeDouble(maxDiscountAmount);
        dest.writeDouble(minTransactionAmount);
        dest.writeString(paymentType);
        dest.writeString(policyType);
        dest.writeString(status);
        dest.writeString(termsAndConditions);
        dest.writeString(title);
        dest.writeLong(transactionNumber);
        dest.writeString(validFor);
    }

    /**
     * Used by the factory; every field starts as 0 or null until assigned.
     */
    public PaymentDiscount() {
    }

    public PaymentDiscount(Parcel parcel)
    {
        // Mirrors writeToParcel field by field; reordering either side without the other shifts
        // every later value.
        amount = parcel.readDouble();
        couponCode = parcel.readString();
        couponFrequency = parcel.readLong();
        description = parcel.readString();
        deviceUuid = parcel.readString();
        discountAbsoluteAmount = parcel.readDouble();
        discountFor = parcel.readInt();
        discountId = parcel.readString();
        discountType = parcel.readInt();
        discountValue = parcel.readDouble();
        endDate = parcel.readLong();
        maxDiscountAmount = parcel.readDouble();
        minTransactionAmount = parcel.readDouble();

        paymentType = parcel.readString();
        policyType = parcel.readString();
        status = parcel.readString();
        termsAndConditions = parcel.readString();
        title = parcel.readString();
        transactionNumber = parcel.readLong();
        validFor = parcel.readString();
    }

    public String getDiscountErrorMessage() {
        return discountErrorMessage;
    }

    public void setDiscountErrorMessage(String discountErrorMessage) {
        this.discountErrorMessage = discountErrorMessage;
    }

    @Override
    public String toString() {
        return "discountId : " + discountId + " discountFor " + discountFor + " discountAbsoluteAmount " + discountAbsoluteAmount +" discountStatusCode " + discountStatusCode + " discountType" + discountType;
    }
}
