/*
 * Cart section of the payment request: a list of line items plus reference, identifier and
 * description strings, serialized by Gson with empty defaults.
 */
package com.evdevio.walnut.app.payments.components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Cart {
    @Expose
    @SerializedName("item")
    private List<Item> item = new ArrayList<>();
    @Expose
    @SerializedName("reference")
    private String reference = "";
    @Expose
    @SerializedName("identifier")
    private String identifier = "";
    @Expose
    @SerializedName("description")
    private String description = "";

    /**
     * Returns the live list rather than a copy, so the payment builder adds and edits items in
     * place through it.
     */
    public List<Item> getItem() {
        return item;
    }

    public void setItem(List<Item> item) {
        this.item = item;
    }


}
