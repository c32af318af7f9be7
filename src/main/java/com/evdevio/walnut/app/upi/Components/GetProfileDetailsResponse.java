/*
 * Gson model for a profile-details response: its details object holds the virtual-address list
 * under valist and the account list under accounts, and each stays null when absent.
 */
package com.evdevio.walnut.app.upi.Components;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetProfileDetailsResponse
{
    @Expose
    @SerializedName("details")
    private Details details;

    public Details getDetails()
    {
        return details;
    }

    public class Details
    {
        @Expose
        @SerializedName("valist")
        private List<ProfileDetailsVa> profileDetailsVa;

        @Expose
        @SerializedName("accounts")
        private List<UPIAccount> accounts;

        public List<ProfileDetailsVa> getProfileDetailsVa()
        {
            return profileDetailsVa;
        }

        public List<UPIAccount> getAccounts() {
            return accounts;
        }
    }
}
