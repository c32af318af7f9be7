/*
 * Parses the text of a scanned QR code in the constructor, so an instance is ready to query once
 * built. The trimmed text picks the parser: a leading '<' goes to the XML reader, and an all-digit
 * string goes to the secure-code decoder. Anything else leaves every field null. The public
 * methods then work from the private fields. isValidAadhar checks the name and uid parts, and
 * getDateOfBirth and getYearOfBirth read the birth fields. getAddress maps the address fields onto
 * a LoanApplication.Address.
 */
package com.evdevio.walnut.app.loc.components;

import android.text.TextUtils;
import android.util.Xml;

import com.evdevio.walnut.app.components.Log;
import com.evdevio.walnut.app.components.Util;
import com.evdevio.walnut.app.components.VerhoeffAlgorithm;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * The holder's details read from the QR code of an Aadhaar card. Two kinds of code are read: the
 * XML one (a PrintLetterBarcodeData element with the full uid) and the secure one (a decimal
 * number holding a gzip block of 255-separated fields, which carries only the last four digits of
 * the uid in its reference id).
 */
public class AadharData {

    private static final String TAG = AadharData.class.getSimpleName();

    /**
     * The text as scanned, kept even when nothing parses.
     */
    public String rawString;
    /**
     * Set only from the XML code, and only for a 12-digit uid that passes the Verhoeff check.
     */
    public String uid;
    /**
     * Four digits, taken from the end of the XML uid or from the start of the secure code's
     * reference id.
     */
    public String uidLastDigits;
    public String name;
    public String gender;

    private String mDob;
    private String mYob;
    private String mHouse;
    private String mStreet;
    private String mLandmark;
    private String mLocality;
    private String mVtc;
    private String mDistrict;
    private String mState;
    private String mPincode;

    public AadharData(String rawString) {
        this.rawString = rawString;
        // Null or empty text skips parsing, so only rawString is set.
        if (TextUtils.isEmpty(rawString)) {
            return;
        }

        String text = rawString.trim();
        try {
            if (text.startsWith("<")) {
                parseXml(text);
            } else if (text.matches("[0-9]+")) {
                parseSecureQr(text);
            }
        } catch (Exception e) {
            // Not an Aadhaar code: the fields stay empty and isValidAadhar is false.
            Log.d(TAG, "Not an Aadhaar QR code " + e.getMessage());
        }
    }

