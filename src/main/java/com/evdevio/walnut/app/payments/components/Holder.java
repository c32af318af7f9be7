/*
 * Holds a card holder's name and address for Gson. The name starts empty and is written unless set
 * to null, while an address never set stays null.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The card holder: name and address.
 */
public class Holder {
    @Expose
    @SerializedName("name")
    private String name = "";
    @Expose
    @SerializedName("address")
    private Address address;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
