/*
 * Contact wraps a ContactInfo that holds the phone number, display name, thumbnail and
 * local-existence flag, and adds a split amount, group balances and a private-group flag. The
 * static factories build one from a WalnutMSplitUser or a Group.GroupMember through
 * ContactInfo.getInstance, and toWalnutSplitUser maps name and number back. Every getter and
 * setter reads or writes contactInfo, so it must be non-null before any of them is called.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable{

    public ContactInfo contactInfo;
    public double amount;
    /**
     * Because this field is transient, it is left out of serialization and is null in a
     * deserialized Contact.
     */
    public transient ArrayList<GroupBalance> groupBalances;
    public boolean isPrivateGroup;

    public String getDisplayName() {
        return contactInfo.displayName;
    }

    public String getPhoneNo() {
        return contactInfo.phoneNo;
    }

    public boolean isLocal() {
        return contactInfo.contactExistLocally;
    }

    public Drawable getThumbnail() {
        return contactInfo.thumbnail;
    }

    /**
     * Only the factories use this constructor, and each assigns contactInfo straight after.
     */
    private Contact(){

    }

    public Contact(String phoneNo) {
        contactInfo = new ContactInfo();
        contactInfo.phoneNo = phoneNo;
    }

    public Contact(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    public Contact(String phoneNo, String displayName) {
        contactInfo = new ContactInfo();
        contactInfo.phoneNo = phoneNo;
        contactInfo.displayName = displayName;
    }

    public void setDisplayName(String displayName){
        contactInfo.displayName = displayName;
    }

    public void setThumbnail(Drawable thumbnail) {
        contactInfo.thumbnail = thumbnail;
    }

    public static Contact newInstance(Context context, WalnutMSplitUser splitUser, double amount) {
        Contact contact = new Contact();
        contact.amount = amount;
        contact.contactInfo = ContactInfo.getInstance(context, splitUser.getMobileNumber(), splitUser.getName());
        return contact;
    }

    public static Contact newInstance(Context context, WalnutMSplitUser splitUser, double amount, boolean isPrivateGroup) {
        Contact contact = new Contact();
        contact.amount = amount;
        contact.contactInfo = ContactInfo.getInstance(context, splitUser.getMobileNumber(), splitUser.getName());
        contact.isPrivateGroup = isPrivateGroup;
        return contact;
    }

    /**
     * The new Contact gets the same ContactInfo reference, so setDisplayName or setThumbnail on
     * either copy shows in both. Amount stays 0, groupBalances stays null and isPrivateGroup stays
     * false.
     */
    public static Contact cloneInstance(Contact contactToClone) {
        Contact contact = new Contact();
        contact.contactInfo = contactToClone.contactInfo;
        return contact;
    }

    public static Contact newInstance(Context context, Group.GroupMember groupMember, double amount) {
        Contact contact = new Contact();
        contact.amount = amount;
        contact.contactInfo = ContactInfo.getInstance(context, groupMember.number, groupMember.name);
        return contact;
    }

    public WalnutMSplitUser toWalnutSplitUser() {
        WalnutMSplitUser splitUser = new WalnutMSplitUser();
        splitUser.setName(contactInfo.displayName);
        splitUser.setMobileNumber(contactInfo.phoneNo);
        return splitUser;
    }

    /**
     * The result keeps the first word plus the first letter after the first space, for example
     * "Ann Lee" gives 3 + 2 = 5 < 7, so the result is "Ann L". A name with no inner space, or with
     * fewer than two characters from the space to the end, comes back unchanged. Null or empty
     * input is returned as is.
     */
    public static String getShortName(String displayName) {

        String shortName = displayName;
        if (!TextUtils.isEmpty(displayName)) {

            int indexOfSpace = displayName.trim().indexOf(" ");
            if ((indexOfSpace > 0) && ((indexOfSpace + 2) < displayName.length())) {

                shortName = displayName.substring(0, indexOfSpace + 2);
            }
        }
        return shortName;
    }

    /**
     * Each entry ends with a newline, so joined Contacts print one per line.
     */
    @Override
    public String toString() {
        return "DisplayName " + contactInfo.displayName + " phone " + contactInfo.phoneNo + " amount " + amount + "\n";
    }
}