    private void parseXml(String text) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(text));
        // Walks the document to the first start tag that has a uid attribute and skips every other
        // event. Once that tag's attributes are read, the walk stops, so any later element is
        // ignored.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || parser.getAttributeValue(null, "uid") == null) {
                continue;
            }
            String id = parser.getAttributeValue(null, "uid").trim();
            // A masked uid such as "xxxxxxxx1234" still gives its last digits.
            if (id.length() == 12 && VerhoeffAlgorithm.ValidateVerhoeff(id)) {
                // A 12-digit uid that fails the check leaves uid null but can still give its last
                // four digits below.
                uid = id;
            }
            // The last four characters must all be digits; a uid ending in a non-digit leaves
            // uidLastDigits null.
            if (id.length() >= 4 && id.substring(id.length() - 4).matches("[0-9]{4}")) {
                uidLastDigits = id.substring(id.length() - 4);
            }
            // getAttributeValue returns null for a missing attribute, so absent fields stay null.
            name = parser.getAttributeValue(null, "name");
            setGender(parser.getAttributeValue(null, "gender"));
            mDob = parser.getAttributeValue(null, "dob");
            mYob = parser.getAttributeValue(null, "yob");
            mHouse = parser.getAttributeValue(null, "house");
            mStreet = parser.getAttributeValue(null, "street");
            mLandmark = parser.getAttributeValue(null, "lm");
            mLocality = parser.getAttributeValue(null, "loc");
            mVtc = parser.getAttributeValue(null, "vtc");
            mDistrict = parser.getAttributeValue(null, "dist");
            mState = parser.getAttributeValue(null, "state");
            mPincode = parser.getAttributeValue(null, "pc");
            return;
        }
    }

    private void parseSecureQr(String text) throws IOException {
        // The decimal text is read as one big integer and turned into its bytes, which hold the
        // gzip data.
        byte[] bytes = new BigInteger(text).toByteArray();
        // toByteArray may put a sign byte before the gzip header.
        int start = (bytes.length > 0 && bytes[0] == 0) ? 1 : 0;
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes, start, bytes.length - start));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();

        // The text fields come first, each ended by the byte 255; the photo and signature follow.
        byte[] data = out.toByteArray();
        ArrayList<String> fields = new ArrayList<>();
        int from = 0;
        // At most 18 fields are taken, so 255 bytes inside the later image data are never split
        // into fields. Text after the last 255 is not added.
        for (int i = 0; i < data.length && fields.size() < 18; i++) {
            if ((data[i] & 0xFF) == 255) {
                fields.add(new String(data, from, i - from, Charset.forName("ISO-8859-1")));
                from = i + 1;
            }
        }

        // Version 2 codes start with "V2"; the older ones start with the email/mobile indicator.
        int offset = (!fields.isEmpty() && fields.get(0).startsWith("V")) ? 1 : 0;
        // Indexes run up to offset + 15, so a V2 code needs 17 fields and an older code 16. With
        // fewer, every field stays unset.
        if (fields.size() < offset + 16) {
            return;
        }
        String referenceId = fields.get(offset + 1);
        // Only a reference id whose first four characters are digits gives uidLastDigits.
        if (referenceId.length() >= 4 && referenceId.substring(0, 4).matches("[0-9]{4}")) {
            uidLastDigits = referenceId.substring(0, 4);
        }
        // Each field sits at a fixed position counted from offset, so the version prefix shifts
        // them all by one.
        name = fields.get(offset + 2);
        mDob = fields.get(offset + 3);
        setGender(fields.get(offset + 4));
        mDistrict = fields.get(offset + 6);
        mLandmark = fields.get(offset + 7);
        mHouse = fields.get(offset + 8);
        mLocality = fields.get(offset + 9);
        mPincode = fields.get(offset + 10);
        mState = fields.get(offset + 12);
        mStreet = fields.get(offset + 13);
        mVtc = fields.get(offset + 15);
    }

    private void setGender(String value) {
        // "M", "F", "MALE" and "FEMALE" all become the one-letter form the application keeps.
        if (!TextUtils.isEmpty(value)) {
            // Only the first letter is kept, upper-cased, so "female" becomes "F".
            gender = value.trim().substring(0, 1).toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * A code is taken as an Aadhaar card when it names the holder and gives a valid uid, or the
     * last four digits of one.
     */
    public boolean isValidAadhar() {
        return !TextUtils.isEmpty(name) && (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(uidLastDigits));
    }

    /**
     * @return the date of birth in milliseconds at the start of that day, or null when the code
     * has none
     */
    public Long getDateOfBirth() {
        if (TextUtils.isEmpty(mDob)) {
            return null;
        }
        // The patterns are tried in order with lenient parsing off, so "31/02/1990" fails every
        // pattern and gives null rather than rolling into March.
        for (String pattern : new String[]{"dd/MM/yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "yyyy/MM/dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            try {
                // The calendar uses the device's default time zone and locale.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(format.parse(mDob.trim()));
                return Util.DateTimeUtil.setTimeToBeginningOfDay(calendar).getTimeInMillis();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * @return the year of birth, from the code's own year or else from its date of birth
     */
    public Long getYearOfBirth() {
        // A four-digit yob wins; otherwise the year comes from the parsed date, so a dob of
        // "15-08-1990" gives 1990.
        if (!TextUtils.isEmpty(mYob) && mYob.trim().matches("[0-9]{4}")) {
            return Long.valueOf(mYob.trim());
        }
        Long dateOfBirth = getDateOfBirth();
        if (dateOfBirth == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateOfBirth);
        return (long) calendar.get(Calendar.YEAR);
    }

    /**
     * The address on the card, with its pincode still to be verified.
     */
    public LoanApplication.Address getAddress() {
        LoanApplication.Address address = new LoanApplication.Address();
        address.setAddressLine1(mHouse);
        address.setAddressLine2(join(mStreet, mLocality));
        address.setAddressLine3(mLandmark);
        // The city falls back to mDistrict when mVtc is empty.
        address.setCity(TextUtils.isEmpty(mVtc) ? mDistrict : mVtc);
        address.setState(mState);
        address.setPincode(mPincode);
        address.setICPincodeStatus(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY);
        return address;
    }

    private static String join(String first, String second) {
        // When one part is empty the other is returned alone, so no stray comma appears; when both
        // are empty, second is returned as it is.
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return first + ", " + second;
    }

    @Override
    public String toString() {
        // Leaves out the full uid and the house, street and landmark. Only the last digits, name,
        // gender, birth fields, city and pincode appear.
        return "AadharData{" +
                "uidLastDigits='" + uidLastDigits + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", dob='" + mDob + '\'' +
                ", yob='" + mYob + '\'' +
                ", city='" + (TextUtils.isEmpty(mVtc) ? mDistrict : mVtc) + '\'' +
                ", pincode='" + mPincode + '\'' +
                '}';
    }
}
