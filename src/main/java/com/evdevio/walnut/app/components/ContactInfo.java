/*
 * Builds and caches contact records for display, each pairing a name with a thumbnail drawable.
 * The static factories first check a shared static map keyed by phone number. On a miss they query
 * ContactsUtil.contactLookup and copy the name and thumbnail when the device contact has a name.
 * Otherwise they fall back to the caller's name or to a drawable made by WalnutResourceFactory.
 * Callers get the cached instances themselves, so a later name or thumbnail change is seen by
 * every holder, and ring-style thumbnails are kept in a second map, so one number can be cached
 * twice with different drawables.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.MainActivity;
import com.evdevio.walnut.app.R;

import java.io.Serializable;
import java.util.HashMap;

public class ContactInfo implements Serializable {
    public String phoneNo;
    public String displayName;
    public String prefix;
    public String vpa;
    /**
     * Being transient, the drawable is not serialized and is null on a deserialized copy, while
     * thumbnailId and isThumbnailPresent are kept.
     */
    public transient Drawable thumbnail;
    /**
     * -1 means no thumbnail id; getInstanceIfExist caches a fresh lookup only when the id differs
     * from -1.
     */
    public int thumbnailId = -1;
    public boolean isThumbnailPresent = false;
    /**
     * True only when contactLookup returned a non-empty display name, except in copy(), which sets
     * it true regardless.
     */
    public boolean contactExistLocally;
    public long _id;
    public boolean isHeader;
    public boolean isSelected;
    public boolean hasUnderline;
    public boolean useCustomView;
    public boolean isBankAccount = false;
    public String instrumentUUID;

    /**
     * Process-wide cache that each factory creates lazily; it is a plain HashMap with no locking.
     * Keys are phone numbers, except in getIcon, which stores entries in this same map keyed by
     * display name.
     */
    public static HashMap<String, ContactInfo> mContactInfoMap;
    /**
     * Separate cache read and filled only by getRingContact.
     */
    public static HashMap<String, ContactInfo> mContactInfoRingMap;

    /**
     * A prefix "Dr" and displayName "X" give "Dr X"; with a null or empty prefix the bare
     * displayName comes back, and that can itself be null.
     */
    public String getDisplayNameWithPrefix() {
        if(!TextUtils.isEmpty(prefix)) {
            return prefix+ " "+displayName;
        } else {
            return displayName;
        }
    }

    /**
     * A cache hit returns the stored record and at most fills in its name. A miss builds a record
     * from the device lookup, then from the caller's name, then from a default drawable, in that
     * order. A null phoneNo is never cached, so every such call repeats the lookup.
     */
    public static ContactInfo getInstance(Context context, String phoneNo, String unknownDisplayName) {
        if(mContactInfoMap == null) {
            mContactInfoMap = new HashMap<String, ContactInfo>();
        }
        ContactInfo contactInfo;

        if (phoneNo != null && mContactInfoMap.containsKey(phoneNo)) {
            contactInfo = mContactInfoMap.get(phoneNo);
            // The name is replaced only when the cached one is empty or is just the number with
            // spaces. A cached "98765 43210" for number "9876543210" strips to the number, so a
            // non-empty unknownDisplayName replaces it. The thumbnail is left unchanged.
            if (!TextUtils.isEmpty(unknownDisplayName) && (TextUtils.isEmpty(contactInfo.displayName) ||
                    TextUtils.equals(contactInfo.displayName.replaceAll("\\s+", ""), contactInfo.phoneNo))) {
                contactInfo.displayName = unknownDisplayName;
            }
        } else {
            contactInfo = new ContactInfo();
            contactInfo.phoneNo = phoneNo;
            ContactInfo c = ContactsUtil.contactLookup(context, phoneNo, false);
            contactInfo.contactExistLocally = false;
            if (c != null && !TextUtils.isEmpty(c.displayName)) {
                contactInfo.displayName = c.displayName;
                contactInfo.thumbnail = c.thumbnail;
                contactInfo.thumbnailId = c.thumbnailId;
                contactInfo.isThumbnailPresent = c.isThumbnailPresent;
                contactInfo.contactExistLocally = true;

            } else if (!TextUtils.isEmpty(unknownDisplayName)) {
                contactInfo.displayName = unknownDisplayName;
                // displayName is non-empty here, so codePointAt(0) has a character to read. Its
                // first code point and a colour seeded by the name length feed the emoji drawable.
                contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context, WalnutResourceFactory.getRandomColor(context, contactInfo.displayName.length()), contactInfo.displayName.codePointAt(0));
            } else {
                if(contactInfo.phoneNo == null) {
                    Crashlytics.logException(new Exception("contactInfo.phoneNo == null"));
                }
                // With PNB_FIXES set, or with no number, the colour seed is the constant 10 instead
                // of the number length, so every unnamed contact gets the same seed.
                if(MainActivity.PNB_FIXES || contactInfo.phoneNo == null) {
                    contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, 10));
                } else {
                    contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, contactInfo.phoneNo.length()));
                }
            }

            // HashMap accepts a null key, so this check is what keeps null numbers out of the
            // cache.
            if (phoneNo != null)
                mContactInfoMap.put(phoneNo, contactInfo);
        }

        return contactInfo;
    }

    /**
     * Returns only records backed by a named device contact. A cached entry that is not local
     * gives null without a new lookup. A fresh lookup is cached only when it has a name and a
     * thumbnailId other than -1, and isThumbnailPresent is not copied into that record.
     */
    public static ContactInfo getInstanceIfExist(Context context, String phoneNo) {

        if(TextUtils.isEmpty(phoneNo))
            return null;

        ContactInfo currContact;
        if(mContactInfoMap == null) {
            mContactInfoMap = new HashMap<String, ContactInfo>();
        }
        if(mContactInfoMap.containsKey(phoneNo)) {
            currContact = mContactInfoMap.get(phoneNo);
            if(currContact != null && currContact.contactExistLocally)
                return currContact;
        } else {
            currContact = ContactsUtil.contactLookup(context, phoneNo, false);
            if(currContact!= null && !TextUtils.isEmpty(currContact.displayName)) {
                if(currContact.thumbnailId != -1) {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.phoneNo = phoneNo;
                    contactInfo.displayName = currContact.displayName;
                    contactInfo.thumbnail = currContact.thumbnail;
                    contactInfo.thumbnailId = currContact.thumbnailId;
                    Log.d("sdsdsd", " thumbnail : "+currContact.thumbnail+" thumbnailId : "+currContact.thumbnailId);
                    contactInfo.contactExistLocally = true;
                    mContactInfoMap.put(phoneNo, contactInfo);
                    return contactInfo;
                }
            }
        }
        return null;
    }

    /**
     * Shares mContactInfoMap with the phone-keyed factories but keys by the name itself, so a name
     * equal to a cached number returns that number's thumbnail. The name must be non-null and
     * non-empty for length() and codePointAt(0).
     */
    public static Drawable getIcon(Context context, String unknownDisplayName) {
        if (mContactInfoMap == null) {
            mContactInfoMap = new HashMap<String, ContactInfo>();
        }
        ContactInfo contactInfo;
        if(!mContactInfoMap.containsKey(unknownDisplayName)) {
            contactInfo = new ContactInfo();
            contactInfo.displayName = unknownDisplayName;
            contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context, WalnutResourceFactory.getRandomColor(context, contactInfo.displayName.length()), contactInfo.displayName.codePointAt(0));
            mContactInfoMap.put(unknownDisplayName, contactInfo);

            return contactInfo.thumbnail;
        } else {
            contactInfo = mContactInfoMap.get(unknownDisplayName);
            return contactInfo.thumbnail;
        }
    }

    /**
     * Unlike the three-argument form, a hit returns the record untouched. A miss with no device
     * name always gets the default drawable, and a null phoneNo is looked up and then cached under
     * the null key.
     */
    public static ContactInfo getInstance(Context context, String phoneNo) {
        if(mContactInfoMap == null) {
            mContactInfoMap = new HashMap<String, ContactInfo>();
        }
        ContactInfo contactInfo;
        if (!mContactInfoMap.containsKey(phoneNo)) {
            contactInfo = new ContactInfo();
            contactInfo.phoneNo = phoneNo;
            ContactInfo c = ContactsUtil.contactLookup(context, phoneNo, false);
            contactInfo.contactExistLocally = false;
            if (c != null && !TextUtils.isEmpty(c.displayName)) {
                contactInfo.displayName = c.displayName;
                contactInfo.thumbnail = c.thumbnail;
                contactInfo.thumbnailId = c.thumbnailId;
                contactInfo.isThumbnailPresent = c.isThumbnailPresent;
                contactInfo.contactExistLocally = true;
            } else {
                if(contactInfo.phoneNo == null) {
                    Crashlytics.logException(new Exception("contactInfo.phoneNo == null"));
                }

                if(MainActivity.PNB_FIXES || contactInfo.phoneNo == null) {
                    contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, 10));
                } else {
                    contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, contactInfo.phoneNo.length()));
                }
            }
            mContactInfoMap.put(phoneNo, contactInfo);
            return contactInfo;
        } else {
            return mContactInfoMap.get(phoneNo);
        }
    }

    /**
     * Passes true as the lookup's third argument, unlike the other factories. On a miss with no
     * device name: a caller name equal to the number gets the default picture with a colour seeded
     * by the number length; any other name gets a category ring built from that name; no name at
     * all gets the default picture. A hit only refreshes the name, under the same rule as
     * getInstance.
     */
    public static ContactInfo getRingContact(Context context, String phoneNo, String displayName) {
        if(mContactInfoRingMap == null) {
            mContactInfoRingMap = new HashMap<String, ContactInfo>();
        }

        if (!mContactInfoRingMap.containsKey(phoneNo)) {
            ContactInfo contactInfo;
            contactInfo = new ContactInfo();
            contactInfo.phoneNo = phoneNo;
            ContactInfo c = ContactsUtil.contactLookup(context, phoneNo, true);
            contactInfo.contactExistLocally = false;
            contactInfo.phoneNo = phoneNo;
            if (c != null && !TextUtils.isEmpty(c.displayName)) {
                contactInfo.displayName = c.displayName;
                contactInfo.thumbnail = c.thumbnail;
                contactInfo.thumbnailId = c.thumbnailId;
                contactInfo.isThumbnailPresent = c.isThumbnailPresent;
                contactInfo.contactExistLocally = true;
            } else {
                if (!TextUtils.isEmpty(displayName)) {
                    contactInfo.displayName = displayName;
                    if(TextUtils.equals(displayName, phoneNo))
                        contactInfo.thumbnail = WalnutResourceFactory.getRingDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, contactInfo.phoneNo.length()), true);
                    else
                        contactInfo.thumbnail = CategoryInfo.getCustomCategoryRingDrawable(context, WalnutResourceFactory.getRandomColor(context, contactInfo.displayName.length()), contactInfo.displayName, true);
                } else {
                    contactInfo.thumbnail = WalnutResourceFactory.getRingDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, contactInfo.phoneNo.length()), true);
                }
            }
            mContactInfoRingMap.put(phoneNo, contactInfo);
            return contactInfo;
        } else {
            ContactInfo contactInfo = mContactInfoRingMap.get(phoneNo);
            if (!TextUtils.isEmpty(displayName) && (TextUtils.isEmpty(contactInfo.displayName) ||
                    TextUtils.equals(contactInfo.displayName.replaceAll("\\s+", ""), contactInfo.phoneNo))) {
                contactInfo.displayName = displayName;
            }
            return contactInfo;
        }
    }

    /**
     * Re-queries the device on every cached hit so that edits to the contact show up. It
     * overwrites name and thumbnail only when the lookup has a name; otherwise the cached values
     * stay.
     */
    public static ContactInfo getUpdatedInstance(Context context, String phoneNo) {

        if(mContactInfoMap == null) {
            mContactInfoMap = new HashMap<String, ContactInfo>();
        }
        ContactInfo contactInfo;
        ContactInfo c;
        if (!mContactInfoMap.containsKey(phoneNo)) {
            contactInfo = new ContactInfo();
            contactInfo.phoneNo = phoneNo;
            c = ContactsUtil.contactLookup(context, phoneNo, false);
            contactInfo.contactExistLocally = false;
            if (c != null && !TextUtils.isEmpty(c.displayName)) {
                contactInfo.displayName = c.displayName;
                contactInfo.thumbnail = c.thumbnail;
                contactInfo.thumbnailId = c.thumbnailId;
                contactInfo.isThumbnailPresent = c.isThumbnailPresent;
                contactInfo.contactExistLocally = true;
            } else {
                contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.contact_default_female, WalnutResourceFactory.getRandomColor(context, contactInfo.phoneNo.length()));
            }
            mContactInfoMap.put(phoneNo, contactInfo);
            return contactInfo;
        } else {
            c = ContactsUtil.contactLookup(context, phoneNo, false);
            contactInfo = mContactInfoMap.get(phoneNo);
            if (c != null && !TextUtils.isEmpty(c.displayName)) {
                contactInfo.displayName = c.displayName;
                contactInfo.thumbnail = c.thumbnail;
                contactInfo.thumbnailId = c.thumbnailId;
                contactInfo.isThumbnailPresent = c.isThumbnailPresent;
                contactInfo.contactExistLocally = true;
            }
            return contactInfo;
        }

    }

    /**
     * Copies only the number, name and thumbnail fields, so prefix, vpa, the flags and
     * isThumbnailPresent keep their defaults. The copy is marked local whatever the source says,
     * and it is not put in any cache.
     */
    public ContactInfo copy() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.phoneNo= this.phoneNo;
        contactInfo.displayName = this.displayName;
        contactInfo.thumbnail = this.thumbnail;
        contactInfo.thumbnailId = this.thumbnailId;
        contactInfo.contactExistLocally = true;
        return contactInfo;
    }

    /**
     * Thumbnail, prefix and the display flags are left out of the text.
     */
    @Override
    public String toString() {
        return "ContactInfo{" +
                "phoneNo='" + phoneNo + '\'' +
                ", displayName='" + displayName + '\'' +
                ", vpa='" + vpa + '\'' +
                ", contactExistLocally=" + contactExistLocally +
                ", _id=" + _id +
                ", isHeader=" + isHeader +
                ", isSelected=" + isSelected +
                ", instrumentUUID='" + instrumentUUID + '\'' +
                '}';
    }


}
