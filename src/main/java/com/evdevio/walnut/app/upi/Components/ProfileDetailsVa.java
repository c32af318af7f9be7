/*
 * Gson model for one virtual-address entry: the address, its status, and its debit and credit
 * accounts. The two constants hold the status strings for an active address and a disabled one.
 */
package com.evdevio.walnut.app.upi.Components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileDetailsVa
{
    public static String ACTIVE_VPA    = "Active";
    public static String DISABLED_VPA = "Disable";

    @Expose
    @SerializedName("debit")
    private UPIAccount debitAccount = null;

    @Expose
    @SerializedName("credit")
    private UPIAccount creditAccount = null;

    @Expose
    @SerializedName("va")
    private String va = null;

    @Expose
    @SerializedName("status")
    private String status = null;


    public String getVa()
    {
        return va;
    }


    public String getStatus() {
        return status;
    }
}
