/*
 * Runs ParseSms.Parse on sample bank messages, with the shipped rules loaded in setUp, and checks
 * the fields of each result. Every message is parsed with the same received time, mSmsDate, which
 * is also the fallback when a message's own date cannot be read. parseOne expects exactly one
 * result and casts it to Transaction, so a message that yields none or several fails there. The
 * final argument to Parse is false in every call.
 */
package com.evdevio.walnut.app.components;

import com.evdevio.walnut.app.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shipped rules (assets/rules.json) as ParseSms applies them to typical bank messages. */
@RunWith(RobolectricTestRunner.class)
public class ParseSmsTest {

    @Rule
    public AppHost host = new AppHost();

    private Date mSmsDate;

    @Before
    public void setUp() throws Exception {
        mSmsDate = day("2024-03-20 10:30");
        // The rules are loaded before every test, because Parse reads them to recognise the
        // messages.
        host.app().setupRules();
    }

    @Test
    public void spendsWithdrawalsAndAccountEntriesGetTheirAmountAccountTypeAndDate() throws Exception {
        // "12,34,567.5" uses Indian digit grouping. The commas are dropped, giving 1234567.5, and
        // the balance "8,765.40" gives 8765.4.
        Transaction card = parseOne("AD-HDFCBK", "INR 12,34,567.5 spent on your HDFC Bank Debit Card xx1234 at "
                + "CROMA - PHOENIX MALL on 18-03-2024. Avl bal: INR 8,765.40");
        assertEquals(1234567.5, card.getAmount(), 0.001);
        assertEquals("1234", card.getPanNo());
        assertEquals("CROMA - PHOENIX MALL", card.getPos());
        assertEquals(1, card.getTxnType());
        assertEquals(1, card.getAccountType());
        // The date in the message becomes the transaction date at midnight, and hasAccurateDate is
        // true.
        assertEquals(day("2024-03-18 00:00"), card.getTxnDate());
        assertTrue(card.hasAccurateDate());
        assertEquals(8765.4, card.getBalance().getBalance(), 0.001);

        Transaction atm = parseOne("HDFCBK", "Rs.2,000 withdrawn at ATM MG ROAD BLR from a/c xx1234 on 19-03-2024. "
                + "Avl bal: Rs.6,765.40");
        assertEquals(3, atm.getTxnType());
        assertFalse(atm.hasPos());
        // For a withdrawal, the ATM's place becomes the note and no point of sale is set.
        assertEquals("MG ROAD BLR", atm.getTxnNote());
        assertEquals(2000, atm.getAmount(), 0.001);

        Transaction debit = parseOne("VM-ICICIB", "ICICI Bank A/c XX4321 debited for Rs 5,000.00 on 12-Mar-2024; "
                + "UPI to RAHUL. Avl Bal Rs 40,230.50");
        Transaction credit = parseOne("VM-ICICIB", "ICICI Bank A/c XX4321 credited with INR 75,000.00 on 01-Mar-2024 "
                + "by NEFT SALARY. Avl Bal INR 1,15,230.50");
        assertEquals(4, debit.getTxnType());
        assertEquals(17, credit.getTxnType());
        assertEquals(2, credit.getAccountType());
        assertEquals(75000, credit.getAmount(), 0.001);
        assertEquals(day("2024-03-01 00:00"), credit.getTxnDate());

        // a date the formats can't read falls back to the time the SMS came
        Transaction undated = parseOne("VM-ICICIB", "ICICI Bank A/c XX4321 debited for Rs 99.00 on 12-Xyz-2024; "
                + "UPI to CAFE. Avl Bal Rs 100.00");
        assertEquals(mSmsDate, undated.getTxnDate());
    }

    @Test
    public void billsAndForeignCurrencySpends() throws Exception {
        // A statement message yields a Statement, not a Transaction, so it is read with parse
        // rather than parseOne.
        Statement bill = (Statement) parse("AD-HDFCBK", "HDFC Bank Credit Card xx5678 statement: Total due Rs 12,340.00, "
                + "Min due Rs 617.00, due by 05-04-2024.").get(0);
        assertEquals(3, bill.getStmtType());
        assertEquals("5678", bill.getPanNo());
        assertEquals(12340, bill.getAmount(), 0.001);
        assertEquals(617, bill.getMinDueAmount(), 0.001);
        // "05-04-2024" is read day first, giving the 5th of the fourth month at midnight.
        assertEquals(day("2024-04-05 00:00"), bill.getDueDate());

        Transaction dollars = parseOne("AD-HDFCBK", "USD 25.00 spent on HDFC Bank Credit Card xx5678 at NETFLIX.COM on 17-03-2024");
        // A currency code in front of the amount marks the spend as foreign and keeps 25 in the
        // original currency. A "Rs." amount is not foreign.
        assertTrue(dollars.isForeignCurrencyTxn());
        assertEquals("USD", dollars.getCurrencySymbol());
        assertEquals(25, dollars.getCurrencyAmount(), 0.001);
        assertEquals(3, dollars.getAccountType());
        Transaction rupees = parseOne("AD-HDFCBK", "Rs.499 spent on HDFC Bank Credit Card xx5678 at FLIPKART on 17-03-2024");
        assertFalse(rupees.isForeignCurrencyTxn());
    }

    @Test
    public void messagesNoRuleParsesStayPlainMessages() throws Exception {
        // No rule matches the offer, but it is still kept as a ShortSms. A known bank sender gives
        // account type 9 and the bank's name as the category.
        ShortSms offer = parse("AD-HDFCBK", "Get a personal loan at 10.5% p.a. Apply now").get(0);
        assertFalse(offer instanceof Transaction);
        assertEquals(9, offer.getAccountType());
        assertEquals("HDFC Bank", offer.getCategory());

        ShortSms unknown = parse("AD-SHOPPE", "Flat 50% off this weekend").get(0);
        // An unknown sender gives account type 99, and the category is the sender without its
        // "AD-" prefix.
        assertEquals(99, unknown.getAccountType());
        assertEquals("SHOPPE", unknown.getCategory());

        assertTrue(parse("AD-HDFCBK", "Your OTP is 482913 for the transaction at AMAZON").get(0) instanceof OtpShortSms);
        // a personal number is kept only by the default SMS app
        assertNull(ParseSms.Parse(RuntimeEnvironment.getApplication(), "+919876543210", "hi", mSmsDate, false));
    }

    private ArrayList<ShortSms> parse(String sender, String body) {
        return ParseSms.Parse(RuntimeEnvironment.getApplication(), sender, body, mSmsDate, false);
    }

    private Transaction parseOne(String sender, String body) {
        ArrayList<ShortSms> parsed = parse(sender, body);
        assertEquals(1, parsed.size());
        return (Transaction) parsed.get(0);
    }

    private static Date day(String text) throws Exception {
        // The pattern uses Locale.US, so the expected dates do not depend on the machine's locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text);
    }
}
