/*
 * Supports the group and split tests by acting as the app and as other phones on the backend.
 * verifyNumber, group and fetch call the app's Otp and SplitApi methods with callbacks that store
 * a result code in atomics. waitFor then runs the main looper until the callback fires, and the
 * caller asserts 0. Friend is a second backend client, signed in and OTP-verified, that posts
 * group spends through spend. contacts serves name and number pairs through the Contacts provider,
 * while layout and the row helpers make list rows exist and find them.
 */
package com.evdevio.walnut.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appspot.walnut_backend_2014.server.StandInToken;
import com.appspot.walnut_backend_2014.walnut.Walnut;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplit;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMSplitUser;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMTransaction;
import com.evdevio.walnut.app.components.Account;
import com.evdevio.walnut.app.components.Group;
import com.evdevio.walnut.app.components.Otp;
import com.evdevio.walnut.app.components.SplitApi;
import com.evdevio.walnut.app.components.Transaction;
import com.evdevio.walnut.app.db.DBHelper;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test support for the groups, settle, inbox, referral and profile jobs: the device's contacts, a
 * number verified through the app, a friend's phone on the same backend, groups and spends, and
 * waiting for the app's background work.
 */
public final class SplitSupport {

    private SplitSupport() {
    }

    /**
     * Verifies the user's number through the app's own OTP calls (Otp.requestOTP, then
     * Otp.validateOTP with the code the backend sent to the number), as OtpActivity does.
     */
    public static void verifyNumber(AppHost host, String number, String name) {
        // -1 means no callback yet; a result of 0 is success, as asserted below.
        AtomicInteger requested = new AtomicInteger(-1);
        Otp.requestOTP(name, null, number, false, (result, bundle) -> requested.set(result), null);
        waitFor(() -> requested.get() >= 0);
        assertEquals(0, requested.get());
        // The backend records SMS under the number with +91 added; the last message holds the
        // latest code.
        List<String> sms = host.server().getSmsSentTo("+91" + number);
        // The first run of six digits in that message is taken as the code.
        Matcher code = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1));
        assertTrue(code.find());
        AtomicInteger validated = new AtomicInteger(-1);
        // Validation also needs the device UUID that the app keeps in preferences.
        Otp.validateOTP(host.app(), deviceUuid(host), code.group(), name, number, (result, bundle) -> validated.set(result), null);
        waitFor(() -> validated.get() >= 0);
        assertEquals(0, validated.get());
    }

    public static String deviceUuid(AppHost host) {
        // null when the app has not stored a device UUID.
        return PreferenceManager.getDefaultSharedPreferences(host.app()).getString("Pref-Device-Uuid", null);
    }

    /** A group the user made with the members (name, number pairs), as CreateGroupActivity makes it. */
    public static Group group(String name, String... members) {
        Group group = new Group(name, 2);
        group.setOwner(Otp.getSelf());
        // Members are read in pairs and an odd trailing name is ignored, so ("A","1","B","2","C")
        // adds two members.
        for (int i = 0; i + 1 < members.length; i += 2) {
            group.addMember(new Group.GroupMember(members[i], members[i + 1]));
        }
        AtomicInteger done = new AtomicInteger(-1);
        AtomicLong id = new AtomicLong(-1);
        SplitApi.createGroup(RuntimeEnvironment.getApplication(), group, DBHelper.getInstance(RuntimeEnvironment.getApplication()),
                new SplitApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int result, Bundle data) {
                        // The new group's id comes back in the GroupId extra (-1 if absent) and is
                        // used to read the group from the local database.
                        id.set(data.getLong("GroupId", -1));
                        done.set(result);
                    }
                });
        waitFor(() -> done.get() >= 0);
        assertEquals(0, done.get());
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getGroupById(id.get());
    }

    /** A cash spend, as the manual-transaction screen writes it. */
    public static long cashSpend(double amount, String place) {
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The cash account and the transaction use the same PAN string and type value, which links
        // the two alongside the account id set below.
        Account cash = db.createAccount("Cash", "Walnut pay", 7);
        Transaction txn = new Transaction(null, null, null);
        txn.setTransaction("Walnut pay", amount, new Date(), place, 7);
        txn.setPlaceName(place);
        txn.setIsExpense();
        txn.setAccountId(cash.get_id());
        return db.writeTransactionToDb(txn);
    }

    /**
     * A friend's phone: the same backend reached as another signed-in account whose number is
     * verified by OTP, as the friend's app would call it.
     */
    public static final class Friend {
        final Walnut api;
        final String number;
        final String name;

        Friend(AppHost host, String account, String number, String name) throws IOException {
            // Numbers are kept with +91 so they match the numbers the backend records SMS against.
            this.number = "+91" + number;
            this.name = name;
            String token = StandInToken.tokenFor(account, "friend");
            // Every request made by this client carries the account's bearer token, set by the
            // request initializer.
            api = new Walnut.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                    request -> request.getHeaders().setAuthorization("Bearer " + token))
                    .setRootUrl(host.server().getUrl() + "_ah/api/").build();
            // The same request-then-validate OTP round trip as verifyNumber, made through the
            // backend API directly.
            api.otp().get(name, this.number).execute();
            List<String> sms = host.server().getSmsSentTo(this.number);
            Matcher code = Pattern.compile("\\d{6}").matcher(sms.get(sms.size() - 1));
            assertTrue(code.find());
            // The friend counts as set up only when validation reports valid.
            assertTrue(api.otp().validate(code.group(), this.number, "friend-device", name).execute().getValid());
        }

        WalnutMSplitUser user() {
            return new WalnutMSplitUser().setMobileNumber(number).setName(name);
        }
    }

    /**
     * A spend the payer made in the group, shared equally by the payer and the sharers, as a
     * member's app posts it (transaction.add) through the given client.
     */
    public static void spend(Walnut api, String groupUuid, WalnutMSplitUser payer, double amount, String place,
                      WalnutMSplitUser... sharers) throws IOException {
        List<WalnutMSplit> splits = new ArrayList<>();
        // The payer shares too, so 300 with two sharers gives three shares of 100. The shares are
        // doubles and need not sum exactly to the amount.
        double share = amount / (sharers.length + 1);
        splits.add(new WalnutMSplit().setMobileNumber(payer.getMobileNumber()).setAmount(share));
        for (WalnutMSplitUser sharer : sharers) {
            splits.add(new WalnutMSplit().setMobileNumber(sharer.getMobileNumber()).setAmount(share));
        }
        // A random UUID per post keeps every spend distinct; the spend date is the current time.
        api.transaction().add(new WalnutMTransaction().setObjUuid(UUID.randomUUID().toString())
                .setObjType("split_transaction").setGroupUuid(groupUuid).setOwner(payer).setAmount(amount)
                .setPosname(place).setTxnDate(System.currentTimeMillis()).setSplits(splits)).execute();
    }

    /** The group's entries and balances fetched into the app, as the Payments tab fetches a changed group. */
    public static void fetch(Group group) {
        Context app = RuntimeEnvironment.getApplication();
        AtomicInteger done = new AtomicInteger(-1);
        // Only this group's UUID is passed, so only its entries and balances are fetched.
        SplitApi.getGroupTransactions(app, new ArrayList<>(Collections.singletonList(group.getUUID())),
                DBHelper.getInstance(app), LocalBroadcastManager.getInstance(app),
                new SplitApi.OnCompleteListenerHelper() {
                    @Override
                    public void OnComplete(int result, Bundle data) {
                        done.set(result);
                    }
                }, false);
        waitFor(() -> done.get() >= 0);
        assertEquals(0, done.get());
    }

    /** The device's contacts: name and number pairs, served as the contacts provider serves them. */
    public static void contacts(String... nameNumber) {
        // Creating the provider under the contacts authority makes the app's ContactsContract
        // queries reach it; the new pairs replace any set earlier.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get().rows = nameNumber;
    }

    /** Runs the main looper until the condition holds (background tasks post back to it), 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // 10 s deadline on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The clock moves on with the wait, so that delayed posts come due as they would.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // A compose frame also runs on every turn, before the condition is checked.
            AppHost.runComposeFrame();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays out a list (on a tall screen) so that its rows exist as child views. */
    public static void layout(View view) {
        // An exact 1080 by 4000 size gives the list enough height that more of its rows get child
        // views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The row of the screen's list whose text contains the given text, once the list shows it. */
    public static View rowOnceShown(android.app.Activity screen, int listId, String text) {
        ViewGroup list = screen.findViewById(listId);
        waitFor(() -> {
            // Layout is redone on each check because rows that the adapter adds after a data
            // change appear only after layout.
            layout(screen.getWindow().getDecorView());
            return AppHost.screenText(list).contains(text);
        });
        return rowWithText(list, text);
    }

    /** The row of a list whose text contains the given text. */
    public static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by contains, so the first row that holds the text anywhere wins.
            if (AppHost.screenText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + AppHost.screenText(list));
    }

    public static View viewWithText(View root, String text) {
        // Unlike rowWithText, this needs the whole text to match. The search is depth-first,
        // visibility is not checked, and the first match is returned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Stands in for the device's contacts provider: phone rows with the columns asked for. */
    public static class Contacts extends ContentProvider {
        /**
         * Flat name and number pairs set by contacts(); the array is empty until then, so queries
         * return no rows.
         */
        String[] rows = new String[0];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The phone rows (data/phones), or a phone lookup (phone_lookup/<number>): the contact
            // with that number. Other tables (the owner's profile, photos) are empty here.
            String lookup = uri.getPathSegments().size() > 1 && uri.getPathSegments().get(0).equals("phone_lookup")
                    ? uri.getLastPathSegment() : null;
            // Only phone rows and lookups return data; every other URI gets an empty cursor with
            // the asked-for columns.
            if (lookup == null && !uri.getPath().startsWith("/data/phones")) {
                return cursor;
            }
            // Steps through the pairs; an unpaired trailing name is ignored.
            for (int i = 0; i + 1 < rows.length; i += 2) {
                // Numbers are compared on their last ten digits, so "+91 12345 67890" and
                // "1234567890" match.
                if (lookup != null && !lastTenDigits(lookup).equals(lastTenDigits(rows[i + 1]))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // Cells follow the order of the projection, and any unknown column is null.
                    switch (projection[c]) {
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME:
                            row[c] = rows[i];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER:
                            row[c] = rows[i + 1];
                            break;
                        case ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER:
                            row[c] = 1;
                            break;
                        case ContactsContract.CommonDataKinds.Phone._ID:
                            // Ids count from 1 in pair order, so the third pair (i = 4) gets id 3.
                            row[c] = i / 2 + 1;
                            break;
                        default:
                            row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private static String lastTenDigits(String number) {
            String digits = number.replaceAll("[^0-9]", "");
            // Numbers with ten or fewer digits are compared whole.
            return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, while delete and update report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
