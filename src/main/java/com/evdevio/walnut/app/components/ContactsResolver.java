/*
 * Reads the device contacts provider to turn phone numbers into names and thumbnails, to list or
 * search contacts, and to read the owner's profile number. Every method that queries the provider
 * first checks READ_CONTACTS through hasContactPermission. When that is refused, it returns a
 * fallback instead: a placeholder ContactInfo, a cached name, null or an empty list.
 * contactLookup, getAllContacts and getContactsStartingWith call contactPhotoLookup for each row
 * with a photo id, and otherwise draw a thumbnail through ThumbnailResources. The list methods
 * bring numbers to a '+91'-prefixed form and drop rows that don't fit. Each cursor is closed in a
 * finally block once read.
 */
package com.evdevio.walnut.app.components;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import logging.AppLogger;

import drawable.GroupEditEffect;
import drawable.GroupEditEvent;
import drawable.DatePickerHelper;

import permission.PermissionHelper;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.resources.ThumbnailResources;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ContactsResolver {

    private static final String TAG = "ContactsResolver";

    /**
     * Columns read from each Phone row by getAllContacts and getContactsStartingWith. Readers look
     * columns up by name with getColumnIndex, so the order here doesn't matter.
     */
    public static final String[] FRIEND_CONTACT_PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.PHOTO_ID
    };

    private static final String[] NORMAL_PROJECTION = new String[] {
            ContactsContract.Data._ID
    };

    /**
     * Only the photo blob is fetched; contactPhotoLookup reads this single column.
     */
    private static final String[] FRIEND_PHOTO_PROJECTION = new String[] {
        ContactsContract.CommonDataKinds.Photo.PHOTO,
    };

    /**
     * Name and photo id from a PhoneLookup match, read by contactLookup and contactNameLookup.
     */
    public static final String[] FRIEND_CONTACT_LOOKUP_PROJECTION = new String[] {
        ContactsContract.PhoneLookup.DISPLAY_NAME,
        ContactsContract.PhoneLookup.PHOTO_ID
    };

    /**
     * MIMETYPE lets getUserProfile skip non-phone data rows, and TYPE lets it prefer a mobile
     * entry.
     */
    private static final String[] USER_PROFILE_PROJECTION  = new String[] {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
            ContactsContract.CommonDataKinds.Phone.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
    };

    /**
     * Resolves one number to a ContactInfo with a name and a thumbnail. usePlaceholders true gives
     * a rounded photo, initials or a tinted icon; false gives the raw photo, a single letter or
     * the default icon. Returns null when the lookup finds no row, because the loop never runs. On
     * refused permission or a caught exception it returns a number-only ContactInfo with the
     * default icon.
     */
    public static ContactInfo contactLookup(Context context, String number, boolean usePlaceholders) {
        // The number is URI-encoded so characters such as '+' or '#' stay inside one path segment
        // of the filter URI.
        Uri uri = android.net.Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        ContactInfo contactInfo = null;

        boolean permitted = hasContactPermission(context);
        if (!permitted) {
            contactInfo = new ContactInfo();
            contactInfo.displayName = null;
            contactInfo.phoneNo = number;
            int color;
            // Colour seed is the number's length, e.g. "+919876543210" gives 13. An empty number
            // takes a random seed from 0 to 99 instead.
            if(!TextUtils.isEmpty(contactInfo.phoneNo)) {
                color = contactInfo.phoneNo.length();
            } else {
                color = new Random().nextInt(100);
            }
            contactInfo.thumbnail = ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                    context, ThumbnailResources.getColor(color, context));
            return contactInfo;
        }

        try {
            // Sorting by name makes the row the loop stops on repeatable for the same set of
            // contacts.
            c = context.getContentResolver().query(uri, FRIEND_CONTACT_LOOKUP_PROJECTION, null,
                    null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (c != null) {
                c.moveToFirst();
                // Each pass replaces contactInfo. The result comes from the first row with a real
                // name, or else from the last row.
                while (!c.isAfterLast()) {
                    contactInfo = new ContactInfo();
                    contactInfo.displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contactInfo.phoneNo = number;

                    // The photo id is a Data row id that contactPhotoLookup queries; 0 or less
                    // means the contact has no photo.
                    int id = c.getInt(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
                    if(id > 0) {
                        // 24dp converted to pixels for this screen, e.g. 72px at a density of 3.0.
                        float imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                24, context.getResources().getDisplayMetrics());
                        GroupEditEvent bitmap = contactPhotoLookup(context, id, imageSize);
                        contactInfo.thumbnail = bitmap;
                        // isThumbnailPresent records only a decoded photo. It is set before
                        // usePlaceholders may wrap that photo in a rounded thumbnail.
                        if(bitmap != null) contactInfo.isThumbnailPresent = true;
                        // With usePlaceholders false, the raw decoded photo is kept as it is,
                        // which may be null.
                        if(usePlaceholders) {
                            if(bitmap != null) {
                                // The rounded photo's colour is seeded by the name length, or by
                                // the number length when there is no name.
                                contactInfo.thumbnail = ThumbnailResources.getRoundedThumbnail(context,
                                        ThumbnailResources.getColor(contactInfo.displayName != null
                                                ? contactInfo.displayName.length()
                                                : contactInfo.phoneNo.length(), context), bitmap);
                            } else if (contactInfo.displayName != null){
                                // A photo id existed but no photo was decoded, so initials of the
                                // name are drawn instead.
                                contactInfo.thumbnail = ThumbnailResources.getInitialsThumbnail(
                                        ThumbnailResources.getColor(contactInfo.displayName.length(),context),
                                        context, contactInfo.displayName);
                            } else {
                                contactInfo.thumbnail = ThumbnailResources.getTintedThumbnail(context,
                                        R.drawable.ic_action_user_dark,
                                        ThumbnailResources.getColor(contactInfo.phoneNo.length(), context));
                            }
                        }
                    }
                    else if(contactInfo.displayName != null){
                        // No photo id but a name: initials with placeholders, otherwise one letter
                        // from the name's first code point.
                        if(usePlaceholders) {
                            contactInfo.thumbnail = ThumbnailResources.getInitialsThumbnail(
                                    ThumbnailResources.getColor(contactInfo.displayName.length(),context),
                                    context, contactInfo.displayName);
                        } else {
                            contactInfo.thumbnail = ThumbnailResources.getLetterThumbnail(
                                    ThumbnailResources.getColor(contactInfo.displayName.length(), context),
                                    context, contactInfo.displayName.codePointAt(0));
                        }
                    }
                    else {
                        // Neither photo nor name: a tinted or plain user icon coloured by the
                        // number's length.
                        if(usePlaceholders) {
                            contactInfo.thumbnail = ThumbnailResources.getTintedThumbnail(context,
                                    R.drawable.ic_action_user_dark,
                                    ThumbnailResources.getColor(contactInfo.phoneNo.length(), context));
                        } else {
                            contactInfo.thumbnail = ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                                    context, ThumbnailResources.getColor(contactInfo.phoneNo.length(), context));
                        }
                    }
                    // The cursor advances before the check, so a name made only of spaces, digits
                    // and '+' lets the next row be tried. For example, rows "98765 43210" then
                    // "Home" stop on "Home".
                    c.moveToNext();
                    if(contactInfo.displayName != null && !contactInfo.displayName.matches("[ 0-9+]+")) {
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            // A failed cursor read drops any partial result and falls back to a number-only
            // ContactInfo with the default icon.
            AppLogger.warn(TAG, "IllegalStateException reading contact info for " + number);
            AppLogger.logException(e);
            contactInfo = new ContactInfo();
            contactInfo.displayName = null;
            contactInfo.phoneNo = number;
            contactInfo.thumbnail = ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                    context, ThumbnailResources.getColor(number.length(), context));
        } catch(SecurityException exception){
            // A SecurityException from the provider gets the same number-only fallback.
            AppLogger.warn(TAG, "Security Exception reading contact info for " + number + " exception " + exception);
            AppLogger.logException(exception);
            contactInfo = new ContactInfo();
            contactInfo.displayName = null;
            contactInfo.phoneNo = number;
            contactInfo.thumbnail = ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                    context, ThumbnailResources.getColor(number.length(), context));
        } finally {
            // Runs on every path, including the early break and both catches.
            if (c != null) {
                c.close();
            }
            c = null;
        }
        return contactInfo;
    }

    /**
     * Returns only the name, chosen by the same rule as contactLookup: the first sorted row whose
     * name isn't only spaces, digits and '+', else the last row's name. Returns null when there
     * are no rows or an exception occurs.
     */
    public static String contactNameLookup(Context context, String number) {
        Uri uri = android.net.Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        String displayName = null;

        boolean permitted = hasContactPermission(context);
        if (!permitted) {
            // Without permission the name comes only from the in-memory
            // ContactInfo.mContactInfoMap, keyed by the number exactly as passed in.
            if(ContactInfo.mContactInfoMap!=null &&
                    ContactInfo.mContactInfoMap.get(number)!=null) {
                displayName = ContactInfo.mContactInfoMap.get(number).displayName;
            }
            return  displayName;
        }

        try {
            c = context.getContentResolver().query(uri, FRIEND_CONTACT_LOOKUP_PROJECTION, null,
                    null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    c.moveToNext();
                    if(displayName != null && !displayName.matches("[ 0-9+]+")) {
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            AppLogger.warn(TAG, "IllegalStateException reading contact name for " + number);
            AppLogger.logException(e);
            // A name read before the failure is discarded.
            displayName = null;
        } catch(SecurityException exception){
            AppLogger.warn(TAG, "SecurityException reading contact name for " + number);
            AppLogger.logException(exception);
            displayName = null;
        } finally {
            if (c != null) {
                c.close();
            }
            c = null;
        }
        return displayName;
    }

    /**
     * Loads the photo blob of the Data row with this id and decodes it into a circular,
     * anti-aliased drawable sized by imageSize. Returns null without permission, when the query
     * fails, when the row is missing or when the blob is null.
     */
    public static GroupEditEvent contactPhotoLookup(Context context, int id, float imageSize) {
        ByteArrayInputStream bis;
        Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

        boolean permitted = hasContactPermission(context);
        if (!permitted) {
            return null;
        }

        Cursor cursor = null;
        GroupEditEffect bitmapDrawable = null;
        try{
            // A SecurityException is only logged here. The cursor then stays null and the method
            // returns null.
            cursor = context.getContentResolver().query(uri, FRIEND_PHOTO_PROJECTION, null, null, null);
        } catch(SecurityException exception) {
            AppLogger.warn(TAG, " Security Exception while reading contacts " + exception);
        }
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                if(!cursor.isAfterLast()) {
                    int idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                    byte[] photo = cursor.getBlob(idx);
                    // This early return still runs the finally below, so the cursor is closed.
                    if(photo == null) return null;
                    bis = new ByteArrayInputStream(photo);
                    bitmapDrawable = DatePickerHelper.decodeStream(context.getResources(), bis);
                    // Callers pass 24dp already converted to pixels.
                    bitmapDrawable.setDensityScale(imageSize);
                    bitmapDrawable.isCircular = true;
                    bitmapDrawable.isAntiAlias = true;
                    // Half of the shorter bitmap side in integer division, e.g. a 96×80 bitmap
                    // gives 40.
                    bitmapDrawable.cornerRadius = Math.min(bitmapDrawable.bitmapHeight, bitmapDrawable.bitmapWidth)/2;
                    bitmapDrawable.paint.setShader(bitmapDrawable.shader);
                    bitmapDrawable.invalidateSelf();
                    bitmapDrawable.paint.setAntiAlias(true);
                    bitmapDrawable.invalidateSelf();
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return bitmapDrawable;
    }

    /**
     * Lists each Phone row as a ContactInfo, skipping numbers already in allParticipants. When
     * avoidDuplicate is set, it also skips the group owner's number. Each added contact is put
     * into allParticipants, so a number appearing in several rows is added once and a caller's map
     * gains the new entries. With getThumb false, contacts with a photo keep their thumbnailId but
     * no thumbnail. A failed query yields an empty list.
     */
    public static ArrayList<ContactInfo> getAllContacts(Context context, Group.GroupMember groupOwner,
                                                        HashMap<String, ContactInfo> allParticipants,
                                                        boolean avoidDuplicate, boolean getThumb) {
        Cursor c = null;
        ArrayList<ContactInfo>  alContacts = new ArrayList<>();

        boolean permitted = hasContactPermission(context);
        if (!permitted) {
            return alContacts;
        }
        try {
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    FRIEND_CONTACT_PROJECTION, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch(SecurityException exception){
            AppLogger.warn(TAG, " Security Exception while reading contacts : " + exception);
        }

        // A null map is replaced locally so the duplicate check still works; the caller then sees
        // none of the entries.
        if (null == allParticipants) {
            allParticipants = new HashMap<>();
        }

        if (c != null) {
            try {
                c.moveToFirst();
                String groupOwnerPh;
                if (groupOwner != null) {
                    groupOwnerPh = groupOwner.number;
                } else {
                    // An empty string can never equal a '+91'-prefixed number, so no row is
                    // excluded when there is no owner.
                    groupOwnerPh = "";
                }

                while (!c.isAfterLast()) {
                    if (c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1) {
                        int color;
                        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phoneNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        // NORMALIZED_NUMBER may be empty; the raw number is then normalised here.
                        if (TextUtils.isEmpty(phoneNo)) {
                            phoneNo = PhoneNumberUtils.normalizeNumber(number);
                        }

                        // Numbers already starting with '+91' are kept without a length check.
                        // Others must have exactly 10 digits once leading zeros go, e.g.
                        // "09876543210" becomes "+919876543210" while "12345" is skipped. The
                        // regex keeps a lone zero, so "000" becomes "0".
                        if (!phoneNo.startsWith("+91")) {
                            //remove 0's from start of number, keep only 10 digit numbers
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if(phoneNo.length() == 10){
                                phoneNo = "+91" + phoneNo;
                            } else {
                                // The cursor must advance before continue, or the same row would
                                // be read again forever.
                                c.moveToNext();
                                continue;
                            }
                        }

                        // The check uses the normalised number, so the same number stored in
                        // different formats keeps only its first row in name order.
                        if (!allParticipants.containsKey(phoneNo)
                                && (!avoidDuplicate || !TextUtils.equals(groupOwnerPh, phoneNo))) {
                            ContactInfo contactInfo = new ContactInfo();
                            contactInfo.phoneNo = phoneNo;
                            contactInfo.displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            // An empty name falls back to the number, so the letter thumbnail
                            // always has a character to draw.
                            if (TextUtils.isEmpty(contactInfo.displayName)) {
                                contactInfo.displayName = phoneNo;
                            }
                            // Stored on the ContactInfo whether or not the photo is loaded here.
                            contactInfo.thumbnailId = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            if (contactInfo.thumbnailId > 0) {
                                if(getThumb) {
                                    float imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            24, context.getResources().getDisplayMetrics());
                                    contactInfo.thumbnail = contactPhotoLookup(context,
                                            contactInfo.thumbnailId, imageSize);
                                    if (contactInfo.thumbnail != null) {
                                        contactInfo.isThumbnailPresent = true;
                                    }
                                }
                            } else {
                                if (!TextUtils.isEmpty(contactInfo.displayName)) {
                                    // Upper-casing makes the letter thumbnail show a capital, e.g.
                                    // "asha" draws "A".
                                    String nameTemp = contactInfo.displayName.toUpperCase();
                                    color = ThumbnailResources.getColor(nameTemp.length(), context);
                                    contactInfo.thumbnail = ThumbnailResources.getLetterThumbnail(
                                            color, context, nameTemp.codePointAt(0));
                                } else {
                                    contactInfo.thumbnail = ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                                            context, ThumbnailResources.getColor(
                                                    contactInfo.phoneNo.length(), context));
                                }
                            }

                            // Marks every entry built here as coming from the device address book.
                            contactInfo.contactExistLocally = true;
                            alContacts.add(contactInfo);
                            allParticipants.put(phoneNo, contactInfo);
                        }
                    }
                    // This is the only advance for rows skipped by the phone flag, the duplicate
                    // check or the owner check.
                    c.moveToNext();
                }
            } finally {
                c.close();
                c = null;
            }
        }
        return alContacts;
    }

    /**
     * Finds Phone rows whose name or number matches the typed text and returns one Contact per
     * normalised number, in name order. It never returns null: without permission or after a
     * failed query the list is empty.
     */
    @NonNull
    public static ArrayList<Contact> getContactsStartingWith(Context context, String search){
        Cursor c = null;
        ArrayList<Contact> mContactList = new ArrayList<>();

        if (!hasContactPermission(context)) {
            return mContactList;
        }

        // The four '?' placeholders bind in order to selectionArgsHashmap; data1 is the column
        // that holds Phone.NUMBER on phone rows.
        StringBuilder sb = new StringBuilder("display_name LIKE ? ")
                                    .append(" OR display_name LIKE ? ")
                                    .append(" OR data1 LIKE ? ")
                                    .append(" OR data1 LIKE ? ");
        // Because split drops trailing empty strings, an array longer than one always ends in a
        // non-empty token, so the group below is always opened before ')' is added. For example,
        // "ra  ku" gives ["ra", "", "ku"] and appends " OR (display_name LIKE '%ra%' AND
        // display_name LIKE '%ku%')".
        String[] splitedSearchStringArr = search.split(" ");
        if(splitedSearchStringArr.length>1) {
            // The first non-empty word opens the OR group and later words join it with AND. Single
            // quotes are doubled so a word like "it's" stays inside its SQL string literal.
            boolean opened = false;
            for (int i = 0; i < splitedSearchStringArr.length; i++) {
                if (!TextUtils.isEmpty(splitedSearchStringArr[i])) {
                    sb.append(!opened ? " OR (" : " AND ")
                            .append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                            .append(" LIKE ")
                            .append("'%" + splitedSearchStringArr[i].replace("'", "''") + "%'");
                    opened = true;
                }
            }
            sb.append(")");
        }

        // For "ra" this binds "ra%", "% ra%", "ra%" and "+91ra%". The second pattern matches a
        // word that starts after a space.
        String[] selectionArgsHashmap = new String[] {
                search + "%",//startWith(name)
                "% " + search + "%",//name with search string from second word
                search + "%",//startsWith(number)
                "+91" + search + "%", //number with +91 prefix
        };
        try {
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsResolver.FRIEND_CONTACT_PROJECTION,
                    sb.toString(),
                    selectionArgsHashmap,
                    ContactsContract.PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
        } catch (SecurityException exception) {
            AppLogger.warn(TAG, " Security Exception while reading contacts " + exception);
        }

        // Maps each normalised number to its Contact for the duplicate check, while mContactList
        // keeps the sorted order.
        HashMap<String, Contact> alContact = new HashMap<>();
        if (c != null) {
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    if (c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) >= 1) {
                        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phoneNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        if (TextUtils.isEmpty(phoneNo)) {
                            phoneNo = PhoneNumberUtils.normalizeNumber(number);
                        }

                        // Without '+91', a number needs exactly 10 digits after leading zeros go
                        // and a first digit of 1, 6, 7, 8 or 9. For example, "09876543210" becomes
                        // "+919876543210" and "5123456789" is skipped.
                        if (!phoneNo.startsWith("+91")) {
                            //remove 0's from start of number, keep only 10 digit numbers
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if (phoneNo.length() == 10 &&
                                    (phoneNo.startsWith("1") || phoneNo.startsWith("6") ||
                                            phoneNo.startsWith("7") || phoneNo.startsWith("8") ||
                                            phoneNo.startsWith("9"))) {
                                phoneNo = "+91" + phoneNo;
                            } else {
                                c.moveToNext();
                                continue;
                            }
                        } else if (phoneNo.startsWith("+91")) {
                            // With '+91', the prefix and then leading zeros are removed and the
                            // first digit is checked, with no length check. For example,
                            // "+9109876543210" becomes "+919876543210".
                            phoneNo = phoneNo.substring(3);
                            phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            if (!(phoneNo.startsWith("1") || phoneNo.startsWith("6") ||
                                    phoneNo.startsWith("7") || phoneNo.startsWith("8") ||
                                    phoneNo.startsWith("9"))) {
                                c.moveToNext();
                                continue;
                            }
                            phoneNo = "+91" + phoneNo;
                        }

                        if (!alContact.containsKey(phoneNo)) {
                            Contact contact = new Contact(phoneNo);
                            contact.setDisplayName(c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
                            if (TextUtils.isEmpty(contact.getDisplayName())) {
                                contact.setDisplayName(phoneNo);
                            }

                            // Each match with a photo id costs one more provider query. A null
                            // result leaves the contact without a thumbnail.
                            int thumbnailId = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                            if (thumbnailId > 0) {
                                float imageSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        24, context.getResources().getDisplayMetrics());
                                contact.setThumbnail(contactPhotoLookup(context, thumbnailId, imageSize));
                            } else if (contact.getDisplayName() != null) {
                                // Letter thumbnail from the name's first code point, coloured by
                                // the name's length.
                                contact.setThumbnail(ThumbnailResources.getLetterThumbnail(
                                        ThumbnailResources.getColor(contact.getDisplayName().length(), context),
                                        context, contact.getDisplayName().codePointAt(0))
                                );
                            } else {
                                contact.setThumbnail(ThumbnailResources.getDefaultThumbnail(R.drawable.ic_action_user_dark,
                                        context,
                                        ThumbnailResources.getColor(contact.getPhoneNo().length(), context)));
                            }

                            // Marks every contact built here as coming from the device address
                            // book.
                            contact.contactInfo.contactExistLocally = true;
                            mContactList.add(contact);
                            alContact.put(phoneNo, contact);
                        }
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
                c = null;
            }
        }
        return mContactList;
    }

    /**
     * Fills participant.name from the contacts when it is empty, then formats it. The lookup
     * result is written back even when it is null, so a number with no match is looked up again on
     * each call.
     */
    public static String getFormattedOwnerName(Context context, Group.GroupMember participant) {
        if (TextUtils.isEmpty(participant.name)) {
            participant.name = ContactsResolver.contactNameLookup(context, participant.number);
        }
        return participant.getFormattedName();
    }

    /**
     * Takes the same steps as getFormattedOwnerName.
     */
    public static String getFormattedReceiverName(Context context, Group.GroupMember participant) {
        if (TextUtils.isEmpty(participant.name)) {
            participant.name = ContactsResolver.contactNameLookup(context, participant.number);
        }
        return participant.getFormattedName();
    }

    /**
     * Reads the phone number and name from the device owner's profile. Returns null without
     * permission, when no phone row exists, or when a SecurityException comes before any phone row
     * is read.
     */
    public static ContactInfo getUserProfile(Context context) {
        ContactInfo contactInfo = null;

        // Lists every data row of the owner's profile contact, so rows of other kinds must be
        // filtered by MIMETYPE.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor cursor;

        boolean permitted = hasContactPermission(context);
        if (!permitted) {
            return null;
        }
        try {
            cursor = context.getContentResolver().query(uri, USER_PROFILE_PROJECTION,
                    null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String mimeType = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.MIMETYPE));
                        // only phone rows are read, each one starts a new result
                        if (!TextUtils.equals(mimeType, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            cursor.moveToNext();
                            continue;
                        }
                        contactInfo = new ContactInfo();

                        contactInfo.displayName = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.Data.DISPLAY_NAME));
                        // A phone row with HAS_PHONE_NUMBER below 1 still leaves a new ContactInfo
                        // holding only the name. That ContactInfo is returned if no later phone
                        // row replaces it.
                        if (cursor.getInt(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) < 1) {
                            cursor.moveToNext();
                            continue;
                        }
                        String number = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        int type = cursor.getInt(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneNo = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                        if (TextUtils.isEmpty(phoneNo)) {
                            phoneNo = PhoneNumberUtils.normalizeNumber(number);
                        }

                        if (phoneNo != null) {
                            // Profile numbers come back without '+91', unlike the list methods.
                            // Both "+919876543210" and "09876543210" become "9876543210".
                            if (!phoneNo.startsWith("+91")) {
                                //remove 0's from start of number
                                phoneNo = phoneNo.replaceFirst("^0+(?!$)", "");
                            } else {
                                phoneNo = phoneNo.substring(3);
                            }
                            contactInfo.phoneNo = phoneNo;
                        }

                        // The first mobile-type row ends the search; otherwise the last phone row
                        // read is returned.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            break;
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch(SecurityException exception) {
            // Returns whatever ContactInfo was built before the exception, or null.
            AppLogger.info(TAG, "Security Exception " + exception);
            AppLogger.logException(exception);
        }

        return contactInfo;
    }

    //Returns true if we have permission to read contacts
    public static boolean hasContactPermission(Context context) {

        // Starts false, so either caught exception reports no permission.
        boolean hasPermission = false;

        try {
            int result = PermissionHelper.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            // -1 matches PackageManager.PERMISSION_DENIED; any other result counts as granted.
            if (result == -1) {
                AppLogger.warn(TAG, " Contact Read permission is not granted ");
            } else {
                hasPermission = true;
            }
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "e : " + e);
        } catch (RuntimeException e) {
            AppLogger.warn(TAG, "e : " + e);
        }
        return hasPermission;
    }

}
