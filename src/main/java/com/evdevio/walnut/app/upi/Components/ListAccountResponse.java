/*
 * Gson model for an account-list response whose accounts array sits inside a details object; both
 * levels stay null if the response lacks them.
 */
package com.evdevio.walnut.app.upi.Components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ListAccountResponse {
    @Expose
    @SerializedName("details")
    private Details details;

    public Details getDetails() {
        return details;
    }

    public class Details
    {
        @Expose
        @SerializedName("accounts")
         private ArrayList<UPIAccount> accounts;

        public ArrayList<UPIAccount> getAccounts() {
            return accounts;
        }
    }
}
