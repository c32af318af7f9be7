/*
 * Plain holder for a merchant's display name, icon, spend count and spend total. The type field
 * defaults to 0.
 */
package com.evdevio.walnut.app.components;

import android.graphics.drawable.Drawable;

public class MerchantData {
    public String merchantName;
    public Drawable drawable;
    public int noOfSpends;
    public double spendsTotal;
    public int type = 0;


    public MerchantData(String name, double spendsTotal, int noOfSpends){
        merchantName = name;
        this.spendsTotal = spendsTotal;
        this.noOfSpends = noOfSpends;
    }
}
