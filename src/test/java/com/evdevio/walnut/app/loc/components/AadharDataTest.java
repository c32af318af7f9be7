/*
 * Checks that AadharData reads both Aadhaar QR formats. One is the XML letter, filled in with
 * different uid strings. The other is the secure format, rebuilt here as delimited fields that are
 * gzipped and written out as a decimal number. The tests compare the parsed holder, birth date and
 * address with fixed values, and dayStart gives the expected birth date in milliseconds.
 */
package com.evdevio.walnut.app.loc.components;

import com.evdevio.walnut.app.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 21's KYC rule: what the Aadhaar QR code scanned in the documents step gives the application. */
@RunWith(RobolectricTestRunner.class)
public class AadharDataTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The %s takes the uid under test; every other attribute stays the same, so the cards differ
     * only in uid handling.
     */
    private static final String LETTER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<PrintLetterBarcodeData uid=\"%s\" name=\"Asha Rao\" gender=\"FEMALE\" yob=\"1990\""
            + " dob=\"05/03/1990\" house=\"12\" street=\"MG Road\" lm=\"Near Park\" loc=\"Ashok Nagar\""
            + " vtc=\"Bengaluru\" dist=\"Bengaluru Urban\" state=\"Karnataka\" pc=\"560001\"/>";

    @Test
    public void theXmlCodeGivesTheHolderAndKeepsOnlyAUidThatPassesTheVerhoeffCheck() {
        AadharData card = new AadharData(String.format(LETTER, "234567890124"));
        assertTrue(card.isValidAadhar());
        assertEquals("234567890124", card.uid);
        assertEquals("0124", card.uidLastDigits);
        assertEquals("Asha Rao", card.name);
        assertEquals("F", card.gender);
        assertEquals(dayStart(1990, Calendar.MARCH, 5), (long) card.getDateOfBirth());
        assertEquals(1990L, (long) card.getYearOfBirth());
        LoanApplication.Address address = card.getAddress();
        assertEquals("MG Road, Ashok Nagar", address.getAddressLine2());
        assertEquals("Bengaluru", address.getCity());
        assertEquals("560001", address.getPincode());
        assertEquals(LoanApplication.ICPINCODE_STATUS.NEED_TO_VERIFY, address.getICPincodeStatus());

        // Changing only the final digit to 5 makes the Verhoeff check fail. uid is then dropped,
        // but the last four digits are still kept.
        AadharData mistyped = new AadharData(String.format(LETTER, "234567890125"));
        assertNull(mistyped.uid);
        assertEquals("0125", mistyped.uidLastDigits);
        // A masked uid leaves uid null, yet the card as a whole still counts as valid.
        AadharData masked = new AadharData(String.format(LETTER, "xxxxxxxx0124"));
        assertNull(masked.uid);
        assertTrue(masked.isValidAadhar());
    }

    @Test
    public void theSecureCodeGivesTheHolderWithTheLastDigitsOfTheUid() throws Exception {
        // Three fields come before the holder's name. The reference field 012420190305103045123
        // starts with the 0124 asserted below as uidLastDigits, while the card carries no full
        // uid.
        String[] fields = {"V2", "3", "012420190305103045123", "Asha Rao", "05-03-1990", "F", "D/O Ravi",
                "Bengaluru Urban", "Near Park", "12", "Ashok Nagar", "560001", "Ashok Nagar", "Karnataka",
                "MG Road", "Bengaluru North", "Bengaluru"};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String field : fields) {
            // ISO-8859-1 writes each character as one byte, and byte 255 ends every field,
            // including the last.
            data.write(field.getBytes(StandardCharsets.ISO_8859_1));
            data.write(255);
        }
        // Three more bytes follow the last delimiter and belong to no asserted field.
        data.write(new byte[]{1, 2, 3});
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(data.toByteArray());
        }

        // Signum 1 reads the gzip bytes as a positive number, so the decimal string has no minus
        // sign whatever the first byte's high bit.
        AadharData card = new AadharData(new BigInteger(1, zipped.toByteArray()).toString());
        assertTrue(card.isValidAadhar());
        assertNull(card.uid);
        assertEquals("0124", card.uidLastDigits);
        assertEquals("Asha Rao", card.name);
        assertEquals(dayStart(1990, Calendar.MARCH, 5), (long) card.getDateOfBirth());
        assertEquals("Bengaluru", card.getAddress().getCity());
        assertEquals("560001", card.getAddress().getPincode());

        // A link and a plain 20-digit number are neither XML nor gzip data, so neither is a valid
        // card.
        assertFalse(new AadharData("https://example.com/not-an-aadhaar-code").isValidAadhar());
        assertFalse(new AadharData("12345678901234567890").isValidAadhar());
    }

    private static long dayStart(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the time fields, giving local midnight in the default time zone, which is
        // the value getDateOfBirth is compared with.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTimeInMillis();
    }
}
