/*
 * Reads the device address book through the Android contacts provider and turns phone rows into
 * app contact objects, each with a display name, a number rewritten to a +91 form and a thumbnail
 * drawable. Each public query first calls hasContactPermission and, when that fails, returns an
 * empty list, null or a fallback value, so no provider query runs without READ_CONTACTS. The list
 * readers (prefix search, name match and full listing) walk a Phone cursor sorted by localized
 * display name. For each row they normalize the number, drop numbers that fail their +91 checks
 * and keep only the first row per number through a HashMap. contactLookup and contactNameLookup
 * resolve one number through PhoneLookup, contactPhotoLookup decodes a stored photo blob into a
 * circular drawable for the other readers, and getUserProfile reads the device owner's profile
 * rows. Every cursor that is opened is closed in a finally block.
 */
package com.evdevio.walnut.app.components;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.PermissionChecker;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;

import com.crashlytics.android.Crashlytics;
import com.evdevio.walnut.app.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static and nothing is cached between calls; the only fields are constant
 * projections and the log tag.
 */
public class ContactsUtil {

    /**
     * Tag for the Log.d and Log.i messages below.
     */
    private static final String TAG = "ContactsUtil";

    /**
     * Contact info query projection
     */
    private static final String[] FRIEND_CONTACT_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID

    };

    /**
     * Single column holding the photo blob, read by contactPhotoLookup from the Data row addressed
     * by a photo id.
     */
    private static final String[] FRIEND_PHOTO_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    private static final String[] NORMAL_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone._ID
    };


    /**
     * Columns read from PhoneLookup rows by contactLookup and contactNameLookup; the number is not
     * read back, and the caller's number is reused instead.
     */
    private static final String[] FRIEND_CONTACT_LOOKUP_PROJECTION =
            new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID
            };


    /**
     * Columns for the profile Data rows: MIMETYPE lets getUserProfile skip rows that are not phone
     * entries, and TYPE lets it stop at a mobile number.
     */
    private static final String[] USER_PROFILE_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
    };

    /* Get contacts whose name or number starts with the given string*/
    public static ArrayList<Contact> getContactsStartingWith(final Context context, final String nameSequence){

        // Returned empty when permission is missing or when no row survives the filtering below.
        final ArrayList<Contact> allContacts = new ArrayList<>();
        if( ! hasContactPermission(context) ) {
            return allContacts;
        }

        // Stays null if the query throws SecurityException, and in that case the empty list is
        // returned.
        Cursor allContactsPhones = null;
        StringBuilder selection = new StringBuilder();

        /*If search string contains more than one word then also match names containing every word*/
        String[] nameParts = nameSequence.split(" ");

        // The four placeholders pair in order with selectionArgs below: two name patterns first,
        // then two number patterns.
        selection.append(ContactsContract.Contacts.DISPLAY_NAME+" LIKE ? ");
        selection.append(" OR " +ContactsContract.Contacts.DISPLAY_NAME+" LIKE ? ");
        selection.append(" OR " +ContactsContract.CommonDataKinds.Phone.NUMBER+" LIKE ? ");
        selection.append(" OR " +ContactsContract.CommonDataKinds.Phone.NUMBER+" LIKE ? ");

        // Splitting gives more than one part only for multi-word input. String.split drops
        // trailing empty strings, so the last part is never empty, the group is always opened and
        // the closing parenthesis always has a match. Example: "ra ku" appends OR (DISPLAY_NAME
        // LIKE '%ra%' AND DISPLAY_NAME LIKE '%ku%'), which matches names that contain both words
        // in any order.
        if( nameParts.length > 1){
            boolean groupOpened = false;
            for(int index = 0; index < nameParts.length; index++){
                // Repeated spaces give empty parts, e.g. "ra  ku" splits into ra, an empty part
                // and ku. Empty parts are skipped, so no LIKE '%%' term is added.
                if( !TextUtils.isEmpty(nameParts[index])) {
                    selection.append(groupOpened ? " AND " : " OR (");
                    groupOpened = true;
                    // The words are inlined as literals rather than bound as arguments, so each
                    // single quote is doubled to stay inside the SQL literal: O'Neil becomes
                    // '%O''Neil%'.
                    selection.append(ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%" + nameParts[index].replace("'", "''") + "%'");
                }
            }
            selection.append(")");
        }

        // For input ra the patterns are: a name starting with ra, a name with a later word
        // starting with ra, a number starting with ra, and a number starting with +91ra. For input
        // 987 the last pattern, +91987%, matches numbers stored with the prefix.
        String[] selectionArgs = {
                nameSequence+"%",
                "% "+nameSequence+"%",
                nameSequence+"%",
                "+91"+nameSequence+"%"
        };

        try {
             // Rows are sorted by localized display name, so when two rows share a number, the one
             // whose name sorts first is the one kept.
             allContactsPhones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        FRIEND_CONTACT_PROJECTION,
                        selection.toString(),
                        selectionArgs,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
        }catch(SecurityException e){
            Log.d(TAG," Security Exception while reading contacts "+e);
        }

        // Keyed by the normalized number. A number already present is skipped, so the list holds
        // one Contact per number even when several rows carry it.
        final HashMap<String,Contact> contactHashMap = new HashMap<>();

        if(allContactsPhones != null) {
            try {
                // On an empty cursor, moveToFirst leaves it after the last row, so the loop body
                // never runs.
                allContactsPhones.moveToFirst();
                while (!allContactsPhones.isAfterLast()) {
                    String phoneNo = null;

                    // Rows without a phone number add nothing and fall through to moveToNext.
                    if (allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1) {
                        phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // The NUMBER read just above is overwritten on every branch. From
                        // JELLY_BEAN the provider's NORMALIZED_NUMBER is used; when it is empty,
                        // the raw NUMBER is normalized locally, with normalizeNumber from LOLLIPOP
                        // and stripSeparators before that.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            if(TextUtils.isEmpty(phoneNo)){
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    phoneNo = PhoneNumberUtils.normalizeNumber( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }else{
                                    phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }
                            }
                        }else{
                            phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                        }

                        // For numbers without +91, leading zeros are removed, and only 10-digit
                        // results starting with 1, 6, 7, 8 or 9 are kept and prefixed. Example:
                        // 09876543210 becomes 9876543210 and then +919876543210, while 0221234567
                        // becomes 221234567, which has nine digits, so the row is skipped.
                        if(!phoneNo.startsWith("+91")) {
                            // The lookahead (?!$) keeps the final character when the string is all
                            // zeros, so 000 becomes 0 rather than an empty string.
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if (phoneNo.length() == 10 && (phoneNo.startsWith("1") || phoneNo.startsWith("6") || phoneNo.startsWith("7") || phoneNo.startsWith("8") || phoneNo.startsWith("9"))) {
                                phoneNo = "+91" + phoneNo;
                            } else {
                                // The cursor must be advanced before continue, because the
                                // moveToNext at the end of the loop is skipped; without it the
                                // same row would be read forever.
                                allContactsPhones.moveToNext();
                                continue;
                            }
                        } else if( phoneNo.startsWith("+91")){
                            // Example: +9109876543210 loses +91 to give 09876543210, then loses
                            // the leading zero to give 9876543210. It passes the leading-digit
                            // check and is rebuilt as +919876543210. Length is not checked on this
                            // path.
                            phoneNo = phoneNo.substring(3).replaceFirst("^0+(?!$)", "");
                            if(!(phoneNo.startsWith("1") || phoneNo.startsWith("6") || phoneNo.startsWith("7") || phoneNo.startsWith("8") || phoneNo.startsWith("9"))) {
                                allContactsPhones.moveToNext();
                                continue;
                            }
                            phoneNo = "+91"+phoneNo;
                        }

                        if(!contactHashMap.containsKey(phoneNo)) {
                            Contact contact = new Contact(phoneNo);
                            contact.setDisplayName(allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                            // An empty or null name is replaced by the normalized number.
                            if(TextUtils.isEmpty(contact.getDisplayName())){
                                contact.setDisplayName(phoneNo);
                            }

                            // A positive PHOTO_ID is passed to contactPhotoLookup as a Data row
                            // id; otherwise a generated drawable is used.
                            int thumbnailId = allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            if (thumbnailId > 0) {
                                // The corner argument is 24 dp converted to pixels for the current
                                // display, e.g. 48 px at density 2. The lookup returns null when
                                // no photo blob is found, and that null is what setThumbnail
                                // receives.
                                contact.setThumbnail(contactPhotoLookup(context, thumbnailId, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics())));
                            } else {
                                // Without a photo, the thumbnail is a filled drawable of the
                                // name's first code point. Its color comes from getRandomColor
                                // keyed by the name length, e.g. Ravi draws R with key 4.
                                if(contact.getDisplayName() != null ) {
                                    contact.setThumbnail(WalnutResourceFactory.getFilledEmojiDrawable(context,
                                            WalnutResourceFactory.getRandomColor(context,
                                                    contact.getDisplayName().length()), contact.getDisplayName().codePointAt(0)));
                                }else{
                                    contact.setThumbnail(WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                                            WalnutResourceFactory.getRandomColor(context,
                                                    contact.getPhoneNo().length())));
                                }
                            }

                            // Every Contact this method returns has contactExistLocally set on its
                            // contactInfo.
                            contact.contactInfo.contactExistLocally = true;

                            allContacts.add(contact);
                            contactHashMap.put(phoneNo, contact);
                        }
                    }
                    allContactsPhones.moveToNext();
                }
            } finally {
                allContactsPhones.close();
            }
        }
        return allContacts;
    }

    /* Get contacts whose display name matches the given name*/
    public static ArrayList<Contact> getContactsWithName(final Context context, final String name){

        // Row processing matches getContactsStartingWith; only the selection and its argument
        // differ.
        final ArrayList<Contact> allContacts = new ArrayList<>();
        if( ! hasContactPermission(context) ) {
            return allContacts;
        }

        Cursor allContactsPhones = null;
        StringBuilder selection = new StringBuilder();

        /* Check if display name matches given string*/
        selection.append(ContactsContract.Contacts.DISPLAY_NAME+" LIKE ? ");
        // The name is bound as the only LIKE argument with no wildcards added, so it matches whole
        // names unless the caller includes % or _ itself.
        String[] selectionArgs = {
                name
        };

        try {
            allContactsPhones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    FRIEND_CONTACT_PROJECTION,
                    selection.toString(),
                    selectionArgs,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC");

        }catch(SecurityException e){
            Log.d(TAG," Security Exception while reading contacts "+e);
        }

        final HashMap<String,Contact> contactHashMap = new HashMap<>();

        if(allContactsPhones != null) {
            try {
                allContactsPhones.moveToFirst();
                while (!allContactsPhones.isAfterLast()) {
                    String phoneNo = null;

                    if (allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1) {
                        phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            if(TextUtils.isEmpty(phoneNo)){
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    phoneNo = PhoneNumberUtils.normalizeNumber( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }else{
                                    phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }
                            }
                        }else{
                            phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                        }

                        // Same +91 rules as the prefix search: without the prefix, 10 digits
                        // starting with 1, 6, 7, 8 or 9; with it, the same leading digits after
                        // stripping +91 and leading zeros.
                        if(!phoneNo.startsWith("+91")) {
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if (phoneNo.length() == 10 && (phoneNo.startsWith("1") || phoneNo.startsWith("6") || phoneNo.startsWith("7") || phoneNo.startsWith("8") || phoneNo.startsWith("9"))) {
                                phoneNo = "+91" + phoneNo;
                            } else {
                                allContactsPhones.moveToNext();
                                continue;
                            }
                        } else if( phoneNo.startsWith("+91")){
                            phoneNo = phoneNo.substring(3).replaceFirst("^0+(?!$)", "");
                            if(!(phoneNo.startsWith("1") || phoneNo.startsWith("6") || phoneNo.startsWith("7") || phoneNo.startsWith("8") || phoneNo.startsWith("9"))) {
                                allContactsPhones.moveToNext();
                                continue;
                            }
                            phoneNo = "+91"+phoneNo;
                        }

                        if(!contactHashMap.containsKey(phoneNo)) {
                            Contact contact = new Contact(phoneNo);
                            contact.setDisplayName(allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

                            if(TextUtils.isEmpty(contact.getDisplayName())){
                                contact.setDisplayName(phoneNo);
                            }

                            int thumbnailId = allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            if (thumbnailId > 0) {
                                contact.setThumbnail(contactPhotoLookup(context, thumbnailId, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics())));
                            } else {
                                if(contact.getDisplayName() != null ) {
                                    contact.setThumbnail(WalnutResourceFactory.getFilledEmojiDrawable(context,
                                            WalnutResourceFactory.getRandomColor(context,
                                                    contact.getDisplayName().length()), contact.getDisplayName().codePointAt(0)));
                                }else{
                                    contact.setThumbnail(WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                                            WalnutResourceFactory.getRandomColor(context,
                                                    contact.getPhoneNo().length())));
                                }
                            }

                            contact.contactInfo.contactExistLocally = true;

                            allContacts.add(contact);
                            contactHashMap.put(phoneNo, contact);
                        }
                    }
                    allContactsPhones.moveToNext();
                }
            } finally {
                allContactsPhones.close();
            }
        }
        return allContacts;
    }


    /* Get basic contact info using given number */
    public static ContactInfo contactLookup(final Context context, String number, boolean thumbNailReq) {
        // Stays null when the cursor is null or has no rows, so callers can get null even when
        // permission is granted.
        ContactInfo contactInfo = null;
        Cursor contactsCursor = null;

        // PhoneLookup's filter URI takes the number as a path segment, so the number is
        // URI-encoded; the loop below handles more than one matching row.
        final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // Without permission, a placeholder is returned: no name, the given number, and a
        // friend-icon drawable colored by the number's length.
        if (!hasContactPermission(context)) {
            ContactInfo contactInfo1 = new ContactInfo();
            contactInfo1.displayName = null;
            contactInfo1.phoneNo = number;
            contactInfo1.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                    WalnutResourceFactory.getRandomColor(context,
                            contactInfo1.phoneNo.length()));
            return contactInfo1;
        }

        try {
            // The sort order decides which row is returned first when several rows have usable
            // names.
            contactsCursor = context.getContentResolver().query(contactUri, FRIEND_CONTACT_LOOKUP_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (contactsCursor != null) {
                contactsCursor.moveToFirst();
                while (!contactsCursor.isAfterLast()) {
                    // Each row builds a fresh ContactInfo; if no row returns early, the last row's
                    // info is what the method returns.
                    contactInfo = new ContactInfo();
                    contactInfo.displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    contactInfo.phoneNo = number;

                    int thumbnailId = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                    if (thumbnailId > 0) {
                        // isThumbnailPresent is set only when the photo lookup actually produced a
                        // drawable.
                        contactInfo.thumbnail = contactPhotoLookup(context, thumbnailId, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics()));
                        if(contactInfo.thumbnail != null){
                            contactInfo.isThumbnailPresent = true;
                        }

                        // With thumbNailReq, a decoded photo is wrapped by
                        // CategoryInfo.getRingDrawable with arguments 4 and 1. If the photo lookup
                        // returned null, the same ring drawables used for contacts without a photo
                        // id are chosen instead.
                        if(thumbNailReq) {
                            if (contactInfo.thumbnail != null) {
                                contactInfo.thumbnail = CategoryInfo.getRingDrawable(context, WalnutResourceFactory.getRandomColor(context,
                                        contactInfo.displayName.length()),
                                        contactInfo.thumbnail,
                                        4,
                                        1);
                            } else {
                                if (contactInfo.displayName != null) {
                                    contactInfo.thumbnail = CategoryInfo.getCustomCategoryRingDrawable(context, WalnutResourceFactory.getRandomColor(context,
                                            contactInfo.displayName.length()),
                                            contactInfo.displayName,
                                            true);
                                } else {
                                    contactInfo.thumbnail = WalnutResourceFactory.getRingDrawable(context, R.drawable.ic_friend,
                                            WalnutResourceFactory.getRandomColor(context,
                                                    contactInfo.phoneNo.length()),
                                            true);
                                }
                            }
                        }
                    } else {
                        // Without a photo id the drawable depends on two choices. A named contact
                        // gets a ring drawable of the name when thumbNailReq is set, or else a
                        // filled drawable of its first code point. An unnamed contact gets the
                        // friend icon, ringed or filled.
                        if (contactInfo.displayName != null) {
                            if(thumbNailReq) {
                                contactInfo.thumbnail = CategoryInfo.getCustomCategoryRingDrawable(context, WalnutResourceFactory.getRandomColor(context,
                                        contactInfo.displayName.length()),
                                        contactInfo.displayName,
                                        true);
                            }else{
                                contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context,
                                        WalnutResourceFactory.getRandomColor(context,
                                                contactInfo.displayName.length()),
                                        contactInfo.displayName.codePointAt(0));

                            }
                        } else {
                            if(thumbNailReq) {
                                contactInfo.thumbnail = WalnutResourceFactory.getRingDrawable(context, R.drawable.ic_friend,
                                        WalnutResourceFactory.getRandomColor(context,
                                                contactInfo.phoneNo.length()),
                                        true);
                            }else{
                                contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                                        WalnutResourceFactory.getRandomColor(context,
                                                contactInfo.phoneNo.length()));

                            }
                        }
                    }

                    // The cursor is advanced before the early return, so a rejected row still lets
                    // the loop condition see the next row.
                    contactsCursor.moveToNext();

                    /* Query gives true display name or company name as well */
                    if (contactInfo.displayName != null && !contactInfo.displayName.matches("[ 0-9+]+")) {
                        return contactInfo;
                    }
                }
            }
        }catch(IllegalStateException e){
            // An IllegalStateException or SecurityException is reported through
            // Log.logCrashlyticsException, and the same placeholder as the missing-permission case
            // is returned.
            Log.i(TAG,"IllegalStateException reading contact info for "+number);
            Log.logCrashlyticsException(e);

            ContactInfo contactInfo1 = new ContactInfo();
            contactInfo1.displayName = null;
            contactInfo1.phoneNo = number;
            contactInfo1.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                    WalnutResourceFactory.getRandomColor(context,
                            contactInfo1.phoneNo.length()));
            return contactInfo1;
        } catch(SecurityException e){
            Log.i(TAG,"Security Exception reading contact info for "+number+" exception "+e);
            Log.logCrashlyticsException(e);

            ContactInfo contactInfo1 = new ContactInfo();
            contactInfo1.displayName = null;
            contactInfo1.phoneNo = number;
            contactInfo1.thumbnail = WalnutResourceFactory.getFilledDrawable(context, R.drawable.ic_friend,
                    WalnutResourceFactory.getRandomColor(context,
                            contactInfo1.phoneNo.length()));
            return contactInfo1;
        } finally {
            if (null != contactsCursor) {
                contactsCursor.close();
            }
        }

        // Reached only when there were no rows or every row was rejected. The result is the last
        // row's info, possibly with a number-like name, or null.
        return contactInfo;
    }

    /*API to get just the contact name*/
    public static String contactNameLookup(final Context context, String number) {
        // Ends as the first name that is not made only of digits, spaces and plus signs; otherwise
        // the last name read, or null.
        String displayName = null;
        Cursor contactsCursor = null;

        final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

        // Without permission, the name comes from ContactInfo.mContactInfoMap, looked up with the
        // number exactly as passed, so +919876543210 and 9876543210 are different keys.
        if ( ! hasContactPermission(context) ){
            if ( ( ContactInfo.mContactInfoMap != null ) && ( ContactInfo.mContactInfoMap.get(number) != null ) ) {
                displayName = ContactInfo.mContactInfoMap.get(number).displayName;
            }
            return displayName;
        }

        try {
            contactsCursor = context.getContentResolver().query(contactUri, FRIEND_CONTACT_LOOKUP_PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (contactsCursor != null) {
                contactsCursor.moveToFirst();
                while (!contactsCursor.isAfterLast()) {
                    displayName = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    /* Query gives true display name or number as well */
                    contactsCursor.moveToNext();
                    // Same number-like test as contactLookup. The cursor is already advanced, so a
                    // rejected name moves on to the next row.
                    if (displayName != null && !displayName.matches("[ 0-9+]+")) {
                        return displayName;
                    }
                }
            }
        } catch(IllegalStateException e){
            // Unlike contactLookup, a failure here returns null rather than a placeholder.
            Log.i(TAG,"IllegalStateException reading contact name for "+number);
            Log.logCrashlyticsException(e);
            return null;
        }catch(SecurityException e){
            Log.i(TAG,"SecurityException reading contact name for "+number);
            Log.logCrashlyticsException(e);
            return null;
        } finally {
            if (null != contactsCursor) {
                contactsCursor.close();
            }
        }

        return displayName;
    }

    /* Get user's contact photo for given photo Id */
    public static RoundedBitmapDrawable contactPhotoLookup(Context context, int photoId, float corner){

        // Null when permission is missing, when the query fails, when there is no row, or when the
        // row has no photo blob.
        RoundedBitmapDrawable contactThumbNail = null;
        Cursor cursor = null;
        // The photo id is appended to the generic Data URI, so the query addresses a single Data
        // row by its id.
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);

        if( ! hasContactPermission(context) ) {
            return contactThumbNail;
        }

        try{
                 cursor = context.getContentResolver().query(contactUri, FRIEND_PHOTO_PROJECTION, null, null, null);
        }catch(SecurityException e){
            Log.d(TAG," Security Exception while reading contacts "+e);
        }

        if (cursor != null){
            try {
                // Only the first row is read.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    // The PHOTO column holds the encoded image bytes, which
                    // RoundedBitmapDrawableFactory decodes from the stream.
                    byte[] thumbnailBytes = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                    if (thumbnailBytes != null) {
                        InputStream inputStream = new ByteArrayInputStream(thumbnailBytes);
                        contactThumbNail = RoundedBitmapDrawableFactory.create(context.getResources(), inputStream);
                        // The corner radius, circular shape and anti-aliasing are applied to the
                        // decoded drawable before it is returned.
                        contactThumbNail.setCornerRadius(corner);
                        contactThumbNail.setCircular(true);
                        contactThumbNail.setAntiAlias(true);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return contactThumbNail;
    }

    /* Get user's profile info (Users Number and Name)*/
    public static ContactInfo getUserProfile(final Context context){

        // Null when permission is missing, when the query fails, or when the profile has no phone
        // row.
        ContactInfo contactInfo = null;

        // The profile CONTENT_URI plus the data directory lists the device owner's Data rows of
        // every kind; the MIMETYPE check below picks out the phone rows.
        final Uri contactUri = Uri.withAppendedPath(
                ContactsContract.Profile.CONTENT_URI,
                ContactsContract.Contacts.Data.CONTENT_DIRECTORY);

        if( ! hasContactPermission(context) ) {
            return contactInfo;
        }

        Cursor cursor = null;

        try{
             cursor = context.getContentResolver().query(contactUri, USER_PROFILE_PROJECTION, null, null, null);

            if(cursor != null){
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                        // Each phone row replaces contactInfo, so without a mobile entry the last
                        // phone row wins, while a mobile entry stops the loop at once.
                        if(TextUtils.equals(mimeType, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            contactInfo = new ContactInfo();
                            contactInfo.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                            // A phone row without a number still replaces contactInfo, leaving a
                            // name with no phoneNo.
                            if(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1){
                                String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int numberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                                    phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                                    if(TextUtils.isEmpty(phoneNo)){
                                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                            phoneNo = PhoneNumberUtils.normalizeNumber( cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                        }else{
                                            phoneNo = PhoneNumberUtils.stripSeparators( cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                        }
                                    }
                                }else{
                                    phoneNo = PhoneNumberUtils.stripSeparators( cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }
                                // Unlike the list readers, +91 is removed here rather than added:
                                // +919876543210 becomes 9876543210, and 09876543210 also becomes
                                // 9876543210 through zero stripping. No length or leading-digit
                                // check applies.
                                if(phoneNo != null) {
                                    if (!phoneNo.startsWith("+91")) {
                                        contactInfo.phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                                    } else {
                                        contactInfo.phoneNo = phoneNo.substring(3);
                                    }
                                }

                                /* Prefer the mobile number */
                                if(numberType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
                                    // The break leaves the loop with contactInfo holding this
                                    // mobile row, and the finally still closes the cursor.
                                    break;
                                }
                            }
                        }
                        cursor.moveToNext();
                    }
                }finally {
                    cursor.close();
                }
            }

        } catch (SecurityException e){
            // The exception is logged and reported to Crashlytics; whatever contactInfo was built
            // before the failure, or null, is returned.
            Log.d(TAG, "Security Exception "+e);
            Crashlytics.log("Security Exception ");
            Crashlytics.logException(e);
        }

        return contactInfo;
    }

    /* Get Basic contact info for all contacts */
    public static ArrayList<ContactInfo> getAllContacts(final Context context, HashMap<String,ContactInfo> phoneNoHashMap, boolean removeSelfNumber, boolean thumbnailReq){
        // Unlike the search methods, the query has no selection, so every phone row in the address
        // book is read.
        final ArrayList<ContactInfo> allContacts = new ArrayList<>();
        if( ! hasContactPermission(context) ) {
            return allContacts;
        }

        Cursor allContactsPhones = null;

        try {
            allContactsPhones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        FRIEND_CONTACT_PROJECTION,
                        null,
                        null,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+" COLLATE LOCALIZED ASC");
        }catch(SecurityException e){
            Log.d(TAG," Security Exception while reading contacts : "+e);
        }

        // A map passed by the caller is filled in place: numbers already in it are skipped and
        // each new number is added, so repeated calls with one map return only numbers not
        // returned before.
        final HashMap<String,ContactInfo> contactHashMap;
        if(phoneNoHashMap == null){
            contactHashMap = new HashMap<>();
        }else{
            contactHashMap = phoneNoHashMap;
        }

        if(allContactsPhones != null) {
            try {
                allContactsPhones.moveToFirst();
                // Read once before the loop. An empty string when Otp.getSelf() is null, which
                // matches no kept number, since every number reaching the comparison is non-empty.
                String selfNo = Otp.getSelf() == null ? "" : Otp.getSelf().number;
                while (!allContactsPhones.isAfterLast()) {
                    String phoneNo = null;

                    if (allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1) {
                        phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                            phoneNo = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                            if(TextUtils.isEmpty(phoneNo)){
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    phoneNo = PhoneNumberUtils.normalizeNumber( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }else{
                                    phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                                }
                            }
                        }else{
                            phoneNo = PhoneNumberUtils.stripSeparators( allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) );
                        }

                        // Looser than the search methods. Numbers already starting with +91 are
                        // kept unchanged, and others need only 10 digits after zero stripping,
                        // whatever the first digit. Example: 0221234567 becomes 221234567 and is
                        // dropped, while 02212345678 becomes +912212345678.
                        if(!phoneNo.startsWith("+91")) {
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if (phoneNo.length() == 10) {
                                phoneNo = "+91" + phoneNo;
                            } else {
                                allContactsPhones.moveToNext();
                                continue;
                            }
                        }

                        /* Don't show duplicates and self number if asked*/
                        if(contactHashMap.containsKey(phoneNo) || (removeSelfNumber && TextUtils.equals(selfNo, phoneNo)) ) {
                            allContactsPhones.moveToNext();
                            continue;
                        }

                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.phoneNo = phoneNo;
                        contactInfo.displayName = allContactsPhones.getString(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        if(TextUtils.isEmpty(contactInfo.displayName)){
                            contactInfo.displayName = phoneNo;
                        }

                        // thumbnailId is kept on the ContactInfo whether or not the photo is
                        // loaded here.
                        contactInfo.thumbnailId = allContactsPhones.getInt(allContactsPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                        if(contactInfo.thumbnailId > 0){

                            // With a photo id but thumbnailReq false, no thumbnail is assigned
                            // here and isThumbnailPresent is left untouched.
                            if(thumbnailReq) {
                                contactInfo.thumbnail = contactPhotoLookup(context, contactInfo.thumbnailId, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics()));
                                if(contactInfo.thumbnail != null){
                                    contactInfo.isThumbnailPresent = true;
                                }
                            }
                        }
                        else{
                            // The upper-cased name supplies the drawn code point, and its length
                            // keys the color, e.g. ravi draws R with key 4.
                            if(!TextUtils.isEmpty(contactInfo.displayName)) {
                                String letter = contactInfo.displayName.toUpperCase();
                                contactInfo.thumbnail = WalnutResourceFactory.getFilledEmojiDrawable(context,
                                                                                                        WalnutResourceFactory.getRandomColor(context, letter.length()), letter.codePointAt(0));
                            }else{
                                contactInfo.thumbnail = WalnutResourceFactory.getFilledDrawable(context,
                                        R.drawable.ic_friend,
                                        WalnutResourceFactory.getRandomColor(context,
                                                contactInfo.phoneNo.length()));
                            }

                        }

                        contactInfo.contactExistLocally = true;
                        allContacts.add(contactInfo);

                        contactHashMap.put(phoneNo, contactInfo);
                    }
                    allContactsPhones.moveToNext();
                }
            } finally {
                allContactsPhones.close();
            }
        }
        return allContacts;
    }



    /**
     * Checks READ_CONTACTS through PermissionChecker and returns true unless the result is
     * PERMISSION_DENIED or the check throws. Every query method in this class calls it before
     * touching the provider.
     */
    public static boolean hasContactPermission(final Context context) {
        boolean hasContactPermission = false;
        try {

            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, " Contact Read permission is not granted ");
            } else{
                hasContactPermission = true;
            }

        } catch (SecurityException e) {
            // SecurityException is caught ahead of the broader RuntimeException; both leave the
            // result false.
            Log.d(TAG, "e : " + e);
        } catch (RuntimeException e) {
            Log.d(TAG, "e : " + e);
        }

        return hasContactPermission;
    }

}
