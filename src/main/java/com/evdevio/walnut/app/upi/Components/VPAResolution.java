/*
 * Holds the outcome of looking up a payment address: the address, two display names and two
 * membership flags, built from a backend response model by the static factory. The dialog's
 * contact-resolution path reads the address, name and flags to decide whether a phone number has a
 * usable address.
 */
package com.evdevio.walnut.app.upi.Components;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMResolveVPA;

public class VPAResolution {

    public String getVPANAme() {
        return mVPANAme;
    }

    public void setVPANAme(String vpaName) {
        this.mVPANAme = vpaName;
    }

    public void setWalnutName(String walnutName) {
        this.mWalnutName = walnutName;
    }

    public String getVPA() {
        return mVPA;
    }

    public void setVPA(String VPA) {
        this.mVPA = VPA;
    }

    public boolean isOnBhim() {
        return mIsOnBhim;
    }

    public void setIsOnBhim(boolean isOnBhim) {
        this.mIsOnBhim = isOnBhim;
    }

    public boolean isOnWalnut() {
        return mIsOnWalnut;
    }

    public void setIsOnWalnut(boolean isOnWalnut) {
        this.mIsOnWalnut = isOnWalnut;
    }

    /**
     * Populated only through the setters or the factory; mWalnutName has no getter and is only
     * read by toString.
     */
    private String mVPANAme;
    private String mWalnutName;
    private String mVPA;
    private boolean mIsOnBhim;
    private boolean mIsOnWalnut;

    @Override
    public String toString() {
        return "VPAResolution{" +
                "mVPANAme='" + mVPANAme + '\'' +
                ", mWalnutName='" + mWalnutName + '\'' +
                ", mVPA='" + mVPA + '\'' +
                ", mIsOnBhim=" + mIsOnBhim +
                ", mIsOnWalnut=" + mIsOnWalnut +
                '}';
    }

    /**
     * The address is lowercased (for example "Ann@Bank" becomes "ann@bank") and left null when the
     * response has none. The names are copied as-is and may be null. A null Boolean flag is
     * skipped rather than unboxed, so the primitive field keeps its default of false.
     */
    public static VPAResolution fromWalnutResponse(WalnutMResolveVPA walnutMResolveVPA) {
        VPAResolution vpaResolution = new VPAResolution();

        if (walnutMResolveVPA.getVpa() != null) {
            vpaResolution.setVPA(walnutMResolveVPA.getVpa().toLowerCase());
        }
        vpaResolution.setVPANAme(walnutMResolveVPA.getVpaName());
        vpaResolution.setWalnutName(walnutMResolveVPA.getWalnutName());
        if (walnutMResolveVPA.getIsOnBhim() != null) {
            vpaResolution.setIsOnBhim(walnutMResolveVPA.getIsOnBhim());
        }
        if (walnutMResolveVPA.getIsOnWalnut() != null) {
            vpaResolution.setIsOnWalnut(walnutMResolveVPA.getIsOnWalnut());
        }

        return vpaResolution;
    }
}
